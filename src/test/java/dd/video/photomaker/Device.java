package dd.video.photomaker;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.RenderNode;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.andexert.library.RippleView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The device's part in the tests and the start: the media scanner, the task threads and touches.
 */
final class Device {

	static PausedExecutorService background;

	/**
	 * Adds a video as the media scanner would and writes its bytes where the store says it lies.
	 */
	static String insertVideo(String name, String folder, long taken, byte[] bytes) throws IOException {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Video.Media.RELATIVE_PATH, folder + "/");
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		values.put(MediaStore.Video.Media.DATE_TAKEN, taken);
		Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		// The store picks the path, and the bytes are written there so code reading DATA finds a
		// real file.
		try (Cursor c = resolver.query(uri, new String[] { MediaStore.Video.Media.DATA }, null, null, null)) {
			c.moveToFirst();
			File data = new File(c.getString(0));
			data.getParentFile().mkdirs();
			Files.write(data.toPath(), bytes);
			return data.getPath();
		}
	}

	/**
	 * Holds the AsyncTasks started from now on until runTasks, and drops the FileProvider roots
	 * that the previous test's storage folders left in its static cache.
	 */
	static void setUp() throws ReflectiveOperationException {
		background = new PausedExecutorService();
		// Routes AsyncTasks to the paused executor, so they run only in runTasks.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// A private static field read by reflection; if it is renamed, this throws
		// NoSuchFieldException.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	static void runTasks() {
		// Alternates the main looper and the background tasks until a pass runs no task, since
		// each side may post work to the other.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.runAll() > 0);
	}

	/**
	 * RippleView calls its listener only once drawing has run the ripple to its end.
	 */
	static void tap(RippleView view) {
		view.animateRipple(view.getWidth() / 2f, view.getHeight() / 2f);
		RenderNode node = new RenderNode("ripple");
		// At least 1x1, even for a view that has not been laid out.
		node.setPosition(0, 0, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
		// 60 frames 20 ms apart give the ripple 1.2 s to finish.
		for (int frame = 0; frame < 60; frame++) {
			view.draw(node.beginRecording());
			node.endRecording();
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
	}
}
