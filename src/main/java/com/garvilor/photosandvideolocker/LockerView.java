/*
 * Home screen that sends the user to the photo locker, the video locker, the pin settings screen
 * or an external store listing, and shows a banner ad. onCreate binds four image buttons and asks
 * for storage permission on Android 6.0 and later when write access is missing. It then registers
 * click handling and loads the ad. onClick picks one Intent per button and starts it from a single
 * call at the end.
 */
package com.garvilor.photosandvideolocker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.garvilor.photolocker.ChangePin;
import com.garvilor.photolocker.PhotoLocker;
import com.garvilor.photolocker.VideoLocker;

public class LockerView extends MainActivity implements View.OnClickListener {
    ImageView photoLockerButton,videoLockerButton,settingButton,moreAppButton;

    AdView adView;
    AdRequest adRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_locker);

        photoLockerButton = (ImageView) findViewById(R.id.imageView_photolocker);
        videoLockerButton = (ImageView) findViewById(R.id.imageView_videos_locker);
        moreAppButton = (ImageView) findViewById(R.id.imageView_more_app);
        settingButton = (ImageView) findViewById(R.id.imageView_setting);

        // Runtimepermition
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.M){
            // Only write access is checked, but read access is requested in the same branch. Both
            // requests use request code 33.
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED){
                String[] PERMISSION = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestPermissions(PERMISSION,33);

                String[] RPERMISSION = {Manifest.permission.READ_EXTERNAL_STORAGE};
                requestPermissions(RPERMISSION,33);
            }
        }

        //set the listener

        photoLockerButton.setOnClickListener(this);
        videoLockerButton.setOnClickListener(this);
        moreAppButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);


        // Set a adRequest object in the adView
        adView = (AdView) findViewById(R.id.adView);
        // A default request built with no extra targeting.
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


    }

    @Override
    public void onClick(View v) {
        // Left unassigned here. Every case either assigns it or returns, so it is always set when
        // startActivity runs.
        Intent intent;
        switch (v.getId()){
            case R.id.imageView_photolocker :{
                intent = new Intent(LockerView.this,PhotoLocker.class);
                break;
            }case R.id.imageView_videos_locker: {
                intent = new Intent(LockerView.this,VideoLocker.class);
            break;
        }case R.id.imageView_more_app:{
                // ACTION_VIEW hands the store address to whichever installed app can open it.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Garvilor"));
            break;
        }case R.id.imageView_setting:{
                intent = new Intent(LockerView.this,ChangePin.class);
            break;
        } default:  return;
        }
        startActivity(intent);
    }
}
