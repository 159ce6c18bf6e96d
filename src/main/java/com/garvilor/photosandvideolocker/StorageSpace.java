/*
 * Reports how many bytes can still be written on a file system, by default the primary external
 * storage, by multiplying its free block count by its block size.
 */
package com.garvilor.photosandvideolocker;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageSpace {

    // Check available space in ExternalStorage

    public long getAvailableExternalSpace(){
            return getAvailableSpace(Environment.getExternalStorageDirectory());
    }

    public long getAvailableSpace(File path){

        StatFs statfs = new StatFs(path.getAbsolutePath());

        // long variants are available from api level 18
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2){
            // For example, 1000 available blocks of 4096 bytes give 4,096,000 bytes.
            return statfs.getAvailableBlocksLong() * statfs.getBlockSizeLong();
        }else {
            // Below API 18 only the int getters exist. The block size is cast to long before
            // multiplying so that large totals do not overflow int.
            return (long) statfs.getBlockSize() * statfs.getAvailableBlocks();
        }
    }
}
