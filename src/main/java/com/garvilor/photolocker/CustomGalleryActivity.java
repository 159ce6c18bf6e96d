/*
 * Shows the device's images or videos in a grid, lets the user pick one or many, and moves the
 * picked files into a hidden locker folder on external storage. onCreate checks the intent action
 * and storage permission. initImageLoader must run before initViews, because the adapter and
 * scroll listener take the loader. Pressing OK starts SpaceCheckTask, which totals the selected
 * file sizes and, if free space covers them plus a margin, starts CopyFilesTask. That task moves
 * each file and returns every path in the locker folder to the caller. The "videolocker" extra
 * decides between videos and photos throughout.
 */
package com.garvilor.photolocker;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.garvilor.photosandvideolocker.LockerView;
import com.garvilor.photosandvideolocker.MainActivity;
import com.garvilor.photosandvideolocker.R;
import com.garvilor.photosandvideolocker.StorageSpace;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The gallery activity to get images and videos
 */
@SuppressWarnings("deprecation")
public class CustomGalleryActivity extends MainActivity {
    GridView gridGallery;
    Handler handler;
    GalleryAdapter galleryAdapter;
    TextView totalPhotosText,totalLabel,pickButton;
    ImageView noMediaView, okButton,homeButton;
    /**
     * Loaded in initViews and shown by showInterstitialAd two seconds after a successful lock.
     */
    private InterstitialAd interstitialAd;
    AdRequest adRequest;
    private ImageLoader imageLoader;
    /**
     * Set by ensureDirectory and read by copyFile right after, so each copy iteration must call
     * ensureDirectory first to point it at that file's target.
     */
    File destinationDir;

    String action;
    // Storing metrics of the locked or copied files
    long totalFileSize = 0;
    /**
     * Together with totalFileSize, written by SpaceCheckTask and reset in its onPreExecute;
     * CopyFilesTask declares its own freeSpace field, which hides this one inside that task.
     */
    long freeSpace;

    // Variable for storing the path of the destination path where we have locked
    // The files
    String lockFolderPath;

    /**
     * Snapshot of the adapter's selection taken when OK is pressed; both background tasks iterate
     * over it, so it must be set before SpaceCheckTask starts.
     */
    ArrayList<MediaItem> selectedItems;

