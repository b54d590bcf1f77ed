/*
 * Adds subFolder, the name of the output's parent folder, to a task and parcels it after the base
 * fields.
 */
package model;

import android.os.Parcel;

import java.io.File;

import command.CommandBuilder;

/**
 * A task whose output is published through MediaStore on scoped storage, under the media folder's
 * subFolder (the output's parent folder name).
 */
public class VideoTask extends ConvertTask {

    public String subFolder;

    public VideoTask() {
    }

    protected VideoTask(Parcel in) {
        super(in);
        subFolder = in.readString();
    }

    /**
     * Unlike fromCommand, this takes the title as given rather than from the file name.
     */
    public static VideoTask create(CommandBuilder command, String outputPath, int duration, String title) {
        VideoTask task = new VideoTask();
        task.command = command;
        task.outputPath = outputPath;
        task.duration = duration;
        task.title = title;
        // outputPath needs a parent folder; e.g. /x/Merged/a.mp4 gives Merged.
        task.subFolder = new File(outputPath).getParentFile().getName();
        return task;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(subFolder);
    }

    /**
     * Hides the base CREATOR so that a VideoTask unparcels as a VideoTask, with its subFolder.
     */
    public static final Creator<VideoTask> CREATOR = new Creator<VideoTask>() {
        @Override
        public VideoTask createFromParcel(Parcel in) {
            return new VideoTask(in);
        }

        @Override
        public VideoTask[] newArray(int size) {
            return new VideoTask[size];
        }
    };
}
