/*
 * Holds an ffmpeg argument list together with an output folder, name and length that travel with
 * it but are not arguments. Builder collects arguments in call order, and build freezes them into
 * a command. edit copies a command so that an Editor can change single arguments through
 * Arg.setValue without touching the source. A command can be sent through a Parcel, argument
 * strings first.
 */
package command;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An ffmpeg command as ordered arguments, without the leading "ffmpeg". The last argument is the
 * output path.
 */
public class CommandBuilder implements Parcelable {

    private final ArrayList<Arg> args;
    private final String folder;
    private final String name;
    private final int length;

    private CommandBuilder(ArrayList<Arg> args, String folder, String name, int length) {
        this.args = args;
        this.folder = folder;
        this.name = name;
        this.length = length;
    }

    /**
     * Returns a fresh list of the string values on each call, so changes to it do not reach the
     * command.
     */
    public List<String> getArgs() {
        List<String> list = new ArrayList<>();
        for (Arg arg : args) {
            list.add(arg.value);
        }
        return list;
    }

    /** Edits a copy; this command stays as it is. */
    public Editor edit() {
        // Copying through the plain strings makes new Arg objects, so setValue on an edited Arg
        // leaves this command's arguments as they were.
        return new Editor(new CommandBuilder(toArgs(getArgs()), folder, name, length));
    }

    private static ArrayList<Arg> toArgs(List<String> values) {
        ArrayList<Arg> list = new ArrayList<>();
        for (String value : values) {
            list.add(new Arg(value));
        }
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (arguments, folder, name, length) must match the read order in
        // createFromParcel.
        dest.writeStringList(getArgs());
        dest.writeString(folder);
        dest.writeString(name);
        dest.writeInt(length);
    }

    public static final Creator<CommandBuilder> CREATOR = new Creator<CommandBuilder>() {
        @Override
        public CommandBuilder createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads happen in the order
            // writeToParcel wrote them.
            return new CommandBuilder(toArgs(in.createStringArrayList()), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public CommandBuilder[] newArray(int size) {
            return new CommandBuilder[size];
        }
    };

    public static class Arg {
        private String value;

        Arg(String value) {
            this.value = value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public static class Builder {
        private final ArrayList<Arg> args = new ArrayList<>();
        private String folder;
        private String name;
        private int length;

        /**
         * Empties only the arguments; the folder, name and length set by setOutput stay.
         */
        public void clear() {
            args.clear();
        }

        /**
         * Adds the key, then the value; a null or empty one is left out (a flag without value, or
         * a bare value such as the output path).
         */
        public void addArg(String key, String value) {
            // For example, addArg("-i", "in.mp4") adds two arguments, while addArg("-y", null)
            // adds only "-y".
            if (!TextUtils.isEmpty(key)) {
                args.add(new Arg(key));
            }
            if (!TextUtils.isEmpty(value)) {
                args.add(new Arg(value));
            }
        }

        public void setOutput(String folder, String name, int length) {
            this.folder = folder;
            this.name = name;
            this.length = length;
        }

        /** overwrite adds -y, so ffmpeg replaces an existing file instead of asking on stdin. */
        public void addOutputFile(String path, boolean overwrite) {
            if (overwrite) {
                addArg("-y", null);
            }
            // The path goes in as a bare value, so this has to be the last call before build for
            // it to stay the final argument.
            addArg(null, path);
        }

        public void setVideoEncoding(String[] encoding) {
            // The encoder array is appended as it is, e.g. the one from
            // VideoConfig.getVideoEncoding.
            args.addAll(toArgs(Arrays.asList(encoding)));
        }

        public CommandBuilder build() {
            // The list is copied, so arguments added to the builder later do not change a built
            // command.
            return new CommandBuilder(new ArrayList<>(args), folder, name, length);
        }
    }

    public static class Editor {
        private final CommandBuilder command;

        private Editor(CommandBuilder command) {
            this.command = command;
        }

        public int size() {
            return command.args.size();
        }

        public Arg get(int index) {
            return command.args.get(index);
        }

        public CommandBuilder build() {
            return command;
        }
    }
}
