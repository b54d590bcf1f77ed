/*
 * Fills MergeActivity's draggable list and merge button fields from the given view by id; a
 * missing view or a view of the wrong type throws at bind time.
 */
package com.galvolix.videomerger.activity;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvolix.videomerger.R;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

public class MergeActivity_ViewBinding implements Unbinder {

    public MergeActivity_ViewBinding(MergeActivity target, View source) {
        target.mDList = Utils.findRequiredViewAsType(source, R.id.d_list, "field 'mDList'", DynamicListView.class);
        target.mMerge = Utils.findRequiredViewAsType(source, R.id.btn_merge, "field 'mMerge'", LinearLayout.class);

    }

    /**
     * Empty, so the bound fields stay set.
     */
    @Override
    public void unbind() {

    }
}
