/*
 * Shows a grid of the videos in one MediaStore bucket, named by the "albumName" extra, and hands
 * the chosen video to CaptureActivity. onCreate starts an AsyncTask whose doInBackground and
 * onPostExecute just forward to loadInBackground and showVideos. The query therefore runs on the
 * thread pool, and the adapter is set on the UI thread. videoPaths backs both the adapter and
 * onItemClick, so grid positions index it directly. The keep-screen-on flag is added in onCreate
 * and cleared in onDestroy.
 */
package com.custom.videogallery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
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

import dd.video.photomaker.CaptureActivity;
import dd.video.photomaker.R;

import java.util.ArrayList;

public class NewVidePhotoActivity extends Activity implements AdapterView.OnItemClickListener{

	private GridView gridView=null;
	String currentPath;
	
	/**
	 * Collects column 1 of every row whose bucket display name equals albumName, newest DATE_TAKEN
	 * first. Any exception, including one from a null cursor, is printed, and the list gathered so
	 * far is returned, possibly empty.
	 */
	private ArrayList<String> loadVideoPaths(String albumName) {
		ArrayList<String> paths = new ArrayList<String>();
		try {
			String where = MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + " = ?";
			Cursor c = getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
					null, 
					where, new String[] { albumName }, 
					MediaStore.Video.Media.DATE_TAKEN + " DESC"
					);
			// The count check keeps the do-while from reading a row of an empty cursor.
			if(c.getCount()>0){
				c.moveToFirst();
				do{
					paths.add(c.getString(1));
				}while(c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paths;
	}
	
	ArrayList<String> videoPaths;
	PhotoAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		currentPath=getIntent().getStringExtra("currentPath");
		setContentView(R.layout.activity_new_video_images);
		gridView=(GridView) findViewById(R.id.gridview);
		gridView.setOnItemClickListener(this);
		((TextView)findViewById(R.id.textView1)).setTypeface(GalleryUtils.typeface);
		final String albumName=getIntent().getStringExtra("albumName");
		
		new AsyncTask<Void, Void,  ArrayList<String>>() {
			protected  ArrayList<String> loadInBackground(Void... params) {
				return loadVideoPaths(albumName);
			}
			protected void showVideos( ArrayList<String> videos) {
				videoPaths=videos;
				// With no videos the grid gets no adapter, so it stays empty and onItemClick
				// cannot fire.
				if(videoPaths.size()>0){
					adapter=new PhotoAdapter(NewVidePhotoActivity.this, videoPaths);
					adapter.setSelectedPosition(0);
					gridView.setAdapter(adapter);
				}else{
					Toast.makeText(getApplicationContext(), "you have no videos in your phone gallery.", Toast.LENGTH_LONG).show();
				}
			}
			@Override
			protected  ArrayList<String> doInBackground(Void... params) {
				return loadInBackground(params);
			}
			@Override
			protected void onPostExecute( ArrayList<String> result) {
				showVideos(result);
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
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position maps straight into videoPaths because the adapter was built on this same list.
		String videoPath=videoPaths.get(position);
		Intent i=new Intent(getApplicationContext(), CaptureActivity.class);
		i.putExtra("videoPath", videoPath);
		startActivity(i);
		// Also closes the album list so Back from CaptureActivity skips both pickers, when this
		// process still holds it; a restored process may not have created it yet.
		if(NewVideoAlbumActivity.instance!=null)
			NewVideoAlbumActivity.instance.finish();
		finish();
	}
}
