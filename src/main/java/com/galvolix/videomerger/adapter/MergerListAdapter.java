/*
 * Adapter for the reorderable list of video clips to merge, keeping FileVideoSettings items in
 * display order. addItems, removeItem, removeMissingFiles and swapItems change the list and notify
 * the view. Each row shows a thumbnail, size, duration and extension. Glide loads thumbnails for
 * URI paths; file paths are decoded off the main thread by ThumbnailTask and cached in bitmapCache
 * under the item id. That id is also tagged on the row, so a late thumbnail lands only on the row
 * it was started for.
 */
package com.galvolix.videomerger.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.galvolix.videomerger.R;
import com.nhaarman.listviewanimations.util.Swappable;

import files.FileExtensions;

import app.media.FileVideoSettings;
import app.media.VideoSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import util.VideoThumbnails;
import time.TimeFormatter;

public class MergerListAdapter extends BaseAdapter implements Swappable {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Keyed by the boxed id from getItemId; ThumbnailTask adds entries and removeItem drops them.
     */
    private Map<Object, Bitmap> bitmapCache = new HashMap<>();
    private List<FileVideoSettings> items;

    public MergerListAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Any out-of-range position gives null instead of throwing.
     */
    @Override
    public FileVideoSettings getItem(int position) {
        return (position >= 0 &&
                items != null && position < items.size()) ? items.get(position) : null;
    }

    public List<FileVideoSettings> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the item's hashCode widened to long, or -1 when the position is out of range or
        // holds no item. For example, position 5 in a 3-item list gives -1.
        return position < 0 || items != null && position >= items.size() ? -1 : (getItem(position)) == null ? -1 : getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        // A recycled row reuses the holder stored in its tag; a new row is inflated with no
        // parent.
        if (convertView == null) {
            view = inflater.inflate(R.layout.merge_list_video_item, null, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        FileVideoSettings item = getItem(position);
        if (item != null) {
            Long videoId = getItemId(position);
            // ThumbnailTask checks this tag to tell whether the row was rebound to another item
            // before its bitmap arrived.
            viewHolder.videoDuration.setTag(videoId);
            if (FileExtensions.isUri(item.getPath())) {
                Glide.with(context).load(item.getPath()).
                        into(viewHolder.thumb);
            } else {
                if (bitmapCache.get(videoId) == null) {
                    // Cleared first so a recycled row doesn't show the previous clip's image while
                    // loading. A repeat getView before the task completes may start another task;
                    // only the first result is cached.
                    viewHolder.thumb.setImageBitmap(null);
                    new ThumbnailTask(videoId, viewHolder.thumb,
                            viewHolder.videoDuration, item.getPath(),
                            0L /* the clip's start */).execute();
                } else {
                    viewHolder.thumb.setImageBitmap(bitmapCache.get(videoId));
                }
            }

            // Spaces are removed from the formatted size.
            viewHolder.videoSize.setText(FileExtensions.formatFileSize(item.getSizeBytes())
                    .replace(" ", ""));
            // For example, a length of 90000 ms with a pending size of 10000 displays a duration
            // of 80000.
            viewHolder.videoDuration.setText(TimeFormatter.formatDuration(item.getLengthMs() - item.getPendingSize()));
            viewHolder.videoTitle.setText(item.getExtension());
        }

        return view;
    }

    /**
     * The id is read before removal because it comes from the item at that position; it is used to
     * drop the cached thumbnail. Out-of-range positions are ignored.
     */
    public void removeItem(int position) {
        if (items != null && position < items.size() && position >= 0) {
            long removedId = getItemId(position);
            items.remove(position);
            bitmapCache.remove(removedId);
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Appends in order; null or empty input changes nothing and triggers no refresh.
     */
    public void addItems(List<FileVideoSettings> list) {
        if (list != null && !list.isEmpty()) {
            if (items == null) {
                items = new ArrayList<>();
            }

            items.addAll(list);
            notifyDataSetChanged();
        }
    }

    /**
     * Drops items whose path is empty or is not an existing file. The iterator allows removal
     * during the loop, and the view is refreshed only if something was removed.
     */
    public void removeMissingFiles() {
        if (items != null && !items.isEmpty()) {
            boolean changed = false;
            Iterator<FileVideoSettings> iterator = items.iterator();

            while (iterator.hasNext()) {
                VideoSettings video = iterator.next();
                if (TextUtils.isEmpty(video.getPath()) || !(new File(video.getPath())).exists()) {
                    iterator.remove();
                    changed = true;
                }
            }

            if (changed) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Called when a row is dragged to a new spot; Collections.swap throws
     * IndexOutOfBoundsException for positions outside the list.
     */
    @Override
    public void swapItems(int originalPosition, int newPosition) {
        if (items != null && !items.isEmpty()) {
            Collections.swap(items, originalPosition, newPosition);
            notifyDataSetChanged();
        }
    }

    private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        Object tag;
        ImageView thumb;
        View view;
        String path;
        long frameTime;

        ThumbnailTask(Object tag, ImageView thumb,
                      View view, String path, long frameTime) {
            this.tag = tag;
            this.thumb = thumb;
            this.view = view;
            this.path = path;
            this.frameTime = frameTime;
        }

        protected Bitmap doInBackground(Void... unused) {
            return VideoThumbnails.getThumbnail(context, path, frameTime, -1, -1);
        }

        /**
         * Runs on the main thread. The bitmap is stored and shown only if the duration view still
         * holds this task's tag object, compared by reference, and nothing is cached yet for that
         * id; otherwise the result is dropped.
         */
        protected void onPostExecute(Bitmap bitmap) {
            if (thumb != null && view != null && tag == view.getTag() &&
                    !bitmapCache.containsKey(tag)) {
                bitmapCache.put(tag, bitmap);
                thumb.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Holds one row's views; ButterKnife fills them through
     * MergerListAdapter$ViewHolder_ViewBinding.
     */
    class ViewHolder {
        @BindView(R.id.video_thumb)
        ImageView thumb;
        @BindView(R.id.video_size)
        TextView videoSize;
        @BindView(R.id.video_duration)
        TextView videoDuration;
        @BindView(R.id.video_title)
        TextView videoTitle;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
