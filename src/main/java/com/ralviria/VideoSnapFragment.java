/*
 * Lets the user pick a slice of a video with a two-handled seek bar, preview that slice, and save
 * frames from it as JPEG images at a chosen interval. onCreateView resolves the output folder,
 * binds the views, registers the prepare and error listeners, and opens both the VideoView and a
 * MediaMetadataRetriever on the same path. Playback goes through togglePlayback, which starts at
 * the slice's left bound, while PlaybackHandler polls the position and pauses once the right bound
 * is reached. The snap button runs a background task that pulls frames from the shared retriever,
 * writes them to the folder, reports progress and shows the last saved image as a rounded preview
 * that opens the album when tapped.
 */
package com.ralviria;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.andexert.library.RippleView;

import com.bitmap.BitmapDecoder;

import com.custom.videogallery.GalleryUtils;

import custom.seekbar.VideoSliceSeekBar;

import dd.video.photomaker.CaptureActivity;
import dd.video.photomaker.MyApplication;
import dd.video.photomaker.R;
import dd.video.photomaker.ViewAlbumActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Acts as its own click listener only for the snapped-image preview, which onClick routes to the
 * album screen.
 */
public class VideoSnapFragment extends Fragment implements OnClickListener {

    VideoSliceSeekBar seekBar;
    ImageButton playButton;
    VideoView videoView;
    ImageView screenImage;
    RelativeLayout videoContainer;
    TextView startTimeView;
    TextView endTimeView;
    /**
     * Set true when togglePlayback starts the video, and false when it pauses, whether from a tap
     * or from PlaybackHandler stopping at the right bound; setUserVisibleHint reads it to decide
     * whether to pause.
     */
    boolean playing = false;
    MediaMetadataRetriever metadataRetriever;
    int counter = 0;
    /**
     * Bound to the thread that builds the fragment, so the capture task can post toasts back from
     * its background thread.
     */
    Handler handler = new Handler();
    String videoName;
    TextView videoNameView;

    /**
     * Read once when the fragment is constructed, so CaptureActivity.instance must already hold
     * the path; the thumbnail task, the VideoView and the retriever all use this same value.
     */
    String videoPath = CaptureActivity.instance.videoPath;
    /**
     * Output directory for snapped frames, resolved in onCreateView before any capture can run.
     */
    File saveFolder;
    ImageView snapImage;

    private PlaybackHandler progressHandler = new PlaybackHandler();

