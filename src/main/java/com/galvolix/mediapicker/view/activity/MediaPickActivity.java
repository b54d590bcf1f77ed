/*
 * Builds its own screen in code: a list of video display names above a done button. On first
 * creation it starts PermissionsRequestActivity for storage access and fills the list only after
 * an OK result; a recreated activity reloads only if the permission is already held. The done
 * button collects the ticked paths and either launches the target activity or sets them as the
 * result, then finishes.
 */
package com.galvolix.mediapicker.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvolix.videomerger.R;

import java.util.ArrayList;

/**
 * Lists the device's videos to tick and hands their paths back under "data": to the target
 * activity (with ARG_RETURN_DATA) when one is given, else as this activity's result. Storage
 * permission is asked first through PermissionsRequestActivity; without it the picker finishes.
 */
public class MediaPickActivity extends AppCompatActivity {
    private static final int REQUEST_PERMISSIONS = 1;
    private static final String EXTRA_TARGET = "target";
    private static final String EXTRA_MULTIPLE = "multiple";
    private static final String EXTRA_TITLE = "title";

    /**
     * Kept parallel to the adapter: row i shows the display name of the video whose path is
     * paths.get(i), and loadVideos fills both in one pass.
     */
    private final ArrayList<String> paths = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;

    /**
     * The two ints and the fifth argument are accepted for the callers; the picker always lists
     * videos without a limit.
     */
    public static Intent createIntent(Activity activity, int mediaType, int maxCount, Class<?> targetActivity,
                                      String[] selected, boolean multiple, String title) {
        return new Intent(activity, MediaPickActivity.class)
                .putExtra(EXTRA_TARGET, targetActivity)
                .putExtra(EXTRA_MULTIPLE, multiple)
                .putExtra(EXTRA_TITLE, title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(this);
        // Multiple choice is the default when the extra is missing; single mode still uses the
        // multiple-choice row layout below.
        listView.setChoiceMode(getIntent().getBooleanExtra(EXTRA_MULTIPLE, true)
                ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        listView.setAdapter(adapter);
        // Height 0 with weight 1 lets the list take all the space the done button leaves.
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button done = new Button(this);
        done.setText(R.string.mpick_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnPicked();
            }
        });
        root.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        // Asking only when savedInstanceState is null keeps a rotation from starting a second
        // permission request.
        if (savedInstanceState == null) {
            startActivityForResult(PermissionsRequestActivity.newIntent(this,
                    PermissionsRequestActivity.STORAGE_PERMISSIONS,
                    new String[]{getString(R.string.mpick_permission_rationale),
                            getString(R.string.mpick_permission_settings)}), REQUEST_PERMISSIONS);
        } else if (PermissionsRequestActivity.hasStoragePermissions(this)) {
            loadVideos();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PERMISSIONS) {
            // Any answer other than RESULT_OK, including backing out of the permission screen,
            // closes the picker.
            if (resultCode == Activity.RESULT_OK) {
                loadVideos();
            } else {
                finish();
            }
        }
    }

    /**
     * The newest videos first.
     */
    private void loadVideos() {
        paths.clear();
        adapter.clear();
        // Column 0 is the file path and column 1 the display name, matching the projection order;
        // newest first comes from DATE_ADDED DESC. A null cursor leaves both lists empty.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME},
                null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    paths.add(cursor.getString(0));
                    adapter.add(cursor.getString(1));
                }
            } finally {
                // Closing in finally releases the cursor even if reading a row throws.
                cursor.close();
            }
        }
    }

    private void returnPicked() {
        ArrayList<String> picked = new ArrayList<>();
        // The checked array is sparse and keyed by row position; checked.get(i) is false for rows
        // that were never ticked.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < paths.size(); i++) {
            if (checked.get(i)) {
                picked.add(paths.get(i));
            }
        }
        // With nothing ticked the picker just finishes without setting a result, so a caller
        // waiting for one gets RESULT_CANCELED.
        if (picked.isEmpty()) {
            finish();
            return;
        }
        // A Class is Serializable, which is how createIntent stored it; with a target, the paths
        // go to that activity and no result is set here.
        Class<?> target = (Class<?>) getIntent().getSerializableExtra(EXTRA_TARGET);
        if (target != null) {
            startActivity(new Intent(this, target)
                    .putExtra("ARG_RETURN_DATA", true)
                    .putStringArrayListExtra("data", picked));
        } else {
            setResult(Activity.RESULT_OK, new Intent().putStringArrayListExtra("data", picked));
        }
        finish();
    }
}
