/*
 * Shows one row per task passed in the launching intent, through ConvertRecyclerAdapter, and acts
 * on a row's open or share action using the task's output path. Opening picks a viewer by file
 * type: GIF files go to GifPlayerActivity, video to VideoPlayer, audio to FileOpener, and anything
 * else to a generic open intent. Sharing goes through a chooser, or shows a toast when no app can
 * take the file.
 */
package com.galvolix.fmpegmediaconverter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvolix.videomerger.R;
import com.galvolix.videomerger.activity.BaseActivity;
import com.galvolix.videoplayer.player.VideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.evnomex.ui.ConvertRecyclerAdapter;
import files.FileExtensions;
import model.ConvertTask;
import res.StringIds;
import utils.FileUtils;
import viewer.FileOpener;

/**
 * Lists the tasks of a finished run with their result; a successful file can be opened or shared.
 */
public class ConvertReportActivity extends BaseActivity {

    private static final String EXTRA_TASKS = "tasks";
    private static final String EXTRA_BANNER_ID = "bannerId";

    /**
     * Tasks travel as a Parcelable array, and onCreate reads them back under the same key, so
     * ConvertTask has to stay Parcelable.
     */
    public static Intent createIntent(Context context, ConvertTask[] tasks, String bannerId) {
        return new Intent(context, ConvertReportActivity.class)
                .putExtra(EXTRA_TASKS, tasks)
                .putExtra(EXTRA_BANNER_ID, bannerId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert_report);
        List<ConvertTask> tasks = new ArrayList<>();
        // A launch without the extra gives an empty list instead of a crash; each element is cast
        // back to ConvertTask.
        Parcelable[] extra = getIntent().getParcelableArrayExtra(EXTRA_TASKS);
        if (extra != null) {
            for (Parcelable task : extra) {
                tasks.add((ConvertTask) task);
            }
        }
        ConvertRecyclerAdapter adapter = new ConvertRecyclerAdapter(tasks);
        adapter.setListener(new ConvertRecyclerAdapter.TaskActionListener() {
            @Override
            public void onOpen(ConvertTask task) {
                open(task.outputPath);
            }

            @Override
            public void onShare(ConvertTask task) {
                share(task.outputPath);
            }
        });
        RecyclerView list = findViewById(R.id.report_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    private void open(String path) {
        // The GIF check comes first because getMediaType reports only audio or video, so a GIF
        // would otherwise fall to the generic open intent.
        if ("image/gif".equalsIgnoreCase(FileExtensions.getMimeType(new File(path)))) {
            GifPlayerActivity.play(this, new File(path));
            return;
        }
        switch (FileExtensions.getMediaType(path)) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                FileOpener.openFile(this, path);
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                VideoPlayer.play(this, path, FileExtensions.getFileName(path));
                break;
            // Images, documents and files with no known extension land here, since getMediaType
            // gives MEDIA_TYPE_NONE for them.
            default:
                startActivity(FileUtils.createOpenIntent(this, path));
                break;
        }
    }

    private void share(String path) {
        Intent intent = FileUtils.createShareIntent(this, path);
        // A null intent, or one that no installed app can handle, ends in a short toast instead of
        // an empty chooser.
        if (intent != null && intent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, getString(StringIds.SHARE_CHOOSER_TITLE)));
        } else {
            Toast.makeText(getApplicationContext(), StringIds.NO_APP_FOUND, Toast.LENGTH_SHORT).show();
        }
    }
}
