/*
 * Lists the videos kept in a hidden folder on external storage and lets the user play, delete or
 * move one out. onCreate, and onRequestPermissionsResult after a storage grant, set up the image
 * loader before initViews, because the adapter is built with that loader. initViews loads every
 * file in the lock folder into items and the adapter. Tapping a cell stores its position in
 * selectedIndex and opens a dialog whose buttons all act on items.get(selectedIndex). Unlocking
 * runs UnlockTask, which moves the file to a public folder, then removes the entry and refreshes
 * the grid and count. Picker results replace the grid contents.
 */
package com.garvilor.photolocker;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garvilor.photosandvideolocker.LockerView;
import com.garvilor.photosandvideolocker.MainActivity;
import com.garvilor.photosandvideolocker.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class VideoLocker extends MainActivity implements AdapterView.OnItemClickListener {

    TextView galleryPickButton,multiPickButton,lockedCountText;
    ImageLoader imageLoader;
    ViewSwitcher viewSwitcher;
    ImageView singlePickImage;
    GridView galleryGrid;
    GalleryAdapter adapter;
    /**
     * Its order matches adapter positions because setItems copies it as is; deletes and unlocks
     * change this list first and then push it to the adapter again.
     */
    ArrayList<MediaItem> items;
    ImageView homeButton;
    /**
     * Raw path strings, filled from the lock folder in initViews or from the multi-pick result.
     */
    String[] paths = null;
    Handler handler;
    LinearLayout bottomContainer;
    /**
     * Set by createDirectory; UnlockTask uses it both as the copy target and in its success
     * message.
     */
    File unlockDir;
    /**
     * Set by the unlock button before UnlockTask starts; the task reads it on its background
     * thread.
     */
    File selectedFile;
    public int screenWidth;
    public int screenHeight;
    public DisplayMetrics metrics;
    InterstitialAd interstitialAd;
    AdRequest adRequest;
    /**
     * Caches decoded images in memory, scales them to exactly fill the target view, and decodes as
     * RGB_565, which takes 2 bytes per pixel against 4 for ARGB_8888. A weak-reference memory
     * cache lets those images be reclaimed under memory pressure.
     */
    private void initImageLoader() {
        try {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory()
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options)
                    .memoryCache(new WeakMemoryCache()).build();
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the ad only once it has finished loading; otherwise this does nothing and does not
     * retry.
     */
    private void showAd()
    {
        if(interstitialAd!=null)
        {
            if(interstitialAd.isLoaded())
            {
                interstitialAd.show();
            }
        }
    }
    void initViews() {
        handler = new Handler();
        galleryGrid = (GridView) findViewById(R.id.gridGallery);
        galleryGrid.setFastScrollEnabled(true);
        adapter = new GalleryAdapter(this, imageLoader);
        homeButton = (ImageView) findViewById(R.id.home_screen);
        bottomContainer = (LinearLayout) findViewById(R.id.llBottomContainer);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(VideoLocker.this,LockerView.class);
                startActivity(intent);
                finish();
            }
        });
        adapter.setShowSelection(false);
        galleryGrid.setAdapter(adapter);
        galleryGrid.setOnItemClickListener(this);
        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        // Child 1 is the default; child 0, the grid, is shown only when the folder has files or a
        // multi-pick returns.
        viewSwitcher.setDisplayedChild(1);
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        singlePickImage = (ImageView) findViewById(R.id.imgSinglePick);
        lockedCountText=(TextView)findViewById(R.id.textView_locked_Photos);
        galleryPickButton = (TextView) findViewById(R.id.btnGalleryPick);
        galleryPickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("photolocker.ACTION_PICK");
                intent.putExtra("videolocker","videos");
                startActivityForResult(intent, 100);
            }
        });
        // A dot-prefixed folder at the external storage root, which hides it from normal directory
        // listings on Unix-like systems.
        lockDirPath = Environment.getExternalStorageDirectory().toString() + "/.Videos Locker";
        File file = new File(lockDirPath);
        if (!file.exists()) {
            // mkdir creates only the last level. If it fails, listFiles returns null and no items
            // are loaded.
            file.mkdir();
        }

        // File.listFiles gives no order guarantee, so grid order follows whatever the file system
        // returns.
        File[] allfile = file.listFiles();
        if (allfile != null && allfile.length > 0) {
            paths = new String[allfile.length];
            for (int i = 0; i < allfile.length; i++) {
                paths[i] = String.valueOf(allfile[i]);
            }
            items=new ArrayList<>();
            for(String path:paths)
            {
                MediaItem mediaItem=new MediaItem();
                mediaItem.path=path;
                items.add(mediaItem);
            }
            viewSwitcher.setDisplayedChild(0);
            adapter.setItems(items, false);

            // The count is set only when the folder has files; an empty folder leaves whatever
            // text the layout supplies.
            lockedCountText.setText(String.valueOf(items.size()));
        }
        multiPickButton = (TextView) findViewById(R.id.btnGalleryPickMul);
        multiPickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("photolocker.ACTION_MULTIPLE_PICK");
                intent.putExtra("videolocker","videos");
                startActivityForResult(intent, 200);
            }
        });
    }

    /**
     * Moves rather than copies: the source is streamed into destFile in 2048-byte chunks and then
     * deleted. A media scan broadcast for the old path follows. A missing source only logs and
     * returns, with no exception.
     */
    void copyFile(File sourceFile, File destFile) throws IOException {
        if (sourceFile.exists()) {
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                fis = new FileInputStream(sourceFile);
                // Removes any existing entry at the target path; in the unlock flow this is the
                // empty folder createDirectory just made, and the file then takes its place.
                destFile.delete();
                fos = new FileOutputStream(destFile);
            } catch (FileNotFoundException e) {
                throw e;
            }
            int bufferSize = 2048;
            byte[] target = new byte[bufferSize];
            BufferedOutputStream bout = new BufferedOutputStream(fos);
            int n;
            try {
                while ((n = fis.read(target)) > 0) {
                    bout.write(target, 0, n);
                }
            } finally {
                fis.close();

                bout.close();

                fos.close();
            }

            // Reached only if the copy loop finished without an IOException; a failed read or
            // write propagates and leaves the source in place.
            sourceFile.delete();

            Intent lockedfile = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            lockedfile.setData(Uri.fromFile(sourceFile));
            sendBroadcast(lockedfile);
            Log.e("debug", "Copy file successful.");
        } else {
            Log.v("debug", "Copy file failed. Source file missing.");
        }

    }

    /**
     * Deletes only if the file exists. It logs whether the delete succeeded and sends the scan
     * broadcast either way.
     */
    public void deleteMediaFile(String path) {
        File delfile = new File(path);
        boolean status = false;
        if (delfile.exists()) {
            status = delfile.delete();
        }
        Log.e("Dana", "Status of delete Pic\n" + status);
        Intent lockedfile = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        lockedfile.setData(Uri.fromFile(delfile));
        sendBroadcast(lockedfile);
    }


    /**
     * Written by onItemClick; every dialog action reads it, so it must still point at the tapped
     * entry when the action runs.
     */
    public int selectedIndex;

    /**
     * Builds the per-video dialog, with a micro thumbnail and play, delete and unlock buttons that
     * all act on the entry at selectedIndex.
     */
    void showMediaDialog() {
        final Dialog dialog = new Dialog(VideoLocker.this, R.style.cust_dialog);
        dialog.getWindow().setBackgroundDrawableResource(R.color.green);
        dialog.setContentView(R.layout.unlock_dialog);
        dialog.setTitle("Photo and video Locker");
        dialog.setCancelable(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog1) {
                dialog.dismiss();
            }
        });

        ImageView delete = (ImageView) dialog.findViewById(R.id.imageView_delete);
        ImageView unlock = (ImageView) dialog.findViewById(R.id.imageView_unlock);
        final ImageView display = (ImageView) dialog.findViewById(R.id.imageView_display);
        ImageView playButton=(ImageView)dialog.findViewById(R.id.imageView_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = items.get(selectedIndex).path;
                Log.i("debug", "path " + path);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
                String[] mime_type = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
                    mime_type = new String[]{"video/*"};
                } else {
                    intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
                    mime_type = new String[]{"video/*"};
                }

                intent.putExtra(Intent.EXTRA_MIME_TYPES, mime_type);

                // resolveActivity returns null when no installed app handles the video type, and
                // the user then gets a toast instead of a crash.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    intent.resolveActivityInfo(getPackageManager(), 0);
                    Log.i("debug", "error");

                    Toast.makeText(getApplicationContext(),"No Media Player Found",Toast.LENGTH_SHORT).show();
                }

            }
        });
        // The thumbnail is decoded synchronously on the UI thread. A null result from
        // createVideoThumbnail leaves the preview blank.
        Bitmap bm = ThumbnailUtils.createVideoThumbnail(items.get(selectedIndex).path, MediaStore.Video.Thumbnails.MICRO_KIND);
        display.setImageBitmap(bm);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation in a separate dialog; the media dialog itself is dismissed
                // at once below, while the Yes handler still reads selectedIndex later.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(VideoLocker.this);
                builder.setMessage("File will be deleted, are you sure ?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        deleteMediaFile(items.get(selectedIndex).path);
                        // Removes by index, then setItems copies the shortened list and starts a
                        // fresh thumbnail pass for all remaining entries.
                        items.remove(selectedIndex);
                        adapter.setItems(items,false);
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                        lockedCountText.setText(String.valueOf(items.size()));
                        showToast("Your Video has been deleted permanently.","long");

                    }
                });
                builder.setNegativeButton("No", null);
                builder.show();
                dialog.dismiss();
            }
        });
        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFile = new File(items.get(selectedIndex).path);
                new UnlockTask().execute();

                dialog.dismiss();
            }
        });

        dialog.show();


    }
    String lockDirPath = null;
    /**
     * mkdirs creates every missing level, including the final name itself as a folder.
     */
    public void createDirectory(String directoryPath) {
        unlockDir = new File(directoryPath);
        if (!unlockDir.exists()) {
            unlockDir.mkdirs();
        }
    }

    /**
     * Shows a non-cancellable progress dialog, moves selectedFile off the UI thread, and updates
     * the list and grid only if no IOException occurred.
     */
    class UnlockTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        String status = null;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(VideoLocker.this);
            progressDialog.setMessage("Please wait.. Unlocking your files.");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // For a video named clip.mp4 this creates the folder Photo and Video
                // Locker/clip.mp4. copyFile deletes that empty folder and writes the video under
                // the same path, so the result is a file named clip.mp4 inside Photo and Video
                // Locker.
                createDirectory(Environment.getExternalStorageDirectory() + "/Photo and Video Locker/" + selectedFile.getName());
                copyFile(selectedFile, unlockDir);
            } catch (IOException e) {
                e.printStackTrace();
                // A non-null status tells onPostExecute the move failed; only IOException is
                // caught here.
                status = "Sorry your Video could not be unlocked";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On failure the message is shown and items is left unchanged.
            if (status != null) {
                new SnackbarHelper().showMessage(status, bottomContainer);
                return;
            }
            // Assumes the list has not changed since the tap, so selectedIndex still names the
            // moved file.
            items.remove(selectedIndex);
            adapter.setItems(items,false);
            adapter.notifyDataSetChanged();
            lockedCountText.setText(String.valueOf(items.size()));
            // The message carries a newline plus the full path, which the helper's five-line limit
            // leaves room for.
            new SnackbarHelper().showMessage("Your Video has been unlocked :\n" + unlockDir, bottomContainer);
            showAd();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 33 matches the request sent in onCreate, and only the first result is checked. On a
        // grant, the loader and views are set up again, so the lock folder is re-read and a new
        // adapter replaces the earlier one.
        if (requestCode == 33 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(), "Permsiion granted", Toast.LENGTH_SHORT).show();
            initImageLoader();
            initViews();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 is the single pick started from initViews. It empties the grid and shows only
        // the chosen image in the other switcher child.
        if ((requestCode == 100) && (resultCode == RESULT_OK)) {
            adapter.clear();
            viewSwitcher.setDisplayedChild(1);
            String single_path = data.getStringExtra("single_path");
            imageLoader.displayImage("file://" + single_path, singlePickImage);

        } else if ((requestCode == 200) && resultCode == RESULT_OK) {
            // Code 200 is the multi-pick. The picked paths replace items, so the grid and count
            // show the picked set instead of the lock folder's contents.
            paths = data.getStringArrayExtra("all_path");
            items=new ArrayList<>();
            for(String path:paths)
            {
                MediaItem mediaItem=new MediaItem();
                mediaItem.path=path;
                items.add(mediaItem);
            }
            viewSwitcher.setDisplayedChild(0);
            adapter.setItems(items,false);
            lockedCountText.setText(String.valueOf(items.size()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_locker);

        interstitialAd= new InterstitialAd(this);
        adRequest=new AdRequest.Builder().build();
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.loadAd(adRequest);

        // On API 23 and later without write permission, storage access is requested with code 33.
        // The setup below still runs immediately and runs again once the grant arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 33);
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 33);
            }
        }
        initImageLoader();
        initViews();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stored before the dialog opens, because the dialog's buttons read it.
        selectedIndex = position;
        showMediaDialog();
    }
}