    private void initImageLoader() {
        try {

            // Creates a hidden ".temp_tmp" folder at the root of external storage to hold the
            // image loader's disk cache.
            String CACHE_DIR = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/.temp_tmp";
            new File(CACHE_DIR).mkdirs();
            File cacheDir = StorageUtils.getOwnCacheDirectory(getBaseContext(), CACHE_DIR);

            // Images are decoded as RGB_565, two bytes per pixel instead of four for ARGB_8888,
            // and are scaled to the target view size.
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getBaseContext())
                    .defaultDisplayImageOptions(defaultOptions)
                    .diskCache(new UnlimitedDiskCache(cacheDir))
                    .memoryCache(new WeakMemoryCache())
                    .build();

            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);

        } catch (Exception e) {
        }

    }
    // Initialize views here
    private void initViews() {
        // Created on the thread that runs initViews, which is the main thread from onCreate or
        // onRequestPermissionsResult, so runnables posted to it run on the UI thread.
        handler = new Handler();

        gridGallery = (GridView) findViewById(R.id.gridGallery);
        totalPhotosText = (TextView) findViewById(R.id.textView_total_photos);
        totalLabel = (TextView) findViewById(R.id.textView_textTotal);
        pickButton = (TextView) findViewById(R.id.btnGalleryPick);
        homeButton = (ImageView) findViewById(R.id.home_screen);

        interstitialAd = new InterstitialAd(this);
        adRequest = new AdRequest.Builder().build();
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAd.loadAd(adRequest);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CustomGalleryActivity.this,LockerView.class));
                finish();
            }
        });

        // getExtras() must carry the "videolocker" string; the value "videos" selects video mode,
        // and anything else falls back to photos.
        if (getIntent().getExtras().getString("videolocker").equals("videos")) {
            totalLabel.setText("Total Videos:");
            pickButton.setText("Locked Videos");
        }else {
            totalLabel.setText("Total Photos:");
            pickButton.setText("Locked Photos");
        }
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getIntent().getExtras().getString("videolocker").equals("videos")) {
                    startActivity(new Intent(CustomGalleryActivity.this, VideoLocker.class));
                    finish();
                }else {
                    startActivity(new Intent(CustomGalleryActivity.this, PhotoLocker.class));
                    finish();
                }
            }
        });
        gridGallery.setFastScrollEnabled(true);


        galleryAdapter = new GalleryAdapter(this, imageLoader);
        PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, true, true);
        gridGallery.setOnScrollListener(listener);

        // The intent action chooses the mode. Multi-pick shows the bottom bar and toggles
        // selections, and single-pick hides the bar and returns the tapped path at once. Any other
        // action leaves the grid without an item listener.
        if (action.equalsIgnoreCase("photolocker.ACTION_MULTIPLE_PICK")) {
            findViewById(R.id.llBottomContainer).setVisibility(View.VISIBLE);
            gridGallery.setOnItemClickListener(multiSelectListener);
            galleryAdapter.setShowSelection(true);

        } else if (action.equalsIgnoreCase("photolocker.ACTION_PICK")) {
            findViewById(R.id.llBottomContainer).setVisibility(View.GONE);
            gridGallery.setOnItemClickListener(singlePickListener);
            galleryAdapter.setShowSelection(false);
        }

        gridGallery.setAdapter(galleryAdapter);
        noMediaView = (ImageView) findViewById(R.id.imgNoMedia);
        okButton = (ImageView) findViewById(R.id.btnGalleryOk);
        okButton.setOnClickListener(saveClickListener);

        // The worker thread only posts to handler, so loadVideos or loadImages and the adapter
        // update run on the UI thread, where touching totalPhotosText and noMediaView is allowed.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getIntent().getExtras().getString("videolocker").equals("videos")) {
                            galleryAdapter.setItems(loadVideos(), false);
                        }else {
                            galleryAdapter.setItems(loadImages(), true);
                        }
                        updateNoMediaVisibility();
                    }
                });
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        thread.start();
    }
    // Onclick listener for the save button
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Read again on each press, so changes made in the grid since an earlier press are
            // picked up.
            selectedItems = galleryAdapter.getSelectedItems();

            if (getIntent().getExtras().getString("videolocker").equals("videos")) {
                lockFolderPath = Environment.getExternalStorageDirectory()
                        .toString() + "/.Videos Locker";
            }else {
                lockFolderPath = Environment.getExternalStorageDirectory()
                        .toString() + "/.Photos Locker";
            }

            // An empty selection only shows a toast; otherwise free space must exceed the 50000
            // margin before SpaceCheckTask does the per-file check.
            if (selectedItems.size() > 0) {

                StorageSpace storageSpace = new StorageSpace();

                long freeSpace = storageSpace.getAvailableExternalSpace();
                if (freeSpace > 50000) {

                    SpaceCheckTask spaceCheckTask = new SpaceCheckTask();
                    spaceCheckTask.execute();

                } else {
                    Log.i("debug", ">1");
                    new SnackbarHelper().showMessage("sorry you do not have sufficient memory !", gridGallery);
                }
            } else {
                showToast("Nothing is selected", "short");
            }
        }
    };
    // Multi select listener for the action that gets the items as the user selects them
    AdapterView.OnItemClickListener multiSelectListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter keeps the selection state that getSelectedItems later returns.
            galleryAdapter.toggleSelection(view, position);
        }
    };
    // On click listener for the single select action
    AdapterView.OnItemClickListener singlePickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
            MediaItem item = galleryAdapter.getItemAt(position);
            // Single-pick mode returns the one path under "single_path" and closes without moving
            // anything.
            Intent data = new Intent().putExtra("single_path", item.path);
            setResult(RESULT_OK, data);
            finish();
        }
    };
    // Update no media view
    private void updateNoMediaVisibility() {
        noMediaView.setVisibility(galleryAdapter.isEmpty() ? View.VISIBLE : View.GONE);
    }
    // Load images from the external storage
    private ArrayList<MediaItem> loadImages() {
        final ArrayList<MediaItem> allImages = new ArrayList<>();
        try {
            String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
            // Rows come back ordered by _ID ascending and are reversed below, so the grid lists
            // the highest _ID first; for ids 1, 2, 3 the grid shows 3, 2, 1.
            Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media._ID);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    MediaItem item = new MediaItem();
                    item.path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    allImages.add(item);
                }

                // The count label is updated only when at least one row was found, so an empty
                // result leaves its previous text.
                totalPhotosText.setText(String.valueOf(allImages.size()));
            }
        } catch (Exception e) {
            // A failed query is logged, and whatever items were already read are still returned.
            e.printStackTrace();
        }
        Collections.reverse(allImages);
        return allImages;
    }
    // Load videos from the external storage
    private ArrayList<MediaItem> loadVideos() {
        final ArrayList<MediaItem> allVideos = new ArrayList<>();
        try {
            String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};
            // Mirrors loadImages against the video table, including the reversed order and the
            // count label.
            Cursor cursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Video.Media._ID);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    MediaItem item = new MediaItem();
                    item.path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    allVideos.add(item);
                }

                totalPhotosText.setText(String.valueOf(allVideos.size()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Collections.reverse(allVideos);
        return allVideos;
    }
    // Display the advertisement
    private void showInterstitialAd() {
        // Shows the ad only if it has finished loading; otherwise nothing happens.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
    // Showing progress dialog for the copying process

    ProgressDialog progressDialog;
    public void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait while we lock your files.");
        progressDialog.setIndeterminate(false);
        // Not cancelable, so the user cannot dismiss the dialog while the selected files are
        // checked.
        progressDialog.setCancelable(false);
        progressDialog.show();

    }
    // copy the selected file to the destination path
    void copyFile(File src, File dst) throws IOException {
        // Moves rather than copies. The source is deleted only after the copy loop ends and the
        // streams close. An IOException during read or write propagates after the finally block
        // runs, leaving the source in place.
        if (src.exists()) {
            FileInputStream inStream = null;
            FileOutputStream outStream = null;
            Log.i("debug", "source " + src);
            Log.i("debug", "des " + dst);

            try {
                inStream = new FileInputStream(src);
                // Any existing file at dst is removed before a new output stream is opened on it.
                dst.delete();
                outStream = new FileOutputStream(dst);

            } catch (FileNotFoundException e1) {
                throw e1;
            }

            byte[] buffer = new byte[2048];
            BufferedOutputStream bos = new BufferedOutputStream(outStream);
            BufferedInputStream bis = new BufferedInputStream(inStream);
            int i = 0;
            try {
                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // i bytes actually read, up to 2048.
                while ((i = bis.read(buffer)) > 0) {
                    bos.write(buffer, 0, i);
                }
            } finally {
                inStream.close();
                bos.close();
                outStream.close();
            }
            src.delete();

            // Asks the media scanner to rescan the now-deleted source path so media listings drop
            // it.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(src));
            sendBroadcast(intent);
            Log.e("debug", "Copy file successful.");

        } else {
            // A missing source is only logged; no exception reaches the calling task.
            Log.v("debug", "Copy file failed. Source file missing.");
        }
    }

    public void ensureDirectory(String destPath) {
        destinationDir = new File(destPath);
        // mkdirs creates the full path, including the per-file name that CopyFilesTask passes in.
        if (!destinationDir.exists()) {
            destinationDir.mkdirs();
        }
    }

    public void dismissProgressDialog() {
        // Guards calls made before showProgressDialog has ever run.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    // check the size of the multiple selected files
    public class SpaceCheckTask extends AsyncTask<Void, Void, Void> {
        boolean hasEnoughSpace = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The activity fields outlive each task, so resetting the totals here keeps a second
            // OK press from adding to the old total.
            hasEnoughSpace = false;
            showProgressDialog();
            totalFileSize = 0;
            freeSpace = 0;
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i < selectedItems.size(); i++) {
                File source = new File(selectedItems.get(i).path);

                try {
                    // totalFileSize is cumulative, and hasEnoughSpace is overwritten on every
                    // pass, so only the last pass, which sees the full total, decides. For three
                    // 1,000,000-byte files, the final check needs freeSpace above 3,050,000.
                    totalFileSize += source.length();
                    Log.i("debug", "size of file " + i + " " + totalFileSize);
                    StorageSpace storageSpace = new StorageSpace();

                    freeSpace = storageSpace.getAvailableExternalSpace();
                    Log.i("debug", "free space " + freeSpace);
                    dismissProgressDialog();

                    if (freeSpace > (totalFileSize + 50000)) {
                        hasEnoughSpace = true;
                    } else {
                        hasEnoughSpace = false;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            // The move step starts only after the size check passes, and is chained here on the UI
            // thread.
            if (hasEnoughSpace) {
                CopyFilesTask ct = new CopyFilesTask();
                ct.execute();

            } else {
                new SnackbarHelper().showMessage("Sorry you do not have sufficient storage", gridGallery);

            }
        }

    }
    // Copy the multiple files to the destination folder
    class CopyFilesTask extends AsyncTask<Void, Void, Void> {
        /**
         * This task keeps its own dialog and freeSpace, separate from the activity fields of the
         * same names.
         */
        ProgressDialog progressDialog;
        String statusText = null;
        long freeSpace = 0;


        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(CustomGalleryActivity.this);
            progressDialog.setMessage("Please wait while we lock your files.");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each file goes to a target named after its source file inside the hidden locker
            // folder for the current mode.
            for (int i = 0; i < selectedItems.size(); i++) {
                String source = selectedItems.get(i).path;
                File sourceFile = new File(source);

                if (getIntent().getExtras().getString("videolocker").equals("videos")) {
                    ensureDirectory(Environment.getExternalStorageDirectory() + "/.Videos Locker/" + sourceFile.getName());
                }else {
                    ensureDirectory(Environment.getExternalStorageDirectory() + "/.Photos Locker/" + sourceFile.getName());
                }

                try {
                    StorageSpace storageSpace = new StorageSpace();
                    // Free space is sampled before each copy, so after the loop it holds the value
                    // read before the last file was copied.
                    freeSpace = storageSpace.getAvailableExternalSpace();
                    copyFile(sourceFile, destinationDir);

                } catch (IOException e) {
                    // A failed file is logged and skipped; the remaining files are still
                    // processed.
                    e.printStackTrace();

                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Result delivery depends on this comparison with the total from SpaceCheckTask; if it
            // fails, no result is set and the activity stays open.
            if (freeSpace > (totalFileSize + 50000)) {
                File lockFolder = new File(lockFolderPath);

                if (!lockFolder.exists()) {
                    lockFolder.mkdir();
                }

                // Every file in the locker folder is returned under "all_path", not only the ones
                // moved in this run.
                File[] filesList = lockFolder.listFiles();

                // An empty or unreadable folder also leaves the activity open without a result.
                if (filesList != null && filesList.length > 0) {
                    String[] lockedPaths = new String[filesList.length];
                    for (int i = 0; i < filesList.length; i++) {
                        lockedPaths[i] = String.valueOf(filesList[i]);
                    }
                    Handler handler = new Handler();
                    // The ad is scheduled 2000 ms later on the UI thread, after finish() has been
                    // called below.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            showInterstitialAd();

                        }
                    }, 2000);

                    Intent data = new Intent().putExtra("all_path", lockedPaths);
                    setResult(RESULT_OK, data);
                    finish();
                }

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 33 matches the request code used in onCreate; only the first grant result is checked
        // before the loader and views are set up.
        if (requestCode == 33 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            Toast.makeText(getApplicationContext(),"granted",Toast.LENGTH_SHORT).show();
            initImageLoader();
            initViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);

        action = getIntent().getAction();
        // Without an action, initViews cannot choose a mode, so the screen closes at once.
        if (action == null) {
            finish();
            return;
        }

        // Before API 23, storage permission is granted at install, so setup runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},33);
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},33);
            }else {
                initImageLoader();
                initViews();
            }
        }else {
            initImageLoader();
            initViews();
        }
    }
}
