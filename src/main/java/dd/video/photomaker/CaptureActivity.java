package dd.video.photomaker;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.ralviria.VideoPagerAdapter;

/**
 * Capture screen for the chosen video: the single snap tab and the interval tab.
 */
public class CaptureActivity extends FragmentActivity {

	/**
	 * Read by both tabs when they are created.
	 */
	public static CaptureActivity instance;
	public String videoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, which restores the tabs that read them.
		instance = this;
		// Null when the intent carries no "videoPath" extra.
		videoPath = getIntent().getStringExtra("videoPath");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// Titles and count must agree: two tabs, "Time" at 0 and "Interval" at 1.
		pager.setAdapter(new VideoPagerAdapter(getSupportFragmentManager(),
				new CharSequence[] { "Time", "Interval" }, 2));
	}
}
