/*
 * Backs a grid of media entries, keeping its own copy of the list and drawing each cell through a
 * recycled ViewHolder. setItems replaces that list and picks how cells get images. When loading
 * from files, each cell's path goes to the image loader. Otherwise a background ThumbnailTask
 * builds one video thumbnail per entry behind a blocking progress dialog, then swaps the finished
 * list in and redraws. getView reads thumbnails by position, so it relies on the bitmaps being
 * built in the same order as items. Selection flags live on the MediaItem objects themselves, so
 * they survive cell recycling.
 */
package com.garvilor.photolocker;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.garvilor.photosandvideolocker.R;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {
    /**
     * Filled by copying in setItems, so later changes to a caller's list are not seen until
     * setItems is called again.
     */
    private ArrayList<MediaItem> items = new ArrayList<MediaItem>();
    private LayoutInflater inflater;
    ImageLoader imageLoader;
    private boolean showSelection;
    private Context context;
    /**
     * Overwritten by every setItems call; true sends cell images through the image loader, false
     * uses the bitmaps in thumbnails.
     */
    boolean loadFromFiles;
    /**
     * Null until the first ThumbnailTask finishes, then replaced as a whole; index i matches items
     * as they were when that task ran.
     */
    ArrayList<Bitmap> thumbnails;
    public GalleryAdapter(Context c, ImageLoader imageLoader) {
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context=c;
        this.imageLoader = imageLoader;


    }

    public MediaItem getItemAt(int position) {
        return items.get(position);
    }

    /**
     * Scans the whole list in order, so the result keeps grid order and is an empty new list when
     * nothing is flagged.
     */
    public ArrayList<MediaItem> getSelectedItems() {
        ArrayList<MediaItem> selectedItems = new ArrayList<MediaItem>();

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).selected) {
                selectedItems.add(items.get(i));
            }
        }
        return selectedItems;
    }

    /**
     * v must be a cell produced by getView, because its tag is cast to ViewHolder.
     */
    public void toggleSelection(View v, int position) {
        if (items.get(position).selected)
            items.get(position).selected = false;
        else
            items.get(position).selected = true;

        ((ViewHolder) v.getTag()).selectedMark.setSelected(items.get(position).selected);

    }

    public void setItems(ArrayList<MediaItem> items, boolean fromFiles) {
        loadFromFiles=fromFiles;
        try {
            // A null argument makes addAll throw after the clear; the catch then leaves the
            // adapter with an empty list.
            this.items.clear();
            this.items.addAll(items);
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
       // Every call with fromFiles false rebuilds all thumbnails; for example, deleting one of ten
       // entries regenerates the nine that remain.
       if(!fromFiles)new ThumbnailTask().execute();
    }



    public void setShowSelection(boolean showSelection) {
        this.showSelection = showSelection;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Only freshly inflated cells take their mark visibility from showSelection, so
        // setShowSelection must be called before the grid first draws.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gallery_item, null);
            holder = new ViewHolder();

            holder.thumbnailView = (ImageView) convertView.findViewById(R.id.imgQueue);
            holder.selectedMark = (ImageView) convertView.findViewById(R.id.imgQueueMultiSelected);

            holder.selectedMark.setVisibility(showSelection ? View.VISIBLE : View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.thumbnailView.setTag(position);

        try {
            // Built for every cell, but only the image-loader branch uses it.
            String uri = "file://" + Uri.decode(items.get(position).path);
            if (loadFromFiles) {
                final ViewHolder viewHolder=holder;
                imageLoader.displayImage(uri, holder.thumbnailView, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // Shows the placeholder while loading, so a recycled cell does not keep
                        // showing the previous entry's image.
                        viewHolder.thumbnailView.setImageResource(R.drawable.no_media);
                        super.onLoadingStarted(imageUri, view);
                    }
                });

            }
            else
            {
                try {
                    // Shows the placeholder before the first task finishes, or when the list has
                    // grown past the built bitmaps.
                    if (thumbnails != null && thumbnails.size() > position) {
                        holder.thumbnailView.setImageBitmap(thumbnails.get(position));
                    } else {
                        holder.thumbnailView.setImageResource(R.drawable.no_media);
                    }
                }
                catch (Exception e)
                {

                }
            }



            if (showSelection) {
                holder.selectedMark.setSelected(items.get(position).selected);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }


    /**
     * Shared by all ThumbnailTask runs; each run's onPreExecute overwrites it.
     */
    ProgressDialog progressDialog;

    public class ViewHolder {
        ImageView thumbnailView;

        ImageView selectedMark;
    }

    class ThumbnailTask extends AsyncTask<Void,Void,Void>
    {

        @Override
        protected void onPreExecute() {
            progressDialog=new ProgressDialog(context);
            progressDialog.setMessage("Please wait.");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        /**
         * One entry per item in list order, including null when no thumbnail can be made, so
         * indexes stay aligned with items.
         */
        ArrayList<Bitmap> bitmaps=new ArrayList<>();
        @Override
        protected Void doInBackground(Void... params) {

            for(int i=0;i<items.size();i++)
            {
                String path=items.get(i).path;
                 Bitmap bm = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
                bitmaps.add(bm);
            }



            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            // The list is swapped in only after every bitmap is built, so getView never sees a
            // partly filled list.
            thumbnails=bitmaps;
            notifyDataSetChanged();
        }
    }
}
