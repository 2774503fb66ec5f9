/*
 * Shows the PhotoItem entries of the static photoList full-screen in a swipeable pager, starting
 * at the position given in the launch intent. A top bar shows a shortened file name and a bottom
 * bar holds the controls. From here the user can step forward or back with wrap-around or random
 * jumps, run a timed slideshow, share the file through a FileProvider URI, or delete it. Deletion
 * runs as a background task that then removes the entry from ViewAlbumActivity and closes this
 * screen. currentPosition is the index every action reads, and scrolling, the buttons and the
 * slideshow timer all update it.
 */
package dd.video.photomaker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.bumptech.glide.Glide;
import com.custom.videogallery.GalleryUtils;
import com.customphotoview.TrickyViewPager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import uk.co.senab.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ViewImageActivity extends Activity implements ViewPager.OnPageChangeListener, RippleView.OnRippleCompleteListener, View.OnClickListener{

	ImagePagerAdapter pagerAdapter;
	TrickyViewPager viewPager;
	/**
	 * Filled by whoever launches this screen, and it must be set before onCreate, which takes
	 * imageCount from it.
	 */
	public static ArrayList<PhotoItem> photoList;
	public static ViewImageActivity instance;
	int currentPosition;
	RelativeLayout topBar;
	RelativeLayout bottomBar;
	/**
	 * A cancelled java.util.Timer cannot schedule again, so a new one is created for each
	 * slideshow start, and onDestroy cancels whichever is current.
	 */
	Timer slideshowTimer = new Timer();
	/**
	 * Milliseconds between slideshow steps, set from preferences in onCreate.
	 */
	int slideshowInterval;
	TextView nameText;
	int screenWidth;
	int screenHeight;
	 /**
	  * Fixed in onCreate, it bounds next, previous and the slideshow.
	  */
	 int imageCount;
	 boolean shuffle;
	 Random random;
	 ImageButton playButton;
	 ImageButton pauseButton;
	 String currentPath;
	 TimerTask slideshowTask;
	

	 ViewPager.PageTransformer pageTransformer = new ViewPager.PageTransformer() {
		 private float minAlpha = 0.3f;
		  
		@Override
		public void transformPage(View page, float position) {
			
			// Pages more than one page width from the centre are fully transparent.
			if (position < -1 || position >1)
			{
				page.setAlpha(0);
				
			}else{
				  // Opacity scales from 1 at the centre down to minAlpha at one page away:
				  // position 0.5 gives 0.5, then 0.3 + 0.7 * 0.5 = 0.65.
				  float alpha = 1 - Math.abs(position);
				  alpha = minAlpha + (1 - minAlpha) * alpha;
				  page.setAlpha(alpha);
			}
			 
			
		}
	};
	
	
	
	 @SuppressLint("NewApi")
	 private void hideSystemUi() {
		 // Hides the navigation bar and lays out content as if it were hidden, and the immersive
		 // flag keeps it hidden until the user swipes from the edge.
		 viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
	 }
	
	
	 /**
	  * Deletes one file off the UI thread while a modal progress dialog is shown, then closes the
	  * viewer.
	  */
	 public class DeleteImageTask extends AsyncTask<Void, Void, Void> {
			
			ProgressDialog progressDialog;
			String path;

			public DeleteImageTask(String path) {
				this.path = path;
			}

			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(ViewImageActivity.this);
				progressDialog.setTitle("Please wait...");
				progressDialog
						.setMessage("It takes a while, depending on file size");
				// Not cancelable, so the user cannot interact while the deletion runs.
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.show();
				
				super.onPreExecute();
			}
		
			@Override
			protected Void doInBackground(Void... params) {
				File file = new File(path);
				file.delete();
				GalleryUtils.scanFile(getApplicationContext(), file, "image/*");
				return null;
				}

			@Override
			protected void onPostExecute(final Void result) {
				
				try
				{
					// The dismissal is guarded and its exceptions are swallowed, so a dialog that
					// is already gone does not stop the steps below.
					if(progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				}catch(Exception e){
				}
				// This reads currentPosition at completion rather than when the task started, and
				// it needs ViewAlbumActivity.instance to be set.
				ViewAlbumActivity.instance.removeItem(currentPosition);
				photoList.remove(path);
				ViewImageActivity.this.finish();
				MyApplication.getInstance().showInterstitial(getApplicationContext());
				super.onPostExecute(result);
			
			}
		}
	 
	 
	public void toggleControls()
	{
		// Uses the static instance as the context, so onCreate must already have run.
		final Animation fadeOut = AnimationUtils.loadAnimation(instance, android.R.anim.fade_out);
		final Animation fadeIn = AnimationUtils.loadAnimation(instance, android.R.anim.fade_in);
		// Fill-after holds the faded state, and visibility changes only in the end callbacks.
		fadeOut.setFillAfter(true);
		fadeIn.setFillAfter(true);
		
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				topBar.setVisibility(View.GONE);
				bottomBar.setVisibility(View.GONE);
			}
		});
		
		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				topBar.setVisibility(View.VISIBLE);
				bottomBar.setVisibility(View.VISIBLE);
			}
		});
		
		// The direction depends on topBar alone, and its visibility changes only when a fade ends.
		// A second call made during a fade-out still sees VISIBLE and starts another fade-out.
		if(topBar.getVisibility() == View.VISIBLE){
			
			// The immersive flags exist from API 19, so older devices skip this.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				hideSystemUi();
			}
			topBar.startAnimation(fadeOut);
			bottomBar.startAnimation(fadeOut);
			
			
		}else{
			topBar.startAnimation(fadeIn);
			bottomBar.startAnimation(fadeIn);
			
			
		}
	}
	
	

	@Override
	public void onPageSelected(int position) {
		
	}

	@Override
	public void onPageScrolled(int pageNumber, float positionOffset, int positionOffsetPixels) {
		
		// ViewPager passes the index of the leftmost visible page, so currentPosition follows it
		// during drags and while the page settles.
		currentPosition = pageNumber;
		String nametext = "";
		try{
			File file = new File(photoList.get(currentPosition).path);
			String name = file.getName();
			// Names longer than 15 characters are cut: a 20-character name becomes its first 15
			// characters plus "..". Any exception, such as an index outside the list, blanks the
			// label.
			if(name.length() >15 )
			{
				name= name.substring(0, 15)+"..";
			}
			
			nametext = name;
		}catch(Exception e){
			nametext = "";
		}
		
		nameText.setText(nametext);
	}

	@Override
	public void onComplete(final RippleView rippleView) {
		
		switch (rippleView.getId()) {
		
		case R.id.rlBack:
			
			finish();
			MyApplication.getInstance().showInterstitial(getApplicationContext());
			break;
		case R.id.rlExport:
			
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			// The authority must match a FileProvider declared for this package, or getUriForFile
			// throws.
			Uri photoURI  = FileProvider.getUriForFile(getApplicationContext(), this.getPackageName()
					+ ".my.package.name.provider", new File(photoList.get(currentPosition).path));
		
			shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
			// Lets the chosen app read the content URI without storage permission of its own.
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(shareIntent, "Share Image"));
			
			break;
			
		case R.id.rlDelete:
			
			final Dialog  dialog = new Dialog(this,R.style.LollipopDialogTheme);
			View view = getLayoutInflater().inflate(R.layout.delete_dialog, null);
			TextView title = (TextView) view.findViewById(R.id.textView1);
			TextView tvMsg  = (TextView) view.findViewById(R.id.tv_dialogText);
			title.setTypeface(GalleryUtils.typeface);
			tvMsg.setTypeface(GalleryUtils.typeface);
			dialog.setContentView(view);
			
			// This rlDelete lookup searches the dialog's own view, not the activity's toolbar
			// button with the same id.
			RippleView rvConfirm = (RippleView)view.findViewById(R.id.rlDelete);
			RippleView rvCancel = (RippleView)view.findViewById(R.id.rlCancel);
			
			rvConfirm.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
				
				@Override
				public void onComplete(RippleView rippleView) {
			
					// The path is taken when the user confirms, but the task reads currentPosition
					// again when it finishes.
					DeleteImageTask task = new DeleteImageTask(photoList.get(currentPosition).path);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					
					dialog.dismiss();
					
				
				}
			});

			rvCancel.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
				
				@Override
				public void onComplete(RippleView rippleView) {
					dialog.dismiss();
					// Restores immersive mode once the dialog closes.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						hideSystemUi();
					}
					MyApplication.getInstance().showInterstitial(getApplicationContext());
				
				}
			});
			
			
			dialog.show();
			break;
		
		}
		
	}
	
	
	@Override
	public void onPageScrollStateChanged(int state) {
		

	}

	private class ImagePagerAdapter extends PagerAdapter {

		
		/**
		 * Returning null means the pager keeps no adapter state across recreation.
		 */
		@Override
		public Parcelable saveState() {
			
			return null;
		}
		public ImagePagerAdapter(Context context) {
			
		}
		
		
		@Override
		public Object instantiateItem(View container, int position) {
			// Each page is a new PhotoView filled by Glide. The returned view itself is the key
			// that isViewFromObject compares.
			String path = photoList.get(position).path;
			ImageView imageView = new PhotoView(ViewImageActivity.this);
			Glide.with(instance).load(path).centerCrop().into(imageView);
			((ViewPager) container).addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((ImageView) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public int getCount() {
			// Read from photoList on each call, unlike imageCount, which is fixed in onCreate.
			return photoList.size();
		}

	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		currentPath = getIntent().getStringExtra("currentPath");
		setContentView(R.layout.activity_pager);
		
		instance = this;
		random = new Random();
		adView = (AdView) findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The stored value is multiplied by 500 ms, so the default of 2 gives a 1000 ms interval.
		slideshowInterval = pref.getInt("interval", 2)*500;
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth =  metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		
		((RippleView)findViewById(R.id.rlBack)).setOnRippleCompleteListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnPrevious).setOnClickListener(this);
		((RippleView)findViewById(R.id.rlExport)).setOnRippleCompleteListener(this);
		((RippleView)findViewById(R.id.rlDelete)).setOnRippleCompleteListener(this);
		playButton = (ImageButton) findViewById(R.id.btn_slideshow);
		playButton.setOnClickListener(this);
		pauseButton = (ImageButton)findViewById(R.id.btn_pause);
		pauseButton.setOnClickListener(this);
		
		// Shuffle jumps call random.nextInt(imageCount), which throws for a count of zero.
		imageCount = photoList.size();
		
		viewPager = (TrickyViewPager) findViewById(R.id.viewPager);
		viewPager.setOnPageChangeListener(this);
		viewPager.setPageTransformer(true, pageTransformer);
		pagerAdapter = new ImagePagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		
		// Restores the pager lock flag when the saved state carries one.
		if (savedInstanceState != null) {
			boolean isLocked = savedInstanceState.getBoolean("isLocked", false);
			viewPager.setLocked(isLocked);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			hideSystemUi();
		}
		currentPosition = getIntent().getIntExtra("position", 0);
		viewPager.setCurrentItem(currentPosition);
		
		nameText = (TextView) findViewById(R.id.tv_imagename);
		
		topBar = (RelativeLayout)findViewById(R.id.rlTop);
		bottomBar = (RelativeLayout) findViewById(R.id.rlBottom);
		
		// Applies the same 15-character truncation as onPageScrolled, for the first page shown.
		String nametext = "";
		try{
			File file = new File(photoList.get(currentPosition).path);
			String name = file.getName();
			if(name.length() >15 )
			{
				name= name.substring(0, 15)+"..";
			}
			
			nametext = name;
		}catch(Exception e){
			nametext = "";
		}
		
		nameText.setText(nametext);
		
		// Starts the slideshow as if play had been pressed. It must come after topBar is found,
		// because that branch checks its visibility.
		if(getIntent().getBooleanExtra("play", false))
			onClick(playButton);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer thread so that it no longer posts page changes to a destroyed activity.
		slideshowTimer.cancel();
		if(adView != null)
			adView.destroy();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onPause() {
		// Forwards the pause and resume lifecycle calls to the ad view.
		if(adView != null)
			adView.pause();
	    super.onPause();
	  }

	  
	  @Override
	  public void onResume() {
	    if(adView != null)
			adView.resume();
	    super.onResume();
	  }

	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		
		case R.id.btnNext:
			if(!shuffle){
				// With imageCount 5, next from index 4 wraps to 0, and previous from 0 wraps to 4.
				if(currentPosition < imageCount-1)
					currentPosition++;
				else
					currentPosition = 0;
			}else
				currentPosition = random.nextInt(imageCount);
				// Runs after both the sequential and the shuffle branch, whatever the indentation
				// suggests.
				viewPager.setCurrentItem(currentPosition, true);
			break;
			
		case R.id.btnPrevious:
			
			if(!shuffle){
				if(currentPosition > 0)
					currentPosition--;
				else
					currentPosition = imageCount-1;
			}else
				currentPosition = random.nextInt(imageCount);
				viewPager.setCurrentItem(currentPosition);
			break;
			
		case R.id.btn_slideshow:
			
			// Hides the bars before the slideshow begins.
			if(topBar.getVisibility() == View.VISIBLE)
				toggleControls();
			
			viewPager.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			
			slideshowTimer = new Timer();
			slideshowTask = new TimerTask() {
				
				@Override
				public void run() {
					
					// TimerTask runs on the timer's thread, and pager changes must happen on the
					// UI thread.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							// The slideshow stops once currentPosition reaches imageCount. In
							// sequential mode each tick posts the current index and then
							// increments it, so the last page is shown and the next tick ends the
							// show, pointing currentPosition back at the shown page. Shuffle mode
							// never reaches this bound, so it runs until paused.
							if(currentPosition >= imageCount)
							{
								currentPosition = viewPager.getCurrentItem();
								slideshowTask.cancel();
								slideshowTimer.cancel();
								if(topBar.getVisibility() != View.VISIBLE)
									toggleControls();
								playButton.setVisibility(View.VISIBLE);
								pauseButton.setVisibility(View.GONE);
								return;
							}
							
							// With imageCount 5, starting at 3, the ticks show 3 and then 4, and
							// the third tick ends the show.
							if(!shuffle)
								viewPager.setCurrentItem(currentPosition++, true);
							else
							{
								currentPosition = random.nextInt(imageCount);
								viewPager.setCurrentItem(currentPosition, true);
							}
						}
					});
				}
			};
			
			// The first step comes one interval after the press, and later steps come every
			// interval.
			slideshowTimer.scheduleAtFixedRate(slideshowTask, slideshowInterval, slideshowInterval);
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
			break;
			
		case R.id.btn_pause:
			
			// Cancels both the task and its timer so that the timer thread ends, and points
			// currentPosition back at the shown page. This assumes the slideshow was started first,
			// because slideshowTask is null until then.
			slideshowTask.cancel();
			slideshowTimer.cancel();
			currentPosition = viewPager.getCurrentItem();
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
			break;
			
		default:
			
			break;
		}
		
	}
	
	/**
	 * Set in onCreate, and the lifecycle methods check it for null before use.
	 */
	private AdView adView;
	
}
