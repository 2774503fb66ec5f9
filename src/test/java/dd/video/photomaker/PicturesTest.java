/*
 * Robolectric tests of the album grid of saved pictures and of the picture viewer. Each test
 * creates empty files in the pictures folder, builds the album and drains its tasks so the scan
 * result fills the grid. Grid taps start the viewer, which the tests build by hand from the
 * started intent. Shares are checked through the started intents, and file names by position
 * through the viewer's static photo list.
 */
package dd.video.photomaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.andexert.library.RippleView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The album of saved pictures and the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

	/**
	 * Same folder the capture screen saves into.
	 */
	File pictures = new File(Environment.getExternalStorageDirectory(), "Video Photo Maker");
	ViewAlbumActivity album;
	GridView grid;
	ActivityController<ViewImageActivity> viewerController;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		// Created before each test, so tests that add no pictures still have the folder.
		pictures.mkdirs();
	}

	private void addPictures(String... names) throws Exception {
		for (String name : names) {
			// The files are empty; only their names matter to these assertions.
			new File(pictures, name).createNewFile();
		}
	}

	private void openAlbum() {
		album = Robolectric.buildActivity(ViewAlbumActivity.class).setup().get();
		// Drains both the background scan and the result it posts to the main looper before the
		// grid is read.
		Device.runTasks();
		grid = (GridView) album.findViewById(R.id.gridView1);
	}

	private void edit() {
		Device.tap((RippleView) album.findViewById(R.id.rlEdit));
	}

	private void click(int id) {
		album.findViewById(id).performClick();
	}

	private Intent shared(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Single shares come wrapped in a chooser; the send intent itself is the chooser's
		// EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private Uri contentUri(String name) {
		// The URI a FileProvider gives for a file in the folder, with the space escaped as %20.
		return Uri.parse("content://dd.video.photomaker.my.package.name.provider/external/Video%20Photo%20Maker/" + name);
	}

	private ViewImageActivity openViewer(int position) {
		grid.performItemClick(null, position, position);
		// Robolectric records the started activity without launching it, so the viewer is built
		// from that intent.
		viewerController = Robolectric.buildActivity(ViewImageActivity.class,
				shadowOf(album).getNextStartedActivity()).setup();
		return viewerController.get();
	}

	private String name(int position) {
		// The order of the grid is not assumed, so names are looked up by position in the viewer's
		// static list.
		return new File(ViewImageActivity.photoList.get(position).path).getName();
	}

	@Test
	public void albumListsEachJpgOnceAndTapOpensTheViewer() throws Exception {
		// Only a.jpg and b.jpg count: the png and the upper-case .JPG are not listed.
		addPictures("a.jpg", "b.jpg", "c.png", "d.JPG");
		openAlbum();

		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(View.GONE, album.findViewById(R.id.tvLoading).getVisibility());
		ViewImageActivity viewer = openViewer(1);
		assertEquals(name(1), ((TextView) viewer.findViewById(R.id.tv_imagename)).getText().toString());
		// The viewer opens at the tapped position.
		assertEquals(1, ((ViewPager) viewer.findViewById(R.id.viewPager)).getCurrentItem());

		Device.tap((RippleView) viewer.findViewById(R.id.rlBack));
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void editIsRefusedWhileEmptyOrStillScanning() throws Exception {
		openAlbum();
		edit();

		// An empty album keeps the loading text visible, and Edit is refused with a toast.
		assertEquals(View.VISIBLE, album.findViewById(R.id.tvLoading).getVisibility());
		assertEquals("Import some items first", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, album.findViewById(R.id.bottomBarEdit).getVisibility());

		ShadowToast.reset();
		addPictures("a.jpg");
		album = Robolectric.buildActivity(ViewAlbumActivity.class).setup().get();
		// The scan has run, but its result has not reached the screen yet.
		Device.background.runAll();
		// Called directly rather than through Device.tap, because tap idles the main looper and
		// would deliver the scan result first.
		album.onComplete((RippleView) album.findViewById(R.id.rlEdit));
		assertEquals("Import some items first", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, album.findViewById(R.id.bottomBarEdit).getVisibility());
	}

	@Test
	public void selectAllThenDeleteRemovesTheFilesAndTheCells() throws Exception {
		addPictures("a.jpg", "b.jpg");
		openAlbum();
		edit();
		click(R.id.rlSelectAll);
		assertEquals("2 items selected", ((TextView) album.findViewById(R.id.tvSelectedCount)).getText().toString());

		click(R.id.rlDelete);
		// The confirmation dialog has its own rlDelete, which is the one that deletes.
		Device.tap((RippleView) ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete));
		Device.runTasks();

		// Both files are gone, the grid is empty, loading is shown again and the edit bar is
		// hidden.
		assertArrayEquals(new String[0], pictures.list());
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals(View.VISIBLE, album.findViewById(R.id.tvLoading).getVisibility());
		assertEquals(View.GONE, album.findViewById(R.id.bottomBarEdit).getVisibility());
	}

	@Test
	public void sharingSendsOnePictureOrSeveral() throws Exception {
		addPictures("a.jpg", "b.jpg");
		openAlbum();
		edit();
		// A cell built outside the grid still changes the adapter's selection, so the selection is
		// kept in the adapter.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.checkBox1).performClick();
		click(R.id.rlShare);
		Intent one = shared(shadowOf(album).getNextStartedActivity());
		assertEquals(Intent.ACTION_SEND, one.getAction());
		assertEquals(contentUri(name(0)), one.getParcelableExtra(Intent.EXTRA_STREAM));
		// Tapping Edit again starts the selection afresh.
		edit();
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.checkBox1).performClick();
		// Only the one newly checked item counts after Edit was tapped again.
		assertEquals("1 items selected", ((TextView) album.findViewById(R.id.tvSelectedCount)).getText().toString());
		click(R.id.rlShare);
		assertEquals(contentUri(name(1)), shared(shadowOf(album).getNextStartedActivity())
				.getParcelableExtra(Intent.EXTRA_STREAM));

		click(R.id.rlSelectAll);
		click(R.id.rlShare);
		Intent several = shadowOf(album).getNextStartedActivity();
		// Several pictures go out as SEND_MULTIPLE with no chooser around them.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
		ArrayList<Uri> uris = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		click(R.id.rlCancel);
		assertEquals(View.GONE, album.findViewById(R.id.bottomBarEdit).getVisibility());
		// Cancel clears the selection as well as hiding the bar.
		assertEquals(0, ((ImageAdapter) grid.getAdapter()).getSelectedItems().size());

		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
		// Item 0 of the long-press menu shares that one picture.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(contentUri(name(1)), shared(shadowOf(album).getNextStartedActivity())
				.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void sharingOrDeletingNothingGivesItsToast() throws Exception {
		addPictures("a.jpg");
		openAlbum();
		edit();

		click(R.id.rlShare);
		assertEquals("Please select some pictures first", ShadowToast.getTextOfLatestToast());
		click(R.id.rlDelete);
		// Delete has its own toast text for an empty selection.
		assertEquals("select atleast one item", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void viewerNextAndPreviousWrapAround() throws Exception {
		addPictures("a.jpg", "b.jpg", "c.jpg");
		openAlbum();
		ViewImageActivity viewer = openViewer(0);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewPager);

		// Previous from the first picture wraps to the last one.
		viewer.findViewById(R.id.btnPrevious).performClick();
		// The frame that ends the page's scroll.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		pager.computeScroll();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(name(2), ((TextView) viewer.findViewById(R.id.tv_imagename)).getText().toString());
		viewer.findViewById(R.id.btnNext).performClick();
		// Next from the last picture wraps to the first.
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void slideshowStopsAfterTheLastPicture() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putInt("interval", 1).commit();
		addPictures("a.jpg", "b.jpg", "c.jpg");
		openAlbum();
		ViewImageActivity viewer = openViewer(0);
		View pause = viewer.findViewById(R.id.btn_pause);

		viewer.findViewById(R.id.btn_slideshow).performClick();
		assertEquals(View.VISIBLE, pause.getVisibility());
		// The loop sleeps in real time, up to 100 rounds of 100 ms, and idles the main looper
		// after each sleep so the slideshow's posted steps run.
		for (int wait = 0; wait < 100 && pause.getVisibility() == View.VISIBLE; wait++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}

		assertEquals(View.GONE, pause.getVisibility());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.btn_slideshow).getVisibility());
		// The slideshow ends on the last picture, with pause hidden and the slideshow button shown
		// again.
		assertEquals(2, ((ViewPager) viewer.findViewById(R.id.viewPager)).getCurrentItem());
		Device.tap((RippleView) viewer.findViewById(R.id.rlExport));
		// Export shares whichever picture is shown.
		assertEquals(contentUri(name(2)), shared(shadowOf(viewer).getNextStartedActivity())
				.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void pauseOrLeavingStopsTheSlideshow() throws Exception {
		addPictures("a.jpg", "b.jpg", "c.jpg");
		openAlbum();
		ViewImageActivity viewer = openViewer(0);
		viewer.findViewById(R.id.btn_slideshow).performClick();
		viewer.findViewById(R.id.btn_pause).performClick();
		assertEquals(View.GONE, viewer.findViewById(R.id.btn_pause).getVisibility());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.btn_slideshow).getVisibility());
		ViewImageActivity left = openViewer(1);
		left.findViewById(R.id.btn_slideshow).performClick();
		// A second viewer starts its slideshow and is then destroyed. After 2.5 s neither viewer
		// has moved: the paused one stays at 0 and the destroyed one at 1.
		viewerController.destroy();

		Thread.sleep(2500);
		ShadowLooper.idleMainLooper();
		assertEquals(0, ((ViewPager) viewer.findViewById(R.id.viewPager)).getCurrentItem());
		assertEquals(1, ((ViewPager) left.findViewById(R.id.viewPager)).getCurrentItem());
	}

	@Test
	public void viewerExportsAndDeletesTheShownPicture() throws Exception {
		addPictures("a.jpg", "b.jpg");
		openAlbum();
		ViewImageActivity viewer = openViewer(1);
		String shown = name(1);

		Device.tap((RippleView) viewer.findViewById(R.id.rlExport));
		assertEquals(contentUri(shown), shared(shadowOf(viewer).getNextStartedActivity())
				.getParcelableExtra(Intent.EXTRA_STREAM));

		Device.tap((RippleView) viewer.findViewById(R.id.rlDelete));
		Dialog confirm = ShadowDialog.getLatestDialog();
		// Deleting from the viewer needs the same confirmation as in the album.
		Device.tap((RippleView) confirm.findViewById(R.id.rlDelete));
		Device.runTasks();

		assertFalse(new File(pictures, shown).exists());
		assertEquals(1, grid.getAdapter().getCount());
		// The grid drops to one cell and the viewer closes.
		assertTrue(viewer.isFinishing());
	}
}
