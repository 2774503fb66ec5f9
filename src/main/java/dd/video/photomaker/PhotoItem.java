/*
 * Holds one image file path together with its selection flag.
 */
package dd.video.photomaker;

public class PhotoItem {

	String path;
	boolean selected;
	public PhotoItem(String path) {
		this.path = path;
	}
	
	public void setSelected(boolean isSelected)
	{
		selected = isSelected;
	}
}
