/*
 * Receives the list of VideoItem objects once they have been loaded.
 */
package com.ralviria;

import java.util.ArrayList;

public interface ItemsCallback {
	public void onItemsLoaded(ArrayList<VideoItem> items);
}
