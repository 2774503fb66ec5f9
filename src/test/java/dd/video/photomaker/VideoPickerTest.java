/*
 * Drives the video picker screens on Robolectric against a media store that Device fills, then
 * checks the album grid, its cell labels, toasts and the intents started. Each test starts from
 * Device.setUp and inserts videos with a folder and a time. It then opens an activity and calls
 * Device.runTasks before reading any view. The album screen hands its choice to the videos screen
 * only through the intent it starts, so the tests relaunch that intent by hand.
 */
package dd.video.photomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.custom.videogallery.NewVidePhotoActivity;
import com.custom.videogallery.NewVideoAlbumActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * The video albums, the start, and an album's videos.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPickerTest {

	@Before
	public void setUp() throws Exception {
		Device.setUp();
	}

	/**
	 * setup() takes the activity through create, start and resume, and runTasks then lets the
	 * album load finish before the grid is read.
	 */
	private NewVideoAlbumActivity openAlbums() {
		NewVideoAlbumActivity albums = Robolectric.buildActivity(NewVideoAlbumActivity.class).setup().get();
		Device.runTasks();
		return albums;
	}

	/**
	 * Passing null as the recycled view makes the adapter build a fresh cell, whose tvAlbumName
	 * text is returned.
	 */
	private String label(GridView grid, int position) {
		return ((TextView) grid.getAdapter().getView(position, null, grid)
				.findViewById(R.id.tvAlbumName)).getText().toString();
	}

	/**
	 * Movies holds a at 1000 and b at 2000, and DCIM holds c at 3000, so two cells are expected,
	 * labelled folder plus count. DCIM comes first because its newest video, at 3000, is later
	 * than Movies' newest, at 2000.
	 */
	@Test
	public void albumsListOneCellPerFolderNewestFirstAndBackCloses() throws Exception {
		Device.insertVideo("a.mp4", "Movies", 1000, new byte[10]);
		Device.insertVideo("b.mp4", "Movies", 2000, new byte[10]);
		Device.insertVideo("c.mp4", "DCIM", 3000, new byte[10]);
		NewVideoAlbumActivity albums = openAlbums();

		GridView grid = (GridView) albums.findViewById(R.id.gridView1);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("DCIM (1)", label(grid, 0));
		assertEquals("Movies (2)", label(grid, 1));

		Device.tap((RippleView) albums.findViewById(R.id.rlBack));
		assertTrue(albums.isFinishing());
	}

	@Test
	public void noVideosSaysSo() {
		NewVideoAlbumActivity albums = openAlbums();

		// With no videos the adapter is never set, and textView2 carries the message instead.
		assertNull(((GridView) albums.findViewById(R.id.gridView1)).getAdapter());
		assertEquals("No Videos", ((TextView) albums.findViewById(R.id.textView2)).getText().toString());
	}

	@Test
	public void aFailedLoadGivesItsToast() {
		// A media store that answers no cursor.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String s, String[] a) { return 0; }
			public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
		});
		openAlbums();

		assertEquals("Error getting video albums,try again later", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pickingAVideoOpensCaptureWithItsPathAndClosesBothPickers() throws Exception {
		Device.insertVideo("old.mp4", "Movies", 1000, new byte[10]);
		String newest = Device.insertVideo("new.mp4", "Movies", 2000, new byte[10]);
		NewVideoAlbumActivity albums = openAlbums();
		GridView albumGrid = (GridView) albums.findViewById(R.id.gridView1);
		// Movies is the only album, so position 0 is its cell, and the intent this click starts
		// carries it to the videos screen.
		albumGrid.performItemClick(null, 0, 0);
		Intent openAlbum = shadowOf(albums).getNextStartedActivity();

		NewVidePhotoActivity videos = Robolectric.buildActivity(NewVidePhotoActivity.class, openAlbum).setup().get();
		Device.runTasks();
		GridView grid = (GridView) videos.findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());
		// Position 0 must be the newest video, since its path is what the capture intent carries.
		grid.performItemClick(null, 0, 0);

		Intent capture = shadowOf(videos).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
		assertEquals(newest, capture.getStringExtra("videoPath"));
		assertTrue(videos.isFinishing());
		assertTrue(albums.isFinishing());
	}

	@Test
	public void anEmptyAlbumGivesItsToast() {
		// No video is inserted, so the named album is empty.
		Intent intent = new Intent().putExtra("albumName", "Movies");
		Robolectric.buildActivity(NewVidePhotoActivity.class, intent).setup();
		Device.runTasks();

		assertEquals("you have no videos in your phone gallery.", ShadowToast.getTextOfLatestToast());
	}
}
