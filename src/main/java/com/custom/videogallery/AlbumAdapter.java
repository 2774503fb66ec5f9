/*
 * Adapts a list of folder paths to a grid of album cells. For each cell, getView takes the
 * folder's last path component and passes it to countVideos. countVideos queries MediaStore for
 * videos whose bucket display name equals that component, newest first, and stores column 1 of the
 * first row in the shared thumbnailPath field. getView then hands thumbnailPath to Glide, so
 * countVideos must run just before the Glide load for the same cell. Cell sizes are worked out
 * once in the constructor and shared by every cell.
 */
package com.custom.videogallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import dd.video.photomaker.R;

import java.io.File;
import java.util.List;

@SuppressLint("NewApi")
public class AlbumAdapter extends BaseAdapter {


	List<String> paths;
	LayoutInflater inflater;
	int screenWidth,screenHeight,defaultHeight=8;
	FrameLayout.LayoutParams labelParams,thumbParams;
	Context context;
	String  thumbnailPath;

	@SuppressWarnings("deprecation")
	public AlbumAdapter(Context context, List<String> paths) {
		this.paths = paths;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context=context;
		// A screen size below 1 means GalleryUtils has none recorded, so 720 by 1280 is used
		// instead.
		this.screenWidth=GalleryUtils.screenWidth<1?720:GalleryUtils.screenWidth;
		this.screenHeight=GalleryUtils.screenHeight<1?1280:GalleryUtils.screenHeight;
		// Thumbnails are square and half the screen wide less 25 px, so two fit per row; at 720 px
		// each is 335 by 335.
		thumbParams = new FrameLayout.LayoutParams(screenWidth/2-25,screenWidth/2-25);
		thumbParams.gravity=Gravity.CENTER;
		labelParams = new FrameLayout.LayoutParams(screenWidth/2-25,
				GalleryUtils.dpToPx(this.context, 40));
		thumbParams.gravity=Gravity.CENTER;
	}

	private class ViewHolder {
		ImageView playIcon,thumbView;
		TextView nameView;
	}

	/**
	 * Returns the number of matching rows, or 0 when the query or cursor access throws, because
	 * the catch swallows the exception.
	 */
	private int countVideos(String bucket) {
		try {
			String where = MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + " = ?";
			Cursor c = context.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
					null, 
					where, new String[] { bucket }, 
					MediaStore.Video.Media.DATE_TAKEN + " DESC"
					);
			int count=c.getCount();
			if(count>0){
				c.moveToFirst();
				thumbnailPath=c.getString(1);
			}
			c.close();
			return count;
		} catch (Exception e) {
		}
		return 0;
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

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder vh=null;
		if (view == null) {
			// The holder caches the child views and applies the shared layout params only when a
			// cell is first inflated; recycled cells reuse both through the tag.
			view = inflater.inflate(R.layout.raw_item_folders, null);
			vh=new ViewHolder();
			vh.thumbView=(ImageView) view.findViewById(R.id.ivAlbumThumb);
			vh.thumbView.setLayoutParams(thumbParams);
			vh.nameView=(TextView) view.findViewById(R.id.tvAlbumName);
			vh.playIcon=(ImageView) view.findViewById(R.id.ivPlaybtn);
			
			vh.playIcon.setVisibility(View.VISIBLE);
			
			vh.nameView.setTypeface(GalleryUtils.typeface);
			vh.thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			vh.nameView.setLayoutParams(labelParams);
			view.setTag(vh);
		}else{
			vh=(ViewHolder) view.getTag();
		}

		String name=(new File(paths.get(position))).getName();
		int count=countVideos(name);
		// The count above used the full name; only the label is cut, to 12 characters plus two
		// dots, so "HolidayVideosBackup" shows as "HolidayVideo..".
		if(name.length()>12){
			name=name.substring(0,12)+"..";
		}
		vh.nameView.setText(name+" ("+count+")");
		// Set on every bind, since cells are reused for other folders.
		vh.playIcon.setVisibility(count <1 ? View.GONE : View.VISIBLE);
		// Glide shows the error drawable when the path can't be loaded.
		Glide.with(context).load(thumbnailPath).asBitmap().centerCrop().error(R.drawable.error_video).into(vh.thumbView);

		return view;
	}
}