    /**
     * Shared by the video container and the play button, so a tap on either one toggles playback.
     */
    private OnClickListener playClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            togglePlayback();
        }
    };

    /**
     * Splits milliseconds into whole minutes and leftover whole seconds, dropping any remainder:
     * 125400 ms gives 2 minutes and 5 seconds, printed as 02:05 with padMinutes or 2:05 without.
     * Seconds are always padded to two digits, and minutes of 10 or more never are.
     */
    public static String formatTime(int milliseconds, boolean padMinutes) {
        int minutes = milliseconds / 60000;
        int seconds = (milliseconds - minutes * 60 * 1000) / 1000;
        StringBuilder stringBuilder = new StringBuilder();
        if (padMinutes && minutes < 10) {
            stringBuilder.append("0");
        }
        stringBuilder.append(minutes).append(":");
        if (seconds < 10) {
            stringBuilder.append("0");
        }
        stringBuilder.append(seconds);
        return stringBuilder.toString();
    }

    /**
     * Configures the seek bar only once the player knows the duration. The slice starts as the
     * whole video, and the minimum gap between the handles is a twentieth of it, so a 60000 ms
     * video cannot be cut below 3000 ms.
     */
    private void setupPlayerListener() {
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                seekBar.setMaxValue(mediaPlayer.getDuration());
                seekBar.setLeftProgress(0);
                seekBar.setRightProgress(mediaPlayer.getDuration());
                seekBar.setProgressMinDiff(mediaPlayer.getDuration() / 20);
                // Attaches a fresh listener to the play button that toggles playback in the same
                // way as the shared playClickListener.
                playButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        togglePlayback();
                    }
                });
            }
        });
    }

    /**
     * Pauses when the VideoView reports that it is playing, and otherwise plays from the slice's
     * left bound. The slice handles are locked while playing, so the bounds cannot shift under the
     * running position.
     */
    private void togglePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            playing = false;
            // Shows the thumbnail image again over the paused video.
            screenImage.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            seekBar.setSliceBlocked(false);
            seekBar.stopPlayProgress();

        } else {
            // Always restarts from the left bound instead of resuming, so each play covers the
            // slice from its start.
            videoView.seekTo(seekBar.getLeftProgress());
            videoView.start();
            playing = true;
            playButton.setVisibility(View.GONE);
            screenImage.setVisibility(View.GONE);
            seekBar.setSliceBlocked(true);
            seekBar.updatePlayProgress(seekBar.getLeftProgress());
            // Starts the polling loop that advances the play marker and stops playback at the
            // right bound.
            progressHandler.scheduleUpdate();
        }
    }


    /**
     * Works only while the fragment is attached, because it goes through getActivity(); the toasts
     * and the file scan use it.
     */
    private Context getAppContext() {
        return getActivity().getApplicationContext();
    }


    /**
     * Looks up each view in the inflated layout, wires the seek bar to update the two time labels,
     * fills the video name label, and sets up the dialog that edits the capture interval.
     */
    private void bindViews(View view) {
        videoView = (VideoView) view.findViewById(R.id.vvScreen);
        screenImage = (ImageView) view.findViewById(R.id.ivScreen);
        snapImage = (ImageView) view.findViewById(R.id.ivSnaped);


        snapImage.setOnClickListener(this);

        startTimeView = (TextView) view.findViewById(R.id.tvStartVideo);
        endTimeView = (TextView) view.findViewById(R.id.tvEndVideo);
        startTimeView.setTypeface(GalleryUtils.typeface);
        endTimeView.setTypeface(GalleryUtils.typeface);
        seekBar = (VideoSliceSeekBar) view.findViewById(R.id.seek_bar);
        seekBar.setSeekBarChangeListener(new VideoSliceSeekBar.SeekBarChangeListener() {
            @Override
            public void onSliceStart() {

            }

            @Override
            public void onSliceChanged(int startProgress, int endProgress) {
                // Both labels use padded minutes, so a slice from 0 to 65000 ms shows 00:00 and
                // 01:05.
                startTimeView.setText(formatTime(startProgress,
                        true));
                endTimeView.setText(formatTime(endProgress, true));
            }

            @Override
            public void onSliceStop() {

            }
        });

        videoContainer = (RelativeLayout) view.findViewById(R.id.flVideoView);
        videoContainer.setOnClickListener(playClickListener);
        playButton = (ImageButton) view.findViewById(R.id.btnPlayVideo);
        playButton.setOnClickListener(playClickListener);
        videoNameView = (TextView) view.findViewById(R.id.tvVideoNAme);

        // A missing file leaves the name label empty and videoName null.
        File videoFile = new File(videoPath);
        if (videoFile.exists()) {
            videoName = videoFile.getName();

            // A file name without a dot has no extension.
            int dot = videoName.lastIndexOf(".");
            if (dot < 0)
                dot = videoName.length();
            // The extension keeps its dot, so my_long_video_clip.mp4 keeps .mp4 and is shortened
            // to its first 15 characters, then .., then .mp4, which gives my_long_video_c...mp4.
            String extension = videoName.substring(dot, videoName.length());
            String name = videoName;
            if (name.length() > 15) {
                name = name.substring(0, 15) + ".." + extension;
            }
            // videoName keeps only the part before the extension, while the label shows the full
            // name, shortened if it is long.
            videoName = videoName.substring(0, dot);

            videoNameView.setText(name);
        } else
            videoNameView.setText("");


        // Tapping the custom-time row opens a dialog whose Done button checks the typed number and
        // stores it as the capture interval.
        final View layout = view.findViewById(R.id.llCustomTIme);
        final TextView intervalView = (TextView) view.findViewById(R.id.tvCustom);
        layout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog is built on CaptureActivity.instance rather than on this fragment's
                // activity, so that instance must still be set when the row is tapped.
                final Dialog dialog = new Dialog(CaptureActivity.instance, R.style.LollipopDialogTheme);
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.slide_timer_dialog, null);
                dialog.setContentView(dialogView);
                TextView tv = (TextView) dialogView.findViewById(R.id.textView1);
                tv.setTypeface(GalleryUtils.typeface);
                final EditText editText = (EditText) dialogView.findViewById(R.id.editText1);
                RippleView rlCancel = (RippleView) dialogView.findViewById(R.id.rlCancel);
                RippleView rlDone = (RippleView) dialogView.findViewById(R.id.rlDone);

                rlCancel.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

                    @Override
                    public void onComplete(RippleView rippleView) {
                        dialog.dismiss();
                    }
                });

                rlDone.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

                    @Override
                    public void onComplete(RippleView rippleView) {
                        // Empty input gets its own message and leaves the dialog open.
                        if (editText.getText().toString().length() > 0) {
                            // Only values strictly between 0.1 and 10.1 are accepted, so 0.1
                            // itself is rejected while 10.05 passes; text that does not parse as a
                            // float, such as a lone ".", counts as out of range.
                            float value;
                            try {
                                value = Float.parseFloat(editText.getText().toString());
                            } catch (NumberFormatException e) {
                                value = 0f;
                            }
                            if (value > 0.1f && value < 10.1) {
                                // The label shows the text as typed, while the parsed float
                                // becomes the interval that the next capture uses.
                                intervalView.setText(editText.getText().toString());
                                captureIntervalSec = value;
                                dialog.dismiss();
                            } else {
                                Toast.makeText(getAppContext(), "Please Enter Value Between 0.1 - 10.0", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getAppContext(), "Please Enter Value First", Toast.LENGTH_LONG).show();
                        }

                    }
                });


                dialog.show();
            }
        });
    }

    /**
     * Seconds between captured frames. It stays 2.0 until the dialog accepts another value, and
     * each capture reads it while its loop runs.
     */
    float captureIntervalSec = 2.0f;

    /**
     * Order matters here: the save folder is resolved first, and the views must be bound before
     * the prepare and error listeners touch videoView and the seek bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.tab_interval, container, false);

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The folderPath preference wins. If that folder is missing and cannot be created, the
        // default folder, named after the app under external storage, is used instead.
        saveFolder = new File(mPrefs.getString("folderPath", Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name)));
        if (!saveFolder.exists()) {
            if (!saveFolder.mkdirs()) {
                saveFolder = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name));
                if (!saveFolder.exists())
                    saveFolder.mkdirs();
            }
        }
        bindViews(view);

        setupPlayerListener();

        // The thumbnail is made off the UI thread and fills screenImage until playback hides it.
        new ThumbnailLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        videoView.setVideoPath(videoPath);
        videoView.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so the VideoView shows only this
                // toast.
                Toast.makeText(getAppContext(), "Video Player Not Supported", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // Released with the view in onDestroyView.
        metadataRetriever = new MediaMetadataRetriever();
        // setDataSource runs synchronously on the UI thread, with the same path that the player
        // opens.
        metadataRetriever.setDataSource(videoPath);


        view.findViewById(R.id.btnSnap).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pauses a running preview first, so the slice handles are unlocked and the player
                // is not running while frames are captured.
                if (videoView.isPlaying()) {
                    togglePlayback();
                }

                String filePath = saveFolder.getAbsolutePath() + "/Snap" + System.currentTimeMillis() + ".jpg";
                File imageFile = new File(filePath);
                // Makes sure the save folder exists before the background task writes into it.
                if (!imageFile.getParentFile().exists())
                    imageFile.getParentFile().mkdirs();

                // Saves one frame per interval between the slice's left and right bounds
                new AsyncTask<Void, Integer, File>() {

                    int startMs;
                    int endMs;
                    ProgressDialog progressDialog;
                    String filePath;

                    @Override
                    protected void onPreExecute() {

                        progressDialog = new ProgressDialog(getActivity());

                        progressDialog.setTitle("Please wait..");
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage("starting...");
                        progressDialog.show();
                        // The bounds are read here on the UI thread, so moving the handles during
                        // the capture does not change the range.
                        startMs = seekBar.getLeftProgress();
                        endMs = seekBar.getRightProgress();
                    }

                    @Override
                    protected void onProgressUpdate(Integer... values) {
                        // values[0] is the zero-based index of the frame just handled, and
                        // values[1] is the computed total.
                        progressDialog.setMessage("Capturing " + values[0] + "/" + values[1] + " Pictures");
                        super.onProgressUpdate(values);
                    }

                    @Override
                    protected File doInBackground(Void... params) {


                        int counter = 0;

                        // Worked example: a slice from 0 to 10000 ms at 2.0 s gives a total of 5.
                        // The loop reads frames at 0, 2000, 4000, 6000 and 8000 ms and publishes
                        // 0/5 through 4/5; the end position itself is never captured.
                        int total = (int) ((endMs - startMs) / (1000f * captureIntervalSec));
                        // The step is truncated to whole milliseconds, so an interval of 0.25 s
                        // advances 250 ms on each pass.
                        for (int i = startMs; i < endMs; i = (int) (i + captureIntervalSec * 1000f), counter++) {
                            // MediaMetadataRetriever takes microseconds, so the millisecond
                            // position is multiplied by 1000 as a long, which keeps long videos in
                            // range.
                            Bitmap bmFrame = metadataRetriever.getFrameAtTime(i * 1000L); //unit in microsecond

                            // A null frame is reported, but it does not stop the loop, and the
                            // counter still advances.
                            if (bmFrame == null) {
                                // A toast needs the UI thread's looper.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getAppContext(), "bmFrame == null!", Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else {
                                try {
                                    // Each frame is named from the current time in milliseconds,
                                    // and filePath is kept so that the last saved frame can be
                                    // returned.
                                    filePath = saveFolder.getAbsolutePath() + "/Snap" + System.currentTimeMillis() + ".jpg";
                                    File imageFile = new File(filePath);
                                    FileOutputStream out = new FileOutputStream(imageFile);
                                    // Quality 100 asks for the least JPEG compression.
                                    bmFrame.compress(Bitmap.CompressFormat.JPEG, 100, out);

                                    out.close();
                                    out.flush();
                                    // Hands the saved file to GalleryUtils.scanFile with an image
                                    // MIME type.
                                    GalleryUtils.scanFile(getAppContext(), new File(filePath), "image/*");
                                } catch (IOException e) {
                                    // A frame that can't be written ends the capture, and
                                    // onPostExecute shows its error toast.
                                    return null;
                                }
                            }

                            publishProgress(counter, total);

                        }

                        // Returns the last frame written, or null when no frame was saved;
                        // onPostExecute then fails to decode it and shows its generic error toast.
                        return filePath == null ? null : new File(filePath);
                    }

                    @Override
                    protected void onPostExecute(File file) {

                        try {

                            // The progress dialog is dismissed before decoding, so it closes even
                            // when the preview fails.
                            progressDialog.dismiss();
                            // The saved frame is decoded at a requested 120 by 120 pixels before
                            // its corners are rounded for the small preview.
                            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), BitmapDecoder.decodeSampledBitmap(file, 120, 120));

                            drawable.setCornerRadius(5f);
                            snapImage.setImageDrawable(drawable);
                            snapImage.startAnimation(AnimationUtils.loadAnimation(getAppContext(), R.anim.save_zoom));
                            // Calls the application's showInterstitial only after the preview has
                            // been set without an exception.
                            MyApplication.getInstance().showInterstitial(getAppContext());
                        } catch (Exception e) {
                            Toast.makeText(getAppContext(), "Error", Toast.LENGTH_SHORT).show();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        });

        return view;
    }

    /**
     * Once this runs, the retriever opened in onCreateView must not be used again by a capture
     * task.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            metadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A running preview is paused by replaying a tap on the play button; because playing is set
     * only after a start, the toggle normally takes its pause branch here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (playing)
            playClickListener.onClick(playButton);
    }

    /**
     * Handler that moves the seek bar's play position every 50 ms
     * while the video plays inside the selected slice
     */
    private class PlaybackHandler extends Handler {
        /**
         * Guards against queueing a second update while one is pending, so repeated scheduleUpdate
         * calls keep a single 50 ms loop.
         */
        private boolean scheduled = false;

        @Override
        public void handleMessage(Message msg) {
            // Cleared first, so the delayed runnable can schedule the next message.
            scheduled = false;
            seekBar.updatePlayProgress(videoView.getCurrentPosition());
            // Keeps polling only while the player runs and the position is still before the right
            // bound.
            if (videoView.isPlaying() && videoView.getCurrentPosition() < seekBar.getRightProgress()) {
                postDelayed(updateTask, 50);
            } else {
                // Reaching the bound pauses the player and unlocks the slice; if playback stopped
                // for another reason, only the slice is unlocked.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playing = false;
                }
                seekBar.setSliceBlocked(false);
                seekBar.stopPlayProgress();
            }
        }

        private void scheduleUpdate() {
            if (!scheduled) {
                scheduled = true;
                sendEmptyMessage(0);
            }
        }

        /**
         * Runs after the 50 ms delay and goes back through scheduleUpdate, so the flag check also
         * covers the delayed step.
         */
        private Runnable updateTask = new Runnable() {
            @Override
            public void run() {
                scheduleUpdate();
            }
        };
    }

    /**
     * Builds the preview thumbnail for videoPath on a pool thread; its String parameters are not
     * used.
     */
    public class ThumbnailLoadTask extends
            AsyncTask<String, Integer, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            // MINI_KIND asks for the smaller of the platform's thumbnail sizes; a null result
            // leaves screenImage with no bitmap.
            return ThumbnailUtils.createVideoThumbnail(
                    videoPath,
                    MediaStore.Images.Thumbnails.MINI_KIND);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showThumbnail(bitmap);
        }

        protected void showThumbnail(Bitmap bitmap) {
            screenImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Only the snapped-image preview is registered with this listener, and a tap on it opens
     * ViewAlbumActivity.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.ivSnaped:
                Intent intent = new Intent(getAppContext(), ViewAlbumActivity.class);
                startActivity(intent);

        }
    }
}
