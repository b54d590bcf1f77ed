/*
 * Holds one conversion job: the ffmpeg command, the file it writes, the clip length, how far the
 * job has got, and its status. fromCommand fills a new task, clone makes a shallow copy, and
 * writeToParcel with the Parcel constructor carry a task between components through CREATOR.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import command.CommandBuilder;

/**
 * One conversion: an ffmpeg command, its output file and its state in EvnoMexService.
 * duration and position are in milliseconds.
 */
public class ConvertTask implements Parcelable, Cloneable {

    /**
     * A parcel carries the status as its ordinal, so reordering or inserting constants changes
     * what an older parcel decodes to.
     */
    public enum TaskStatus {
        PENDING, RUNNING, SUCCESS, FAIL, CANCEL, NO_LEFT_SPACE_ERROR
    }

    public String processId;
    public int duration;
    /**
     * A finished run leaves position equal to duration, e.g. 1000 of 1000 in ConvertTest.
     */
    public int position;
    public String title;
    public String outputPath;
    public String message;
    public CommandBuilder command;
    public TaskStatus status = TaskStatus.PENDING;

    public ConvertTask() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A change to one side must
     * be made on the other, and in VideoTask, which reads its own field after these.
     */
    protected ConvertTask(Parcel in) {
        processId = in.readString();
        duration = in.readInt();
        position = in.readInt();
        title = in.readString();
        outputPath = in.readString();
        message = in.readString();
        command = in.readParcelable(CommandBuilder.class.getClassLoader());
        status = TaskStatus.values()[in.readInt()];
    }

    /**
     * The title is the output file's name.
     */
    public static ConvertTask fromCommand(CommandBuilder command, String outputPath, int duration) {
        ConvertTask task = new ConvertTask();
        task.command = command;
        task.outputPath = outputPath;
        task.duration = duration;
        task.title = new File(outputPath).getName();
        return task;
    }

    public static ConvertTask copyOf(ConvertTask task) {
        // The copy is shallow, so it shares the same CommandBuilder object.
        return task.clone();
    }

    @Override
    public ConvertTask clone() {
        try {
            return (ConvertTask) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(processId);
        dest.writeInt(duration);
        dest.writeInt(position);
        dest.writeString(title);
        dest.writeString(outputPath);
        dest.writeString(message);
        dest.writeParcelable(command, flags);
        dest.writeInt(status.ordinal());
    }

    public static final Creator<ConvertTask> CREATOR = new Creator<ConvertTask>() {
        @Override
        public ConvertTask createFromParcel(Parcel in) {
            return new ConvertTask(in);
        }

        @Override
        public ConvertTask[] newArray(int size) {
            return new ConvertTask[size];
        }
    };
}
