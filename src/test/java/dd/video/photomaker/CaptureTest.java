/*
 * Robolectric tests of the capture screen, opened for a small file in the app cache. Device.setUp
 * holds the AsyncTasks the screen starts, and Device.runTasks drains them together with the main
 * looper. Video durations and frames come from the VideoView, MediaPlayer and
 * MediaMetadataRetriever shadows, keyed by the file's path. Saved snaps are checked by listing the
 * external pictures folder, and started activities are checked through the activity shadow.
 */
package dd.video.photomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.andexert.library.RippleView;
import com.ralviria.VideoFragment;
import com.ralviria.VideoSnapFragment;

import custom.seekbar.VideoSliceSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The capture screen, its single snap tab and its interval tab.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

	String videoPath;
	CaptureActivity capture;
	/**
	 * Folder the tests list to find saved snaps; the same path appears, escaped, in the content
	 * URI checked below.
	 */
	File pictures = new File(Environment.getExternalStorageDirectory(), "Video Photo Maker");

	@Before
	public void openCapture() throws Exception {
		File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "holiday_trip_final_cut.mp4");
		// Frames and durations are registered on the shadows under this path, so the file only has
		// to exist.
		Files.write(video.toPath(), new byte[10]);
		videoPath = video.getPath();
		// Must run before the activity is built, so tasks started while the tabs are created wait
		// in the paused executor.
		Device.setUp();
		capture = Robolectric.buildActivity(CaptureActivity.class,
				new Intent().putExtra("videoPath", videoPath)).setup().get();
		Device.runTasks();
	}

	private View tab(int position) {
		// Index 0 is the single snap tab and 1 the interval tab, as captureShowsTheTwoTabs checks.
		return capture.getSupportFragmentManager().getFragments().get(position).getView();
	}

	private void addFrame(long timeUs) {
		// Frames are registered per time in microseconds; each is a blank 640x360 bitmap.
		ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(videoPath), timeUs,
				Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
	}

	private File[] snaps() {
		return pictures.listFiles();
	}

	@Test
	public void captureShowsTheTwoTabs() {
		PagerAdapter adapter = ((ViewPager) capture.findViewById(R.id.pager)).getAdapter();
		List<Fragment> fragments = capture.getSupportFragmentManager().getFragments();

		assertEquals(2, adapter.getCount());
		assertEquals("Time", adapter.getPageTitle(0));
		assertEquals("Interval", adapter.getPageTitle(1));
		assertTrue(fragments.get(0) instanceof VideoFragment);
		assertTrue(fragments.get(1) instanceof VideoSnapFragment);
	}

	private View prepareSingleSnap() {
		View tab = tab(0);
		VideoView videoView = (VideoView) tab.findViewById(R.id.vvScreen);
		shadowOf(videoView).setDuration(10000);
		// Calls the tab's prepared listener by hand with a null player, after giving the shadow a
		// 10000 ms duration.
		shadowOf(videoView).getOnPreparedListener().onPrepared(null);
		return tab;
	}

	private View prepareIntervalSnap(int duration) throws Exception {
		View tab = tab(1);
		// MediaInfo takes the duration in ms and a preparation delay of 0. The interval tab gets a
		// player that is already prepared and reports that duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoPath), new ShadowMediaPlayer.MediaInfo(duration, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(videoPath);
		player.prepare();
		shadowOf((VideoView) tab.findViewById(R.id.vvScreen)).getOnPreparedListener().onPrepared(player);
		return tab;
	}

	private String text(View tab, int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	@Test
	public void singleSnapPlaysPausesAndSeeksOnRelease() {
		View tab = prepareSingleSnap();
		VideoView videoView = (VideoView) tab.findViewById(R.id.vvScreen);
		View playButton = tab.findViewById(R.id.btnPlayVideo);
		// The 31-character file name is shortened to its first 15 characters, "...", and the
		// extension.
		assertEquals("holiday_trip_fi...mp4", text(tab, R.id.tvVideoNAme));
		assertEquals("00:10", text(tab, R.id.tvEndVideo));

		playButton.performClick();
		assertTrue(videoView.isPlaying());
		assertEquals(View.GONE, playButton.getVisibility());
		videoView.seekTo(3000);
		// Advances the main looper 500 ms so the tab's updates read the new 3000 ms position into
		// the seek bar and label.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(3000, ((SeekBar) tab.findViewById(R.id.sbVideo)).getProgress());
		assertEquals("00:03", text(tab, R.id.tvStartVideo));

		tab.findViewById(R.id.flVideoView).performClick();
		assertFalse(videoView.isPlaying());
		assertEquals(View.VISIBLE, playButton.getVisibility());
		SeekBar seekBar = (SeekBar) tab.findViewById(R.id.sbVideo);
		seekBar.setProgress(7000);
		((VideoFragment) capture.getSupportFragmentManager().getFragments().get(0)).onStopTrackingTouch(seekBar);
		assertEquals(7000, videoView.getCurrentPosition());
		assertEquals("00:07", text(tab, R.id.tvStartVideo));
	}

	@Test
	public void singleSnapSavesTheFrameUnderThePlayheadAndOpensIt() throws Exception {
		View tab = prepareSingleSnap();
		((VideoView) tab.findViewById(R.id.vvScreen)).seekTo(5000);
		// The only frame is 200 ms before the 5 s playhead, yet exactly one snap is expected.
		addFrame(4800000);

		tab.findViewById(R.id.btnSnap).performClick();
		Device.runTasks();

		File[] snaps = snaps();
		assertEquals(1, snaps.length);
		assertTrue(snaps[0].getName().matches("Snap\\d+\\.jpg"));
		byte[] jpeg = Files.readAllBytes(snaps[0].toPath());
		// Every JPEG starts with the FF D8 start-of-image marker.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		Intent view = shadowOf(capture).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// FileProvider URI under the package's provider authority, with the folder's space escaped
		// as %20.
		assertEquals("content://dd.video.photomaker.my.package.name.provider/external/Video%20Photo%20Maker/"
				+ snaps[0].getName(), view.getData().toString());
		ImageView preview = (ImageView) tab.findViewById(R.id.ivSnaped);
		assertTrue(preview.getDrawable() instanceof RoundedBitmapDrawable);

		preview.performClick();
		assertEquals(ViewAlbumActivity.class.getName(),
				shadowOf(capture).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void missingFramesGiveToastsInsteadOfACrash() throws Exception {
		prepareSingleSnap().findViewById(R.id.btnSnap).performClick();
		Device.runTasks();
		assertEquals("bmFrame == null!", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		prepareIntervalSnap(1000).findViewById(R.id.btnSnap).performClick();
		Device.runTasks();
		// The interval tab shows the same toast and then "Error" last, and writes no file.
		assertTrue(ShadowToast.showedToast("bmFrame == null!"));
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		assertEquals(0, snaps().length);
	}

	@Test
	public void intervalSnapSavesOneFramePerInterval() throws Exception {
		View tab = prepareIntervalSnap(1000);
		// Registers frames at 0, 0.25, 0.5 and 0.75 s of the one-second video, one for each 0.25 s
		// step below 1 s, which gives the four snaps expected below.
		for (long us = 0; us < 1000000; us += 250000) {
			addFrame(us);
		}

		tab.findViewById(R.id.llCustomTIme).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText("0.25");
		// A plain click on a RippleView does not reach its listener; Device.tap runs the ripple to
		// its end.
		Device.tap((RippleView) dialog.findViewById(R.id.rlDone));
		assertEquals("0.25", text(tab, R.id.tvCustom));
		tab.findViewById(R.id.btnSnap).performClick();
		Device.runTasks();

		assertEquals(4, snaps().length);
		// Each of the four saved files is handed to the media scanner.
		assertEquals(4, ShadowMediaScannerConnection.getSavedPaths().size());
		assertTrue(((ImageView) tab.findViewById(R.id.ivSnaped)).getDrawable() instanceof RoundedBitmapDrawable);
		tab.findViewById(R.id.ivSnaped).performClick();
		assertEquals(ViewAlbumActivity.class.getName(),
				shadowOf(capture).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void intervalDialogRefusesAnEmptyFieldAndValuesOutOfRange() {
		View tab = tab(1);
		tab.findViewById(R.id.llCustomTIme).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		RippleView done = (RippleView) dialog.findViewById(R.id.rlDone);

		// An empty field, "0.1" (refused although it is the stated lower bound) and "." each give
		// a toast. The label keeps its 2.0 default and the dialog stays open.
		Device.tap(done);
		assertEquals("Please Enter Value First", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.editText1)).setText("0.1");
		Device.tap(done);
		assertEquals("Please Enter Value Between 0.1 - 10.0", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		((EditText) dialog.findViewById(R.id.editText1)).setText(".");
		Device.tap(done);
		assertEquals("Please Enter Value Between 0.1 - 10.0", ShadowToast.getTextOfLatestToast());
		assertEquals("2.0", text(tab, R.id.tvCustom));
		assertTrue(dialog.isShowing());
	}

	@Test
	public void intervalPlayRunsTheSliceAndStopsAtItsRightEnd() throws Exception {
		View tab = prepareIntervalSnap(10000);
		VideoView videoView = (VideoView) tab.findViewById(R.id.vvScreen);
		VideoSliceSeekBar slice = (VideoSliceSeekBar) tab.findViewById(R.id.seek_bar);
		// The left thumb can be set first only because preparing has already moved the right thumb
		// past 2000; setLeftProgress clamps against it.
		slice.setLeftProgress(2000);
		slice.setRightProgress(6000);
		assertEquals("00:06", text(tab, R.id.tvEndVideo));

		tab.findViewById(R.id.btnPlayVideo).performClick();
		assertTrue(videoView.isPlaying());
		// Playback starts from the left thumb.
		assertEquals(2000, videoView.getCurrentPosition());
		videoView.seekTo(5000);
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		assertTrue(videoView.isPlaying());
		videoView.seekTo(6000);
		// Once the position reaches the right thumb's 6000, the next 50 ms of looper time stops
		// playback.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		assertFalse(videoView.isPlaying());
	}

	@Test
	public void sliceDragKeepsTheMinimumGapAndTheBoundsAndStopsWhileBlocked() throws Exception {
		View tab = prepareIntervalSnap(100000);
		VideoSliceSeekBar slice = (VideoSliceSeekBar) tab.findViewById(R.id.seek_bar);

		// x = 0 is nearest the left thumb. The move to 10000 px is far past the end, so toProgress
		// exceeds the maximum, and the setter clamps to the right thumb's 100000 less the 5000
		// gap: 95000, or 01:35.
		drag(slice, 0, 10000);
		assertEquals(95000, slice.getLeftProgress());
		assertEquals("01:35", text(tab, R.id.tvStartVideo));
		// From the far edge the right thumb is nearer, and the overshoot clamps to the 100000
		// maximum.
		drag(slice, slice.getWidth(), 10000);
		assertEquals(100000, slice.getRightProgress());
		// From the middle, the left thumb at 95000 is nearer than the right one at the end; the
		// negative target clamps to 0.
		drag(slice, slice.getWidth() / 2, -10000);
		assertEquals(0, slice.getLeftProgress());

		slice.setSliceBlocked(true);
		drag(slice, 0, 10000);
		assertEquals(0, slice.getLeftProgress());
	}

	private void drag(View view, float fromX, float toX) {
		// obtain takes down time, event time, action, x, y and meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 0, 0));
	}

	@Test
	public void formatTimePadsMinutesOnlyWhenAsked() {
		// 125999 ms is cut, not rounded, to 125 s, giving 2 min 5 s; true pads the minutes to two
		// digits, and 10 minutes needs no padding.
		assertEquals("02:05", VideoSnapFragment.formatTime(125999, true));
		assertEquals("2:05", VideoSnapFragment.formatTime(125000, false));
		assertEquals("10:00", VideoSnapFragment.formatTime(600000, true));
	}
}
