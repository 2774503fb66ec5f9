/*
 * Shows the .jpg pictures found in the app's own folder on external storage and in the directories
 * from AlbumDirectoryProvider as a grid, and lets the user open, share or delete them. onCreate
 * merges and dedupes the directory list, scans it on a background AsyncTask, and only in that
 * task's onPostExecute fills items and attaches the ImageAdapter and grid listeners. Edit mode,
 * entered through rlEdit and left by back, cancel or a finished delete, shows the checkboxes, the
 * edit header and the bottom bar. Selected items from the adapter go either to a share intent or,
 * through a confirmation dialog, to DeleteTask. DeleteTask deletes the files off the main thread,
 * then removes them from items and resets edit mode on the main thread.
 */
package dd.video.photomaker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.andexert.library.RippleView.OnRippleCompleteListener;
import com.custom.videogallery.GalleryUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import dd.video.photomaker.ImageAdapter.OnSelectionChangedListener;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ViewAlbumActivity extends Activity implements OnClickListener,
        OnItemClickListener, OnItemLongClickListener,
        OnRippleCompleteListener, OnSelectionChangedListener {
    private AdView adView;

    /**
     * The list of pictures shown in the grid, passed to the ImageAdapter constructor. It is only
     * changed on the main thread: by the scan's onPostExecute, removeItem and
     * DeleteTask.onPostExecute.
     */
    ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();
    ImageAdapter adapter;
    GridView gridView;
    /**
     * True from an accepted rlEdit tap until back, cancel or a finished delete. onBackPressed
     * reads it to decide whether back leaves edit mode or closes the activity.
     */
    boolean editMode;
    FrameLayout editHeaderLayout;
    LinearLayout bottomBarLayout;
    TextView selectedCountView, tvLoading;
    /**
     * Static reference set in onCreate; the share branch of onClick uses it as the Toast context.
     */
    public static ViewAlbumActivity instance;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onComplete(RippleView rippleView) {
        // Only rlEdit and rlBackEdit register this activity as a ripple listener; the other
        // buttons use onClick.
        switch (rippleView.getId()) {
            case R.id.rlBackEdit:
                onBackPressed();
                break;
            case R.id.rlEdit:
                // Edit mode needs at least one item to select, so it is refused while the list is
                // empty. This includes the time before the background scan's result reaches it.
                if (items.size() < 1) {
                    GalleryUtils.showMessage(
                            getApplicationContext(),
                            "Import some items first");
                    return;
                }
                // items only gains entries in the scan's onPostExecute, just before adapter is
                // created on the same thread. So once the size check above passes, adapter is not
                // null here.
                editMode = true;
                adapter.setCheckBoxVisibility(View.VISIBLE);
                editHeaderLayout.setVisibility(View.VISIBLE);
                bottomBarLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onSelectionChanged(int itemsSelected) {
        // Called by the adapter with the current selection count, so 3 selected pictures read "3
        // items selected".
        selectedCountView.setText(itemsSelected + " items selected");
    }

    /**
     * position must be a valid index into items. The adapter is notified before the empty-state
     * label is updated.
     */
    public void removeItem(int position) {
        items.remove(position);
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    private void updateEmptyState() {
        // tvLoading doubles as the empty-state label. It shows while the scan runs, hides once
        // pictures are listed, and shows again if the last picture is deleted.
        tvLoading.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // In edit mode the first back press only leaves edit mode and clears the selection. A
        // second press reaches super and closes the activity.
        if (editMode) {
            editMode = false;
            editHeaderLayout.setVisibility(View.GONE);
            bottomBarLayout.setVisibility(View.GONE);
            adapter.clearSelection();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Handles rlSelectAll, rlCancel, rlDelete and rlShare, which onCreate registers with plain
        // click listeners.
        switch (view.getId()) {
            case R.id.rlSelectAll:
                adapter.toggleSelectAll();
                break;
            case R.id.rlCancel:
                editMode = false;
                editHeaderLayout.setVisibility(View.GONE);
                bottomBarLayout.setVisibility(View.GONE);
                adapter.clearSelection();
                break;
            case R.id.rlDelete:
                // An empty selection only shows a toast; nothing is deleted and no dialog opens.
                ArrayList<PhotoItem> selectedItems = adapter.getSelectedItems();
                if (selectedItems.size() < 1) {
                    Toast.makeText(getApplicationContext(),
                            "select atleast one item", Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                confirmDelete(selectedItems);
                break;
            case R.id.rlShare:
                // This local items is the selection and shadows the field of the same name inside
                // this case.
                ArrayList<PhotoItem> items = adapter.getSelectedItems();
                if (items.size() < 1) {
                    Toast.makeText(instance, "Please select some pictures first", Toast.LENGTH_SHORT).show();
                    return;
                }
                // One picture goes through ACTION_SEND with a chooser. Two or more go as a URI
                // list through ACTION_SEND_MULTIPLE, which is started without a chooser.
                if (items.size() == 1) {
                    Intent shareImageIntent = new Intent(Intent.ACTION_SEND);
                    shareImageIntent.setType("image/*");
                    File file = new File(items.get(0).path);

                    // The authority is the package name plus a fixed suffix. It has to match the
                    // FileProvider authority declared for the app, or getUriForFile throws
                    // IllegalArgumentException.
                    Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName()+".my.package.name.provider", file);
                    // The read grant lets the receiving app open the content URI even though it
                    // has no access to the file path.
                    shareImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareImageIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    startActivity(Intent.createChooser(shareImageIntent, "Share Picture Via.."));
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // One content URI per selected picture, in selection order.
                    ArrayList<Uri> uris = new ArrayList<>();
                    for (PhotoItem item : items) {
                        uris.add(FileProvider.getUriForFile(getApplicationContext(), getPackageName()+".my.package.name.provider", new File(item.path)));
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                            uris);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * No file is touched until the dialog's delete button finishes its ripple. That button starts
     * DeleteTask on the thread pool and closes the dialog; cancel only closes it. Both the bulk
     * delete and the long-press delete come through here.
     */
    private void confirmDelete(final ArrayList<PhotoItem> selectedItems) {
        final Dialog dialog = new Dialog(this, R.style.LollipopDialogTheme);
        LayoutInflater factory = getLayoutInflater();
        View view = factory.inflate(R.layout.delete_dialog, null);
        final TextView title = (TextView) view.findViewById(R.id.textView1);
        final TextView msgTV = (TextView) view.findViewById(R.id.tv_dialogText);

        title.setTypeface(GalleryUtils.typeface);
        msgTV.setTypeface(GalleryUtils.typeface);
        dialog.setContentView(view);

        RippleView rlDelete = (RippleView) view.findViewById(R.id.rlDelete);
        rlDelete
                .setOnRippleCompleteListener(new OnRippleCompleteListener() {

                    @Override
                    public void onComplete(RippleView rippleView) {
                        new DeleteTask(selectedItems)
                                .executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                        dialog.dismiss();
                    }

                });

        RippleView rlCancel = (RippleView) view.findViewById(R.id.rlCancel);
        rlCancel
                .setOnRippleCompleteListener(new OnRippleCompleteListener() {

                    @Override
                    public void onComplete(RippleView rippleView) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Deletes the given pictures in the background with a horizontal progress dialog that cannot
     * be cancelled. Only pictures whose file was actually deleted leave the list.
     */
    class DeleteTask extends AsyncTask<Void, Integer, Void> {
        ProgressDialog progressDialog;
        ArrayList<PhotoItem> selectedItems;
        /**
         * Filled on the background thread and read in onPostExecute. AsyncTask runs onPostExecute
         * after doInBackground has returned, so the main thread sees the finished list.
         */
        ArrayList<PhotoItem> deletedItems = new ArrayList<PhotoItem>();

        public DeleteTask(ArrayList<PhotoItem> selectedItems) {
            this.selectedItems = selectedItems;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ViewAlbumActivity.this);
            progressDialog.setTitle("just a moment...");
            progressDialog
                    .setMessage("Sit back and relax. this may take a while, depending on file size");
            progressDialog.setCancelable(false);
            progressDialog
                    .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            // The maximum equals the number of selected pictures, so deleting 5 pictures moves the
            // bar from 0 to 5.
            progressDialog.setMax(selectedItems.size());

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            // The grid reads items on this thread, so the deleted pictures leave the list here.
            items.removeAll(deletedItems);
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                // Leaves edit mode the same way rlCancel does, since the selection refers to
                // pictures that may no longer exist.
                editMode = false;
                adapter.clearSelection();
                updateEmptyState();
                editHeaderLayout.setVisibility(View.GONE);
                bottomBarLayout.setVisibility(View.GONE);
            } catch (Exception e) {
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);

            super.onProgressUpdate(values);
        }

        protected void updateProgress(Integer... values) {
            // values[0] is the count of pictures processed so far, published once per picture by
            // deleteFiles.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return deleteFiles(params);
        }

        /**
         * progress counts every attempted picture, including failures, so the bar always reaches
         * its maximum. For example, with 3 selected and one failing delete, progress goes 1, 2, 3
         * but deletedItems holds 2 pictures.
         */
        protected Void deleteFiles(Void... params) {
            int progress = 0;
            for (PhotoItem item : selectedItems) {
                File file = new File(item.path);
                if (file.delete()) {
                    deletedItems.add(item);
                    // GalleryUtils.scanFile is called only for files that delete() reported as
                    // removed.
                    GalleryUtils.scanFile(getApplicationContext(), file, "image/*");
                }
                progress++;
                publishProgress(progress);

            }
            return null;
        }
    }

    ActivityManager activityManager;
    PowerManager powerManager;
    TelephonyManager telephonyManager;

    /**
     * The app's own folder on external storage, named by the app_name string. It is scanned
     * together with the provider's directories and passed to the viewer as currentPath.
     */
    private String albumPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity exists; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_view_albums);
        instance = this;

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
        // The ad container rl_ad is only made visible once an ad has actually loaded.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        tvLoading = (TextView) findViewById(R.id.tvLoading);
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        AlbumDirectoryProvider directoryProvider = new AlbumDirectoryProvider(
                this.getApplicationContext());
        // albumPath is added first, but copying through the HashSet loses that order, so the order
        // in which directories are scanned and shown is not fixed.
        albumPath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name);
        final ArrayList<String> paths = new ArrayList<String>();
        paths.add(albumPath);
        paths.addAll(directoryProvider.getAlbumPaths());
        // Drop duplicate directories
        Set<String> uniquePaths = new HashSet<String>();
        uniquePaths.addAll(paths);
        paths.clear();
        paths.addAll(uniquePaths);
        // found belongs to this task and is filled off the main thread. items itself is only
        // touched in onPostExecute, on the main thread.
        new AsyncTask<Void, Void, Void>() {
            ArrayList<PhotoItem> found = new ArrayList<PhotoItem>();

            @Override
            protected Void doInBackground(Void... params) {
                for (String path : paths) {
                    File dir = new File(path);
                    // Directories that are missing or cannot be listed are skipped, so a missing
                    // app folder just adds no pictures.
                    if (dir == null || !dir.exists() || dir.listFiles() == null)
                        continue;
                    final File[] files = dir
                            .listFiles(new FileFilter() {

                                @Override
                                public boolean accept(File file) {
                                    // The suffix check is case-sensitive and covers only ".jpg".
                                    // Names such as "a.JPG" or "a.jpeg" are not listed, and
                                    // subfolders are not scanned.
                                    return file.getName().endsWith(
                                            ".jpg");
                                }
                            });
                    for (File file : files) {
                        found.add(new PhotoItem(file.getAbsolutePath()));
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The grid gets the pictures, its adapter and listeners only after the scan
                // finishes. Until then items is empty and adapter is null, which is why onResume
                // checks it.
                items.addAll(found);
                gridView = (GridView) findViewById(R.id.gridView1);
                adapter = new ImageAdapter(
                        ViewAlbumActivity.this, items);
                adapter.setOnSelectionChangedListener(ViewAlbumActivity.this);
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(ViewAlbumActivity.this);
                gridView.setOnItemLongClickListener(ViewAlbumActivity.this);
                updateEmptyState();
                super.onPostExecute(result);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // These listeners are attached right away, before the scan finishes, which is why rlEdit
        // checks items before using adapter.
        RippleView rlEdit = (RippleView) findViewById(R.id.rlEdit);
        rlEdit.setOnRippleCompleteListener(this);
        editHeaderLayout = (FrameLayout) findViewById(R.id.rlHeadEdit);
        RippleView rlBackEdit = (RippleView) findViewById(R.id.rlBackEdit);
        rlBackEdit.setOnRippleCompleteListener(this);
        RippleView rlSelectAll = (RippleView) findViewById(R.id.rlSelectAll);
        rlSelectAll.setOnClickListener(this);
        findViewById(R.id.rlCancel).setOnClickListener(this);
        selectedCountView = (TextView) findViewById(R.id.tvSelectedCount);
        bottomBarLayout = (LinearLayout) findViewById(R.id.bottomBarEdit);
        findViewById(R.id.rlDelete).setOnClickListener(this);
        findViewById(R.id.rlShare).setOnClickListener(this);
        RippleView rlBack = (RippleView) findViewById(R.id.rlBack);
        rlBack.setOnRippleCompleteListener(new OnRippleCompleteListener() {

            @Override
            public void onComplete(RippleView rippleView) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the banner ad view along with the activity.
        if (adView != null) {
            adView.destroy();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ViewImageActivity.photoList = new ArrayList<PhotoItem>();
        ViewImageActivity.photoList.addAll(items);

        Intent intent = new Intent(getApplicationContext(),
                ViewImageActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("currentPath", albumPath);
        startActivity(intent);
        MyApplication.getInstance().showInterstitial(getApplicationContext());

    }

    /**
     * The local items array holds the dialog labels and shadows the field, which is why the dialog
     * code uses ViewAlbumActivity.this.items. Returning true consumes the long press, so the
     * normal item click does not also open the viewer.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
                                   long id) {
        CharSequence[] items = {"Share", "Delete"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Take Action");
        builder.setItems(items,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // which follows the label order: 0 is Share, 1 is Delete.
                        if (which == 0) {
                            Intent shareImageIntent = new Intent(
                                    Intent.ACTION_SEND);
                            shareImageIntent.setType("image/*");
                            File file = new File(ViewAlbumActivity.this.items
                                    .get(position).path);

                            // Uses the same authority as onClick's share, which must match the
                            // declared FileProvider.
                            Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName()+".my.package.name.provider", file);
                            shareImageIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                            shareImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(shareImageIntent, "Share Picture Via.."));
                        } else if (which == 1) {
                            // The single picture is wrapped in a list so it goes through the same
                            // confirmation and DeleteTask path as a bulk delete.
                            ArrayList<PhotoItem> deleteItems = new ArrayList<>();
                            deleteItems
                                    .add(ViewAlbumActivity.this.items
                                            .get(position));
                            confirmDelete(deleteItems);
                        }

                    }

                });
        builder.show();

        return true;
    }

    @Override
    protected void onPause() {
        // Pauses the banner ad while the activity is not in the foreground; onResume resumes it.
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
        if (adapter != null) {
            // Redraws the grid when the user returns, for example from the viewer started in
            // onItemClick.
            adapter.notifyDataSetChanged();
        }
        super.onResume();
    }

}
