/*
 * Feeds a grid with one video thumbnail per path. The constructor sizes every square cell from the
 * recorded screen width, and getView sets that size and the play icon only when it inflates a new
 * cell. On every call, including for recycled cells, Glide loads the path into the cell's image.
 */
package com.custom.videogallery;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import dd.video.photomaker.R;

import java.util.List;

/**
 * Grid adapter for one album's videos: square thumbnails three per row with the play icon.
 */
public class PhotoAdapter extends BaseAdapter {

	List<String> paths;
	LayoutInflater inflater;
	Context context;
	FrameLayout.LayoutParams thumbParams;
	int selectedPosition;

	public PhotoAdapter(Context context, List<String> paths) {
		this.paths = paths;
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Falls back to a width of 720 when screen size has not been recorded yet.
		int screenWidth = GalleryUtils.screenWidth < 1 ? 720 : GalleryUtils.screenWidth;
		// Each side is a third of the width less 5 px, so three cells and their gaps fit a row;
		// for example, the 720 fallback gives 720 / 3 - 5 = 235 px squares.
		thumbParams = new FrameLayout.LayoutParams(screenWidth / 3 - 5, screenWidth / 3 - 5);
		thumbParams.gravity = Gravity.CENTER;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled cell already has the size and the visible play icon, so only new cells get
		// them.
		if (view == null) {
			view = inflater.inflate(R.layout.raw_item_images, null);
			view.findViewById(R.id.ivAlbumThumb).setLayoutParams(thumbParams);
			view.findViewById(R.id.ivPlaybtn).setVisibility(View.VISIBLE);
		}
		ImageView thumbView = (ImageView) view.findViewById(R.id.ivAlbumThumb);
		// This runs for recycled cells too, since a cell handed back as convertView still shows
		// the picture of the position it last held.
		Glide.with(context).load(paths.get(position)).asBitmap().centerCrop()
				.error(R.drawable.error_video).into(thumbView);
		return view;
	}
}
