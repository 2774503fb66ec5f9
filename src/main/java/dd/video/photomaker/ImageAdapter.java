/*
 * Binds a list of PhotoItem entries to recycled rows that show a Glide-loaded thumbnail and a
 * checkbox, and every row's checkbox shares one visibility setting. Selection is stored in each
 * item's selected flag. The adapter also keeps a running selectedCount and an allSelected flag,
 * and the checkbox clicks, toggleSelectAll, setCheckBoxVisibility and clearSelection update these
 * together. All of those except clearSelection report the new count to the
 * OnSelectionChangedListener, so it has to be registered before any of them runs. The list passed
 * in is held as given, and getSelectedItems reads the flags back in list order.
 */
package dd.video.photomaker;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.custom.videogallery.GalleryUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter {

	OnSelectionChangedListener listener;
	Context context;
	LayoutInflater inflater;
	int thumbWidth;
	int thumbHeight;
	List<PhotoItem> items;
	/**
	 * Cached list size that toggleSelectAll and the checkbox click handler compare against;
	 * getCount refreshes it.
	 */
	int itemCount;
	int selectedCount;
	boolean allSelected;
	
	FrameLayout.LayoutParams layoutParams;
	/**
	 * Applied to each row's checkbox when the row is bound. It starts as GONE, so checkboxes stay
	 * hidden until setCheckBoxVisibility changes it.
	 */
	int checkBoxVisibility = View.GONE;
	
	public ImageAdapter(Context context,List<PhotoItem> photoList)
	{
		thumbWidth = GalleryUtils.thumbWidth;
		thumbHeight = GalleryUtils.thumbHeight;
		this.context = context;
		items = photoList;
		itemCount = items.size();
		
		inflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Falls back to fixed sizes when the GalleryUtils values are unset or below 1.
		thumbWidth = thumbWidth < 1 ? 720 :thumbWidth;
		thumbHeight = thumbHeight < 1 ? 1280 :thumbHeight;
		// Each thumbnail is square, one third of the width less 5 pixels: with the 720 fallback
		// that is 235. This single LayoutParams instance is shared by every row's thumbnail and
		// checkbox.
		layoutParams = new FrameLayout.LayoutParams(thumbWidth/3-5,thumbWidth/3-5);
		layoutParams.gravity = Gravity.CENTER;
	}
	
	public ArrayList<PhotoItem> getSelectedItems()
	{
		ArrayList<PhotoItem> selectedItems = new ArrayList<PhotoItem>();
		// When the count says nothing is selected, the item scan is skipped and an empty list
		// comes back.
		if(selectedCount < 1)
			return selectedItems;
		
		for(PhotoItem pi : items)
		{
			if(pi.selected)
				selectedItems.add(pi);
		}
		
		return selectedItems;	
	}
	
	public void setCheckBoxVisibility(int visibility)
	{
		checkBoxVisibility = visibility;
		// Changing visibility starts the selection afresh, clearing the items' flags with the
		// count. A listener must be set before this is called.
		for(PhotoItem pi : items)
			pi.selected = false;
		allSelected = false;
		selectedCount = 0;
		listener.onSelectionChanged(selectedCount);
		notifyDataSetChanged();
	}
	
	public void setOnSelectionChangedListener(OnSelectionChangedListener listener)
	{
		this.listener = listener;
	}
	
	public interface OnSelectionChangedListener
	{
		public void onSelectionChanged(int selectedCount);
	}
	
	public void toggleSelectAll()
	{
		allSelected = !allSelected;
		for(PhotoItem pi : items)
			pi.selected = allSelected;
		
	    // Every item takes the same flag, so the count is either the whole list or zero.
	    selectedCount = allSelected?itemCount:0;
		
		listener.onSelectionChanged(selectedCount);
		notifyDataSetChanged();
	}
	
	public void clearSelection()
	{
		for(PhotoItem item : items)
			item.selected = false;
		
		allSelected = false;
		// This also hides the checkboxes, and unlike the other selection changes it does not call
		// the listener.
		checkBoxVisibility = View.GONE;
		selectedCount = 0;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// Refreshing here lets later comparisons against itemCount see items added to or removed
		// from the shared list.
		itemCount = items.size();
		return itemCount;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		
		
		View  rowView = convertView;
		final ViewHolder holder;
		
		if(rowView == null)
		{
			holder = new ViewHolder();
			rowView = inflater.inflate(R.layout.raw_item_images, null);
			holder.thumbnail =(ImageView) rowView.findViewById(R.id.ivAlbumThumb);
			holder.playIcon =(ImageView) rowView.findViewById(R.id.ivPlaybtn);
			holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.thumbnail.setLayoutParams(layoutParams);
			holder.checkBox =(CheckBox) rowView.findViewById(R.id.checkBox1);
			holder.checkBox.setLayoutParams(layoutParams);
			
			// The listener is attached only when a row is first inflated. Because rows are
			// recycled, it reads the position from the checkbox tag instead of capturing it.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					int position =(Integer)view.getTag();
					boolean selected = !items.get(position).selected;
					items.get(position).setSelected(selected);
					if(selected)
						selectedCount++;
					else
						selectedCount--;
					
					// Becomes true only when the running count equals the cached size, for example
					// after the fifth of five items is ticked.
					allSelected = selectedCount == itemCount;
					listener.onSelectionChanged(selectedCount);
				}
			});
			
			rowView.setTag(holder);
		}
		else{
			holder = (ViewHolder) rowView.getTag();
		}
		PhotoItem item = (PhotoItem) getItem(position);
		Glide.with(context).load(item.path).error(R.drawable.error_image).centerCrop().into(holder.thumbnail);
		holder.checkBox.setVisibility(checkBoxVisibility);
		// The tag is rewritten on every bind, so a recycled row's click handler acts on the
		// position it shows now.
		holder.checkBox.setTag(position);
		holder.checkBox.setChecked(item.selected);
		
		return rowView;
	}

	private class ViewHolder
	{
		ImageView thumbnail;
		ImageView playIcon;
		CheckBox checkBox;
	}
	
}
