package dd.video.photomaker;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Reports the folders the capture tabs save pictures into.
 */
public class AlbumDirectoryProvider {

	Context context;

	public AlbumDirectoryProvider(Context context) {
		this.context = context;
	}

	/**
	 * The "folderPath" preference, with the same default as the capture tabs.
	 */
	public ArrayList<String> getAlbumPaths() {
		ArrayList<String> paths = new ArrayList<String>();
		// Always a one-element list. The default is the app-name folder under the external storage
		// root.
		paths.add(PreferenceManager.getDefaultSharedPreferences(context).getString("folderPath",
				Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name)));
		return paths;
	}
}
