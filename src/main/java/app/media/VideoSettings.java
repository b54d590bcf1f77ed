package app.media;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.galvolix.audiovideoconfig.ResolutionUtils;

import java.util.Locale;

/**
 * Parcelable media metadata. Most string setters turn null or the literal text "null" (any case)
 * into "", but setSubtitle and setBitrate store what they are given.
 */
public class VideoSettings implements Parcelable {
    private String codec;
    private String container;
    private String title;
    private String audioCodec;
    private String resolution;
    private String duration;
    private String mimeType;
    private String name;
    private String previewPath;
    private int rotation;
    private boolean audioEnabled;
    private String subtitle;
    private long fileSize;
    private Orientation orientation;
    private long lastModified;
    private int version;
    private String bitrate;
    private String language;
    private boolean hdr;
    private String tag;

    public VideoSettings() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Orientation is not in the
     * parcel, so it stays null here until setResolution is called.
     */
    protected VideoSettings(Parcel in) {
        codec = in.readString();
        container = in.readString();
        title = in.readString();
        audioCodec = in.readString();
        resolution = in.readString();
        duration = in.readString();
        mimeType = in.readString();
        name = in.readString();
        previewPath = in.readString();
        rotation = in.readInt();
        audioEnabled = in.readByte() != 0;
        subtitle = in.readString();
        fileSize = in.readLong();
        lastModified = in.readLong();
        version = in.readInt();
        bitrate = in.readString();
        language = in.readString();
        hdr = in.readByte() != 0;
        tag = in.readString();
    }

    public static final Creator<VideoSettings> CREATOR = new Creator<VideoSettings>() {
        @Override
        public VideoSettings createFromParcel(Parcel in) {
            return new VideoSettings(in);
        }

        @Override
        public VideoSettings[] newArray(int size) {
            return new VideoSettings[size];
        }
    };

    // Reads the leading "WIDTHxHEIGHT" token of the resolution.
    private Orientation computeOrientation() {
        if (resolution == null) {
            resolution = "";
        }
        // Stores the lowercased first space-separated token back into resolution, so "1920X1080
        // (16:9)" becomes "1920x1080".
        resolution = resolution.toLowerCase().split(" ")[0];
        int width = -1;
        int height = -1;
        if (resolution != null) {
            String[] split = resolution.split("x");
            if (split.length == 2) {
                try {
                    int parseInt = Integer.parseInt(split[0]);
                    height = Integer.parseInt(split[1]);
                    // Width is assigned only after both halves parse, so a failure never leaves
                    // one side set.
                    width = parseInt;
                } catch (NumberFormatException e) {
                    // A token that splits into two parts but doesn't parse, or has a side of zero
                    // or less, counts as landscape.
                    return Orientation.LANDSCAPE;
                }
                if (width <= 0 || height <= 0) {
                    return Orientation.LANDSCAPE;
                }
            }
        }
        // 1080x1920 gives portrait, 1920x1080 landscape and 720x720 square.
        return width < height ? Orientation.PORTRAIT : width == height ? Orientation.SQUARE : Orientation.LANDSCAPE;
    }

    // Swaps width and height unless the rotation is a multiple of 180 degrees.
    protected static String rotateResolution(String str, int i) {
        int degrees;
        // Java's % keeps the sign of the dividend, so a negative angle is shifted up, e.g. -90
        // becomes 270.
        if (i >= 0) {
            degrees = i % 360;
        } else {
            degrees = (i % 360) + 360;
        }
        if (degrees == 0 || degrees == 180) {
            return str;
        }
        // A size that ResolutionUtils can't parse returns the input unchanged. Locale.US keeps
        // ASCII digits, so 90 degrees turns "1920x1080" into "1080x1920".
        Point size = ResolutionUtils.parseResolution(str);
        return size == null ? str : String.format(Locale.US, "%dx%d", Integer.valueOf(size.y), Integer.valueOf(size.x));
    }

    /**
     * Every resolution change recomputes orientation, and computeOrientation may rewrite the
     * stored string.
     */
    public void setResolution(String str) {
        if (str == null || str.equalsIgnoreCase("null")) {
            str = "";
        }
        this.resolution = str;
        this.orientation = computeOrientation();
    }

    public String getTitle() {
        return this.title;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public int getRotation() {
        return this.rotation;
    }

    public void setDuration(String str) {
        if (str == null || str.equalsIgnoreCase("null")) {
            str = "";
        }
        this.duration = str;
    }

    public String getBitrate() {
        return this.bitrate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public void setSubtitle(String str) {
        this.subtitle = str;
    }

    public void setMimeType(String str) {
        if (str == null || str.equalsIgnoreCase("null")) {
            str = "";
        }
        this.mimeType = str;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setAudioCodec(String str) {
        if (str == null || str.equalsIgnoreCase("null")) {
            str = "";
        }
        this.audioCodec = str;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getResolution() {
        return this.resolution;
    }

    public String getCodec() {
        return this.codec;
    }

    public void setCodec(String str) {
        if (str == null || str.equalsIgnoreCase("null")) {
            str = "";
        }
        this.codec = str;
    }

    public void setName(String str) {
        if (str == null || str.equalsIgnoreCase("null")) {
            str = "";
        }
        this.name = str;
    }

    public void setBitrate(String str) {
        this.bitrate = str;
    }

    /**
     * A null or non-numeric value gives 0, because parseInt throws NumberFormatException for both.
     * Otherwise the angle is reduced modulo 360, so 450 gives 90 and -90 gives 270.
     */
    public void setRotation(String str) {
        int i;
        try {
            int parseInt = Integer.parseInt(str);
            this.rotation = parseInt;
            if (parseInt < 0) {
                i = (parseInt % 360) + 360;
            } else {
                i = parseInt % 360;
            }
            this.rotation = i;
        } catch (NumberFormatException e) {
            this.rotation = 0;
        }
    }

    public void setTag(String str) {
        if (str == null || str.equalsIgnoreCase("null")) {
            str = "";
        }
        this.tag = str;
    }

    public Orientation getOrientation() {
        return this.orientation;
    }

    public String getContainer() {
        return this.container;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public boolean isAudioEnabled() {
        return this.audioEnabled;
    }

    public void setContainer(String str) {
        if (str == null || str.equalsIgnoreCase("null")) {
            str = "";
        }
        this.container = str;
    }

    public String getDuration() {
        return this.duration;
    }

    public void setTitle(String str) {
        if (str == null || str.equalsIgnoreCase("null")) {
            str = "";
        }
        this.title = str;
    }

    public void setPreviewPath(String str) {
        if (str == null || str.equalsIgnoreCase("null")) {
            str = "";
        }
        this.previewPath = str;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(codec);
        dest.writeString(container);
        dest.writeString(title);
        dest.writeString(audioCodec);
        dest.writeString(resolution);
        dest.writeString(duration);
        dest.writeString(mimeType);
        dest.writeString(name);
        dest.writeString(previewPath);
        dest.writeInt(rotation);
        dest.writeByte((byte) (audioEnabled ? 1 : 0));
        dest.writeString(subtitle);
        dest.writeLong(fileSize);
        dest.writeLong(lastModified);
        dest.writeInt(version);
        dest.writeString(bitrate);
        dest.writeString(language);
        dest.writeByte((byte) (hdr ? 1 : 0));
        dest.writeString(tag);
    }

    public enum Orientation {
        LANDSCAPE,
        PORTRAIT,
        SQUARE
    }
}
