/*
 * Shows the photos kept in the hidden ".Photos Locker" folder on external storage as a grid with
 * their count, and lets the user lock more through a multiple-pick screen or view, unlock or
 * delete each one. onCreate wires the views, makes the folder if needed and lists its files.
 * showPaths turns files or path strings into MediaItems, and showItems pushes them to the adapter,
 * the empty-view switcher and the count. A tap stores its position in selectedIndex, which the
 * item dialog's unlock and delete handlers read later to drop that entry from items.
 */
package com.garvilor.photolocker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.garvilor.photosandvideolocker.LockerView;
import com.garvilor.photosandvideolocker.MainActivity;
import com.garvilor.photosandvideolocker.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;

/**
 * The photos counterpart of VideoLocker: lists the photos locked in ".Photos Locker", locks more
 * through the gallery, and shows, unlocks or deletes them.
 */
public class PhotoLocker extends MainActivity implements AdapterView.OnItemClickListener {

    TextView lockedCountText;
    ImageLoader imageLoader;
    ViewSwitcher viewSwitcher;
    GridView galleryGrid;
    GalleryAdapter adapter;
    /**
     * The list behind the grid. showPaths replaces it wholesale, and unlock and delete shrink it
     * in place; each change is followed by showItems so the grid, switcher and count agree.
     */
    ArrayList<MediaItem> items;
    LinearLayout bottomContainer;
    InterstitialAd interstitialAd;
    /**
     * Position of the last tapped item. The dialog's buttons read it when they fire, after the
     * tap.
     */
    public int selectedIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_locker);

        // The interstitial starts loading here so it may be ready by the time a photo is unlocked;
        // it is shown then only if isLoaded reports true.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.loadAd(new AdRequest.Builder().build());

        imageLoader = ImageLoader.getInstance();
        // The shared loader is initialised before the adapter or the item dialog asks it to
        // display anything.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        adapter = new GalleryAdapter(this, imageLoader);
        // Selection marks are off because a tap here opens the item dialog instead of selecting.
        adapter.setShowSelection(false);
        galleryGrid = (GridView) findViewById(R.id.gridGallery);
        galleryGrid.setAdapter(adapter);
        galleryGrid.setOnItemClickListener(this);
        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        lockedCountText = (TextView) findViewById(R.id.textView_locked_Photos);
        bottomContainer = (LinearLayout) findViewById(R.id.llBottomContainer);
        // The single pick is the video locker's alone
        findViewById(R.id.btnGalleryPick).setVisibility(View.GONE);
        findViewById(R.id.home_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PhotoLocker.this, LockerView.class));
                finish();
            }
        });
        findViewById(R.id.btnGalleryPickMul).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is reached through this custom action. The extra tells it to work on
                // photos, and 200 is the request code that onActivityResult checks.
                Intent intent = new Intent("photolocker.ACTION_MULTIPLE_PICK");
                intent.putExtra("videolocker", "photos");
                startActivityForResult(intent, 200);
            }
        });

        // The result of mkdir is not checked. If a plain file already holds this name, listFiles
        // returns null and the fallback shows an empty list.
        File lockDir = new File(Environment.getExternalStorageDirectory() + "/.Photos Locker");
        if (!lockDir.exists()) {
            lockDir.mkdir();
        }
        File[] files = lockDir.listFiles();
        showPaths(files != null ? files : new File[0]);
    }

    // Lists the files, or their paths, with their count; the empty view when there are none
    void showPaths(Object[] paths) {
        // String.valueOf gives a File's path through its toString and leaves path strings as they
        // are, so both the folder listing and the picker's String[] fit here.
        items = new ArrayList<>();
        for (Object path : paths) {
            MediaItem mediaItem = new MediaItem();
            mediaItem.path = String.valueOf(path);
            items.add(mediaItem);
        }
        showItems();
    }

    void showItems() {
        adapter.setItems(items, true);
        // Child 1 is the empty view and child 0 is the grid. For example, deleting the only photo
        // gives size 0, so child 1 is shown and the count reads "0".
        viewSwitcher.setDisplayedChild(items.isEmpty() ? 1 : 0);
        lockedCountText.setText(String.valueOf(items.size()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the multiple pick changes the list; a cancelled pick keeps
        // what is shown.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            // The shown list becomes exactly the returned paths, not the old list plus them.
            showPaths(data.getStringArrayExtra("all_path"));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;
        showMediaDialog();
    }

    void showMediaDialog() {
        final Dialog dialog = new Dialog(PhotoLocker.this, R.style.cust_dialog);
        dialog.getWindow().setBackgroundDrawableResource(R.color.green);
        dialog.setContentView(R.layout.unlock_dialog);
        dialog.setTitle("Photo and video Locker");
        // The path is captured as a final File, so the buttons act on the photo that was tapped
        // even though they run later.
        final File file = new File(items.get(selectedIndex).path);
        imageLoader.displayImage("file://" + file, (ImageView) dialog.findViewById(R.id.imageView_display));

        dialog.findViewById(R.id.imageView_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "image/*");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    showToast("No Media Player Found", "short");
                }
            }
        });
        dialog.findViewById(R.id.imageView_unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                File unlockDir = new File(Environment.getExternalStorageDirectory() + "/Photo and Video Locker");
                // mkdirs creates the visible folder along with any missing parents. renameTo then
                // moves the photo, and if the move fails the list and count stay as they were.
                unlockDir.mkdirs();
                File unlocked = new File(unlockDir, file.getName());
                if (!file.renameTo(unlocked)) {
                    new SnackbarHelper().showMessage("Sorry your Photo could not be unlocked", bottomContainer);
                    return;
                }
                // The scan request lets the moved photo appear in other media apps.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(unlocked)));
                // The entry is removed only after a successful move, so the grid matches the
                // folder.
                items.remove(selectedIndex);
                showItems();
                new SnackbarHelper().showMessage("Your Photo has been unlocked :\n" + unlocked, bottomContainer);
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        });
        dialog.findViewById(R.id.imageView_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PhotoLocker.this);
                builder.setMessage("File will be deleted, are you sure ?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The result of delete is not checked; the entry is removed and the count
                        // is updated either way.
                        file.delete();
                        items.remove(selectedIndex);
                        showItems();
                        showToast("Your Photo has been deleted permanently.", "long");
                    }
                });
                builder.setNegativeButton("No", null);
                builder.show();
                // The item dialog closes as soon as the confirmation opens. The confirmation still
                // works because its handler holds file itself.
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
