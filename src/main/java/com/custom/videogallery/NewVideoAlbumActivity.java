/*
 * Lists the device's video folders, one per MediaStore bucket, and opens the video picker for the
 * one tapped. onCreate starts an AsyncTask that fills albumPaths in loadAlbums off the UI thread.
 * showAlbums then either shows "No Videos" in statusView or builds an AlbumAdapter on the list and
 * hides the status. A tap passes the folder's last path component as "albumName", which the picker
 * matches against the bucket display name, and forwards currentPath unchanged. The static instance
 * field lets NewVidePhotoActivity finish this screen.
 */
package com.custom.videogallery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;

import dd.video.photomaker.R;

import java.io.File;
import java.util.ArrayList;

public class NewVideoAlbumActivity extends Activity implements AdapterView.OnItemClickListener {

	private GridView gridView=null;
	private ArrayList<String> albumPaths;
	AlbumAdapter adapter;
	TextView statusView;
	int selectedIndex;
	String currentPath;
	/**
	 * Set in onCreate so the video picker can finish this screen when a video is chosen; cleared
	 * when this screen is destroyed.
	 */
	public static NewVideoAlbumActivity instance;
	
	/**
	 * Adds the parent directory of one DATA path per bucket group to albumPaths, so the list must
	 * exist before this runs.
	 */
	private void loadAlbums(){
		String[] projection = {
				MediaStore.Video.VideoColumns.BUCKET_ID,
				MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
				MediaStore.Video.VideoColumns.DATE_TAKEN,
				MediaStore.Video.VideoColumns.DATA};
		// GROUP BY 1,2 names the first two projected columns, bucket id and display name. Ordering
		// by MAX(datetaken) puts the folder with the newest video first.
		Uri uri=MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		// the selection closes the WHERE clause to group the rows by bucket
		Cursor c = getContentResolver().query(uri, projection,
				"1) GROUP BY 1,(2",
				null, "MAX(datetaken) DESC");
		// A null cursor throws here, and loadInBackground catches it and shows the error toast. An
		// empty cursor skips the loop.
		if (c.moveToFirst()) {
			int bucketColumnIndex = c.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME);
			int idx = c.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
			do {
				String folderName = c.getString(bucketColumnIndex);
				String path=c.getString(idx);
				// Rows without a bucket display name are skipped, since the picker looks videos up
				// by that name.
				if(folderName!=null && folderName.length()>0){
					String newPath=new File(path).getParent();
					albumPaths.add(newPath);
				}
			} while (c.moveToNext());
		}
		c.close();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		currentPath=getIntent().getStringExtra("currentPath");
		setContentView(R.layout.activity_new_video_album);
		instance=this;
		TextView tvTitle = ((TextView)findViewById(R.id.textView1));
		tvTitle.setText("Video Albums");
		tvTitle.setTypeface(GalleryUtils.typeface);
			
		((TextView)findViewById(R.id.textView2)).setTypeface(GalleryUtils.typeface);
		statusView = (TextView)findViewById(R.id.textView2);
		gridView=(GridView) findViewById(R.id.gridView1);
		gridView.setOnItemClickListener(this);
		// Created before the task starts because loadAlbums appends to it from the worker thread.
		albumPaths=new ArrayList<String>();
		new AsyncTask<Void, Void, Void>() {
			protected Void loadInBackground(Void... params) {
				try {
					loadAlbums();
				} catch (Exception e) {
					// Toasts need the UI thread, so the error is posted there from the worker.
					NewVideoAlbumActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), "Error getting video albums,try again later", Toast.LENGTH_LONG).show();	
						}
					});
				}
				return null;
			}

			protected void showAlbums(Void v) {
				if(albumPaths.size()<1){
					statusView.setText("No Videos");
				}else{
					adapter=new AlbumAdapter(NewVideoAlbumActivity.this, albumPaths);
					gridView.setAdapter(adapter);
					statusView.setVisibility(View.GONE);
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				return loadInBackground(params);
			}
			@Override
			protected void onPostExecute(Void result) {
				showAlbums(result);
			}
			protected void onPreExecute() {
				statusView.setVisibility(View.VISIBLE);
				statusView.setText("Loading gallery...");
				super.onPreExecute();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		RippleView bBack=(RippleView) findViewById(R.id.rlBack);
		bBack.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener(){
			@Override
			public void onComplete(RippleView rippleView) {
				onBackPressed();
			}
		});
	}
	@Override
	protected void onDestroy() {
		// Cleared only if no newer instance has replaced it, so a later album screen stays
		// reachable.
		if(instance==this)
			instance=null;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedIndex=position;
		Intent i=new Intent(getApplicationContext(), NewVidePhotoActivity.class);
		i.putExtra("albumName", (new File(albumPaths.get(selectedIndex))).getName());
		i.putExtra("currentPath", currentPath);
		startActivity(i);
	}
	@Override
	protected void onResume() {
		// Redrawing makes AlbumAdapter query counts and thumbnails again, so changes made while
		// away show on return.
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
		super.onResume();
	}
}
