package dd.video.photomaker;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.custom.videogallery.NewVideoAlbumActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the app on Robolectric: mvn test -Dtest=StartApp -Dvideos=DIR. Each file of DIR goes
 * into the media store as the phone's media scanner would put it in Movies/, then the video
 * albums screen opens and each album cell's label is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		long taken = System.currentTimeMillis();
		for (File video : new File(System.getProperty("videos")).listFiles()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Video.Media.DISPLAY_NAME, video.getName());
			values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/");
			values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
			values.put(MediaStore.Video.Media.DATE_TAKEN, taken++);
			Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			try (Cursor c = resolver.query(uri, new String[] { MediaStore.Video.Media.DATA }, null, null, null)) {
				c.moveToFirst();
				File data = new File(c.getString(0));
				data.getParentFile().mkdirs();
				Files.copy(video.toPath(), data.toPath());
			}
		}
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		NewVideoAlbumActivity activity = Robolectric.buildActivity(NewVideoAlbumActivity.class).setup().get();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) activity.findViewById(R.id.gridView1);
		ListAdapter adapter = grid.getAdapter();
		if (adapter == null) {
			System.out.println(((TextView) activity.findViewById(R.id.textView2)).getText());
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			System.out.println(((TextView) adapter.getView(i, null, grid).findViewById(R.id.tvAlbumName)).getText());
		}
	}
}
