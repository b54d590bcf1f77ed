/*
 * Holds descriptive metadata for one video and moves it between components as a Parcel. Setting a
 * resolution also recomputes the orientation, and that step rewrites the stored resolution to its
 * first lowercase token. The Parcel constructor and writeToParcel must read and write the same
 * fields in the same order. Orientation is not parcelled, so an unparcelled object has a null
 * orientation until setResolution runs. version, language and hdr are only carried through parcels
 * here.
 */
package app.media;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.galvolix.audiovideoconfig.ResolutionUtils;

import java.util.Locale;

/**
 * Parcelable media metadata. Most string setters turn null or the literal text "null" (any case)
 * into "", but setSubtitle and setPath store what they are given.
 */
public class VideoSettings implements Parcelable {
    private String codec;
    private String container;
    private String extension;
    private String audioCodec;
    private String resolution;
    private String frameRate;
    private String mimeType;
    private String name;
    private String previewPath;
    private int rotation;
    private boolean audioEnabled;
    private String subtitle;
    private long durationMs;
    /**
     * Derived from resolution inside setResolution; no setter assigns it directly.
     */
    private Orientation orientation;
    private long sizeBytes;
    private int version;
    private String path;
    private String language;
    private boolean hdr;
    private String tag;

    public VideoSettings() {
    }

    /**
     * Field order must stay in step with writeToParcel; a mismatch shifts every later read onto
     * the wrong field.
     */
    protected VideoSettings(Parcel in) {
        codec = in.readString();
        container = in.readString();
        extension = in.readString();
        audioCodec = in.readString();
        resolution = in.readString();
        frameRate = in.readString();
        mimeType = in.readString();
        name = in.readString();
        previewPath = in.readString();
        rotation = in.readInt();
        // Booleans travel as one byte, with any nonzero value meaning true.
        audioEnabled = in.readByte() != 0;
        subtitle = in.readString();
        durationMs = in.readLong();
        sizeBytes = in.readLong();
        version = in.readInt();
        path = in.readString();
        language = in.readString();
        hdr = in.readByte() != 0;
        tag = in.readString();
    }

    /**
     * Always builds the base class, so a parcelled FileVideoSettings comes back as a plain
     * VideoSettings.
     */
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
        // Lowercases the text, keeps it up to the first space and stores it back, so "1920X1080
        // hdr" becomes "1920x1080".
        resolution = resolution.toLowerCase().split(" ")[0];
        int width = -1;
        int height = -1;
        if (resolution != null) {
            String[] parts = resolution.split("x");
            // When the token does not split into exactly two parts, width and height stay -1 and
            // the final comparison returns SQUARE; an empty resolution takes this path.
            if (parts.length == 2) {
                try {
                    int parsedWidth = Integer.parseInt(parts[0]);
                    height = Integer.parseInt(parts[1]);
                    width = parsedWidth;
                } catch (NumberFormatException e) {
                    // Non-numeric parts such as "axb" fall back to LANDSCAPE, as do zero or
                    // negative sizes just below.
                    return Orientation.LANDSCAPE;
                }
                if (width <= 0 || height <= 0) {
                    return Orientation.LANDSCAPE;
                }
            }
        }
        // For "1080x1920" width is less than height, giving PORTRAIT; "1920x1080" gives LANDSCAPE.
        return width < height ? Orientation.PORTRAIT : width == height ? Orientation.SQUARE : Orientation.LANDSCAPE;
    }

    // Swaps width and height unless the rotation is a multiple of 180 degrees.
    protected static String rotateResolution(String resolution, int rotation) {
        // Java's % keeps the sign of the dividend, so a negative rotation is lifted by 360: -90
        // gives -90 + 360 = 270.
        int degrees;
        if (rotation >= 0) {
            degrees = rotation % 360;
        } else {
            degrees = (rotation % 360) + 360;
        }
        if (degrees == 0 || degrees == 180) {
            return resolution;
        }
        // If parsing yields null the input is returned unchanged; Locale.US keeps the digits ASCII
        // in the swapped string.
        Point size = ResolutionUtils.parseResolution(resolution);
        return size == null ? resolution : String.format(Locale.US, "%dx%d", size.y, size.x);
    }

    public void setResolution(String resolution) {
        if (resolution == null || resolution.equalsIgnoreCase("null")) {
            resolution = "";
        }
        this.resolution = resolution;
        // Runs after the assignment because computeOrientation both reads and rewrites the
        // resolution field.
        this.orientation = computeOrientation();
    }

    public String getExtension() {
        return this.extension;
    }

    public long getDurationMs() {
        return this.durationMs;
    }

    public int getRotation() {
        return this.rotation;
    }

    public void setFrameRate(String frameRate) {
        if (frameRate == null || frameRate.equalsIgnoreCase("null")) {
            frameRate = "";
        }
        this.frameRate = frameRate;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getSizeBytes() {
        return this.sizeBytes;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setMimeType(String mimeType) {
        if (mimeType == null || mimeType.equalsIgnoreCase("null")) {
            mimeType = "";
        }
        this.mimeType = mimeType;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public void setAudioCodec(String audioCodec) {
        if (audioCodec == null || audioCodec.equalsIgnoreCase("null")) {
            audioCodec = "";
        }
        this.audioCodec = audioCodec;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public String getResolution() {
        return this.resolution;
    }

    public String getCodec() {
        return this.codec;
    }

    public void setCodec(String codec) {
        if (codec == null || codec.equalsIgnoreCase("null")) {
            codec = "";
        }
        this.codec = codec;
    }

    public void setName(String name) {
        if (name == null || name.equalsIgnoreCase("null")) {
            name = "";
        }
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRotation(String rotation) {
        int normalized;
        // A null or non-numeric string makes parseInt throw NumberFormatException, which leaves
        // rotation at 0.
        try {
            int degrees = Integer.parseInt(rotation);
            this.rotation = degrees;
            if (degrees < 0) {
                // Normalizes the same way rotateResolution does: "-90" stores 270 and "450" stores
                // 90.
                normalized = (degrees % 360) + 360;
            } else {
                normalized = degrees % 360;
            }
            this.rotation = normalized;
        } catch (NumberFormatException e) {
            this.rotation = 0;
        }
    }

    public void setTag(String tag) {
        if (tag == null || tag.equalsIgnoreCase("null")) {
            tag = "";
        }
        this.tag = tag;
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

    public void setContainer(String container) {
        if (container == null || container.equalsIgnoreCase("null")) {
            container = "";
        }
        this.container = container;
    }

    public String getFrameRate() {
        return this.frameRate;
    }

    public void setExtension(String extension) {
        if (extension == null || extension.equalsIgnoreCase("null")) {
            extension = "";
        }
        this.extension = extension;
    }

    public void setPreviewPath(String previewPath) {
        if (previewPath == null || previewPath.equalsIgnoreCase("null")) {
            previewPath = "";
        }
        this.previewPath = previewPath;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor field for field, including the single-byte
        // booleans.
        dest.writeString(codec);
        dest.writeString(container);
        dest.writeString(extension);
        dest.writeString(audioCodec);
        dest.writeString(resolution);
        dest.writeString(frameRate);
        dest.writeString(mimeType);
        dest.writeString(name);
        dest.writeString(previewPath);
        dest.writeInt(rotation);
        dest.writeByte((byte) (audioEnabled ? 1 : 0));
        dest.writeString(subtitle);
        dest.writeLong(durationMs);
        dest.writeLong(sizeBytes);
        dest.writeInt(version);
        dest.writeString(path);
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
