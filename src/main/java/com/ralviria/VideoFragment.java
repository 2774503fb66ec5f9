/*
 * Plays the video chosen in CaptureActivity and lets the user save still frames from it.
 * onCreateView resolves the snapshot folder, binds the views, starts a thumbnail task and wires
 * the player. The player's prepared callback sets duration as the seek bar maximum, so bar
 * progress is a position in milliseconds. The thumbnail covers the player until the first play
 * tap; playing, showThumbnail and progressRunnable, which polls the position every 500 ms, track
 * play state across the tap, completion, seek and snap handlers. The snap button grabs a frame
 * through a MediaMetadataRetriever opened in onCreateView and released in onDestroyView, writes it
 * as a JPEG and shows a rounded preview.
 */
package com.ralviria;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bitmap.BitmapDecoder;
import com.custom.videogallery.GalleryUtils;

import dd.video.photomaker.CaptureActivity;
import dd.video.photomaker.MyApplication;
import dd.video.photomaker.R;
import dd.video.photomaker.ViewAlbumActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoFragment extends Fragment implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	/**
	 * True while playback is running; flipped by playClickListener and cleared on completion or
	 * when a snap pauses playback.
	 */
	boolean playing = false;
	int duration = 0;
	Handler handler = new Handler();
	/**
	 * Read when the fragment object is built, so CaptureActivity.instance must already hold the
	 * path by then.
	 */
	String videoPath = CaptureActivity.instance.videoPath;
	VideoView videoView;
	ImageView thumbnailView;
	RelativeLayout videoContainer;
	ImageButton playButton;
	SeekBar seekBar;
	TextView videoNameView, startTimeView, endTimeView;
	ImageView snapView;
	File folder;
	MediaMetadataRetriever retriever;

	/**
	 * While playing, moves the seek bar and start label to the current position and reposts itself
	 * after 500 ms. It stops polling when the position equals duration exactly, which resets the
	 * bar to 0. It also stops when playback has stopped, jumping the bar to duration.
	 */
	Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (videoView.isPlaying()) {
				int position = videoView.getCurrentPosition();
				seekBar.setProgress(position);
				try {
					startTimeView.setText(VideoSnapFragment.formatTime(position, true));
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				if (position != duration) {
					handler.postDelayed(this, 500);
					return;
				} else {
					seekBar.setProgress(0);
					startTimeView.setText("00:00");
				}
			} else {
				seekBar.setProgress(duration);
				try {
					startTimeView.setText(VideoSnapFragment.formatTime(duration, true));
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}
			// Reached only when not rescheduling; drops any copy still queued.
			handler.removeCallbacks(this);
		}
	};

	private void initViews(View v) {
		videoView = (VideoView) v.findViewById(R.id.vvScreen);
		thumbnailView = (ImageView) v.findViewById(R.id.ivScreen);
		snapView = (ImageView) v.findViewById(R.id.ivSnaped);
		snapView.setOnClickListener(this);

		seekBar = (SeekBar) v.findViewById(R.id.sbVideo);
		seekBar.setOnSeekBarChangeListener(this);

		startTimeView = (TextView) v.findViewById(R.id.tvStartVideo);
		endTimeView = (TextView) v.findViewById(R.id.tvEndVideo);

		startTimeView.setTypeface(GalleryUtils.typeface);
		endTimeView.setTypeface(GalleryUtils.typeface);

		videoContainer = (RelativeLayout) v.findViewById(R.id.flVideoView);
		videoContainer.setOnClickListener(playClickListener);

		playButton = (ImageButton) v.findViewById(R.id.btnPlayVideo);
		playButton.setOnClickListener(playClickListener);

		videoNameView = (TextView) v.findViewById(R.id.tvVideoNAme);
		File file = new File(videoPath);
		// Long names are cut to 15 characters plus two dots and the extension, so
		// "holiday_recording_clip.mp4" shows as "holiday_recordi...mp4" while videoName keeps
		// "holiday_recording_clip". videoName stays null when the file is missing.
		if (file.exists()) {
			videoName = file.getName();
			// A name without a dot has no extension.
			int dot = videoName.lastIndexOf(".");
			if (dot < 0)
				dot = videoName.length();
			String ext = videoName.substring(dot,
					videoName.length());
			String newName = videoName;
			if (newName.length() > 15) {
				newName = newName.substring(0, 15) + ".." + ext;
			}
			videoName = videoName.substring(0, dot);
			videoNameView.setText(newName);
		} else {
			videoNameView.setText("");
		}

	}

	/**
	 * Goes through getActivity(), so it works only while the fragment is attached to an activity.
	 */
	private Context appContext() {
		return getActivity().getApplicationContext();
	}

	boolean showThumbnail = true;
	String videoName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.tab_time, container, false);

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// The saved "folderPath" preference wins; otherwise snaps go to a folder named after the
		// app at the root of external storage.
		String folderPath = sp.getString("folderPath", Environment.getExternalStorageDirectory()
						+ "/" + getString(R.string.app_name));

		folder = new File(folderPath);
		if (!folder.exists()) {
			// If the preferred folder can't be created, falls back to the default folder; the
			// result of that second mkdirs is not checked.
			if (!folder.mkdirs()) {
				folder = new File(Environment.getExternalStorageDirectory()
						+ "/" + getString(R.string.app_name));
				if (!folder.exists()) {
					folder.mkdirs();
				}
			}
		}

		initViews(v);

		showThumbnail = true;
		// The thumbnail is made on the thread pool, so the first frame isn't decoded on the UI
		// thread.
		new ThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		videoView.setVideoPath(videoPath);
		seekBar.setProgress(0);
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(appContext(),
						"Video Player Not Supproting", Toast.LENGTH_SHORT)
						.show();
				// Returning true marks the error handled, so VideoView shows no error dialog of
				// its own.
				return true;
			}
		});

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// getDuration is in milliseconds. Making it the bar maximum lets seekTo take bar
				// progress directly, so progress 30000 seeks to 30 s.
				duration = videoView.getDuration();
				seekBar.setMax(duration);
				startTimeView.setText("00:00");
				try {
					endTimeView.setText(VideoSnapFragment.formatTime(duration, true));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		});
		retriever = new MediaMetadataRetriever();
		// Kept open for the view's life so the snap task can pull frames from it; onDestroyView
		// releases it.
		retriever.setDataSource(videoPath);

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// Restores the state from before the first play: thumbnail shown, bar at
						// 0, polling stopped, and showThumbnail set so the next tap swaps the
						// player back in.
						playButton.setVisibility(View.VISIBLE);
						seekBar.setProgress(0);
						startTimeView.setText("00:00");
						handler.removeCallbacks(progressRunnable);
						playing = false;
						thumbnailView.setVisibility(View.VISIBLE);
						videoView.setVisibility(View.GONE);
						showThumbnail = true;
					}
				});

		v.findViewById(R.id.btnSnap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// VideoView positions are milliseconds and getFrameAtTime wants microseconds as a
				// long: at 5000 ms this asks for 4,800,000 us, 200 ms earlier, and never before 0.
				// Taken before pausing, so it is the position at tap time.
				final long snapTime = Math.max(0, videoView.getCurrentPosition() - 200) * 1000L;
				// Pausing first stops the progress polling and leaves the play button ready to
				// resume.
				if (videoView.isPlaying()) {
					videoView.pause();
					handler.removeCallbacks(progressRunnable);
					playButton.setVisibility(View.VISIBLE);
					videoView.pause();
					playing = false;
				}
				// Named by the current time in milliseconds, so successive snaps get separate
				// files.
				final String path = folder.getAbsolutePath() + "/Snap"
						+ System.currentTimeMillis() + ".jpg";
				final File file = new File(path);
				// The folder is recreated if it was removed after onCreateView.
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}

				new AsyncTask<Void, Void, Void>() {
					ProgressDialog progressDialog;

					@Override
					protected void onPreExecute() {
						progressDialog = new ProgressDialog(getActivity());
						progressDialog.setTitle("Please wait");
						progressDialog.setMessage("Capturing Photo...");
						progressDialog.show();
					}

					@Override
					protected Void doInBackground(Void... params) {
						// getFrameAtTime with only a time returns the sync frame nearest to it, so
						// the saved frame can differ slightly from the one on screen.
						Bitmap bmFrame = retriever.getFrameAtTime(snapTime);
						if (bmFrame == null) {
							// A toast needs the UI thread's looper.
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(appContext(),
											"bmFrame == null!", Toast.LENGTH_LONG)
											.show();
								}
							});
						} else {
							FileOutputStream fos;
							try {
								// Writes the JPEG at quality 100. Failures are only printed, and
								// onPostExecute still runs with the same path.
								fos = new FileOutputStream(file);
								bmFrame.compress(
										Bitmap.CompressFormat.JPEG, 100, fos);
								fos.close();
								fos.flush();
							} catch (FileNotFoundException e1) {
								e1.printStackTrace();
							} catch (IOException e1) {
								e1.printStackTrace();
							}

						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Any exception while opening the image, building the preview or showing
						// the interstitial ends in a single "Error" toast; the dialog is dismissed
						// first.
						try {
							progressDialog.dismiss();
							GalleryUtils.openFile(appContext(),
									new File(path), "image/*");
							
							// The preview is decoded through BitmapDecoder with 120 by 120 as its
							// target, then drawn with 5 px rounded corners.
							RoundedBitmapDrawable roundedDrawable=
									RoundedBitmapDrawableFactory.create(getResources(),
									BitmapDecoder.decodeSampledBitmap(new File(path), 120, 120));
							
							roundedDrawable.setCornerRadius(5.0F);
							snapView.setImageDrawable(roundedDrawable);
							snapView.startAnimation(AnimationUtils.loadAnimation
									(appContext(),
									R.anim.save_zoom));
							MyApplication.getInstance().showInterstitial(appContext());
							
						} catch (Exception e) {
							Toast.makeText(appContext(),
									"Error", Toast.LENGTH_LONG)
									.show();
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}
		});

		return v;
	}

	/**
	 * Toggles playback, and the first tap after load or completion hides the thumbnail and shows
	 * the player. Starting seeks to the bar's progress, so play resumes wherever the bar was left
	 * or dragged, and polling starts 500 ms later.
	 */
	View.OnClickListener playClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (showThumbnail) {
				thumbnailView.setVisibility(View.GONE);
				videoView.setVisibility(View.VISIBLE);
				showThumbnail = false;
			}
			if (!playing) {
				videoView.seekTo(seekBar.getProgress());
				videoView.start();
				handler.postDelayed(progressRunnable, 500);
				playButton.setVisibility(View.GONE);
			} else {
				videoView.pause();
				handler.removeCallbacks(progressRunnable);
				playButton.setVisibility(View.VISIBLE);
			}
			playing = !playing;
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			// Frees the retriever opened in onCreateView; a recreated view builds a new one there.
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// When the pager changes this page's visibility while playing, the play toggle runs once
		// and pauses playback.
		if (playing) {
			playClickListener.onClick(playButton);
		}
	}

	/**
	 * Builds a mini-kind thumbnail from videoPath, ignoring the task parameters. A null result,
	 * when no thumbnail can be made, leaves the image view empty.
	 */
	public class ThumbnailTask extends
			AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			return ThumbnailUtils.createVideoThumbnail(videoPath,
					MediaStore.Images.Thumbnails.MINI_KIND);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			thumbnailView.setImageBitmap(result);
		}
	}

	/**
	 * Dragging does not seek live; the player moves only when the touch ends.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeks to where the bar was released and updates the start label. start is called again
		// when playing, so playback continues from the new point.
		int progress = seekBar.getProgress();
		videoView.seekTo(progress);
		try {
			startTimeView.setText(VideoSnapFragment.formatTime(progress, true));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		if (playing)
			videoView.start();
	}

	/**
	 * Only the snap preview is handled; a tap on it opens ViewAlbumActivity.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {

		case R.id.ivSnaped:
			Intent i = new Intent(appContext(), ViewAlbumActivity.class);
			startActivity(i);
			break;
		}
	}

}
