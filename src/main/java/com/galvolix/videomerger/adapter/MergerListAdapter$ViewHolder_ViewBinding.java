/*
 * Finds the four views of one merge list row by id and stores them in a
 * MergerListAdapter.ViewHolder; ButterKnife.bind in the holder's constructor uses this class. A
 * missing id or a mismatched view type throws at bind time.
 */
package com.galvolix.videomerger.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvolix.videomerger.R;

public class MergerListAdapter$ViewHolder_ViewBinding implements Unbinder {

    public MergerListAdapter$ViewHolder_ViewBinding(MergerListAdapter.ViewHolder target, View source) {
        target.videoSize = Utils.findRequiredViewAsType(source, R.id.video_size, "field 'videoSize'", TextView.class);
        target.videoDuration = Utils.findRequiredViewAsType(source, R.id.video_duration, "field 'videoDuration'", TextView.class);
        target.videoTitle = Utils.findRequiredViewAsType(source, R.id.video_title, "field 'videoTitle'", TextView.class);
        target.thumb = Utils.findRequiredViewAsType(source, R.id.video_thumb, "field 'thumb'", ImageView.class);
    }

    /**
     * Does nothing, so the holder keeps its views.
     */
    @Override
    public void unbind() {

    }
}
