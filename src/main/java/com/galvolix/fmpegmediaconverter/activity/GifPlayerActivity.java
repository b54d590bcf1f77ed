/*
 * Plays a GIF file full screen: play passes the absolute path as an extra, and onCreate loads it
 * with Glide into an ImageView that is the whole content view.
 */
package com.galvolix.fmpegmediaconverter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Shows a GIF file, animated, across the screen.
 */
public class GifPlayerActivity extends AppCompatActivity {

    private static final String EXTRA_PATH = "path";

    public static void play(Context context, File file) {
        context.startActivity(new Intent(context, GifPlayerActivity.class)
                .putExtra(EXTRA_PATH, file.getAbsolutePath()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        setContentView(imageView);
        // asGif keeps the animation, and Glide.with(this) ties the load to this activity's
        // lifecycle.
        Glide.with(this).asGif().load(new File(getIntent().getStringExtra(EXTRA_PATH))).into(imageView);
    }
}
