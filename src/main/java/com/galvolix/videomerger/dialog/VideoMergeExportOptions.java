/*
 * Builds an export dialog in code with three labelled spinners, one each for resolution, quality
 * and frame rate, filled from the given lists and preselected at the given indexes. Pressing
 * export passes the same three lists back with each spinner's current position, so the caller
 * reads the choice as list.get(index).
 */
package com.galvolix.videomerger.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.videomerger.R;

import java.util.ArrayList;

import utils.DimensionUtils;

/**
 * Lets the user pick the resolution, quality and frame rate of the merged video. Export answers
 * the listener with the lists and the chosen indexes; cancel does nothing.
 */
public class VideoMergeExportOptions {

    public interface OnExportListener {
        void onExport(ArrayList<String> resolutions, int selectedResIndex, ArrayList<String> qualities,
                      int selectedQualityIndex, ArrayList<String> fps, int selectedFpsIndex);
    }

    public static void show(Activity activity, final ArrayList<String> resolutions, int resIndex,
                            final ArrayList<String> qualities, int qualityIndex, final ArrayList<String> fps, int fpsIndex,
                            boolean cancelable, final OnExportListener listener) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 20 dp is converted to pixels for this screen and applied on the left, top and right
        // only.
        int padding = DimensionUtils.dpToPx(activity, 20);
        layout.setPadding(padding, padding, padding, 0);
        final Spinner resSpinner = addSpinner(layout, R.string.export_resolution, resolutions, resIndex);
        final Spinner qualitySpinner = addSpinner(layout, R.string.export_quality, qualities, qualityIndex);
        final Spinner fpsSpinner = addSpinner(layout, R.string.export_frame_rate, fps, fpsIndex);

        // cancelable decides whether back or a touch outside closes the dialog; the cancel button
        // closes it in either case without calling the listener.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.export_options_title)
                .setView(layout)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.export, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onExport(resolutions, resSpinner.getSelectedItemPosition(), qualities,
                                qualitySpinner.getSelectedItemPosition(), fps, fpsSpinner.getSelectedItemPosition());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Adds the label text view and then its spinner to layout, so the order of calls in show sets
     * the order on screen.
     */
    private static Spinner addSpinner(LinearLayout layout, int label, ArrayList<String> items, int selected) {
        TextView title = new TextView(layout.getContext());
        title.setText(label);
        layout.addView(title);
        Spinner spinner = new Spinner(layout.getContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(layout.getContext(), android.R.layout.simple_spinner_item, items);
        // The closed spinner uses the compact item layout, and the open list uses the dropdown
        // layout.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Preselects the caller's index, so reopening the dialog with the last choice shows that
        // choice again.
        spinner.setSelection(selected);
        layout.addView(spinner);
        return spinner;
    }
}
