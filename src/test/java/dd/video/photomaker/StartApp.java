package dd.video.photomaker;

import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.custom.videogallery.NewVideoAlbumActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		// Each file gets a date one millisecond after the previous one, so no two share a date and
		// later files count as newer.
		long taken = System.currentTimeMillis();
		// The videos property must name an existing directory, because listFiles gives null
		// otherwise and the loop throws.
		for (File video : new File(System.getProperty("videos")).listFiles()) {
			Device.insertVideo(video.getName(), "Movies", taken++, Files.readAllBytes(video.toPath()));
		}
		Device.setUp();
		NewVideoAlbumActivity activity = Robolectric.buildActivity(NewVideoAlbumActivity.class).setup().get();
		Device.runTasks();
		GridView grid = (GridView) activity.findViewById(R.id.gridView1);
		ListAdapter adapter = grid.getAdapter();
		// A null adapter means no album was found, and textView2 then holds the message shown
		// instead.
		if (adapter == null) {
			System.out.println(((TextView) activity.findViewById(R.id.textView2)).getText());
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			System.out.println(((TextView) adapter.getView(i, null, grid).findViewById(R.id.tvAlbumName)).getText());
		}
	}
}
