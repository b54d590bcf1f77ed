package utils;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects and deletes the files in the app's cache folder: temp files (.tmp, names starting with
 * "tmp" or "temp"), log files (.log) and all other cache files, each kind when its flag is set.
 */
public class CacheManager {
    private final File cacheDir;
    private final List<File> collected = new ArrayList<>();
    private boolean clearTempFiles;
    private boolean clearLogFiles;
    private boolean clearCacheFiles;

    public CacheManager(Context context) {
        cacheDir = context.getCacheDir();
    }

    public void setClearTempFiles(boolean clearTempFiles) {
        this.clearTempFiles = clearTempFiles;
    }

    public void setClearLogFiles(boolean clearLogFiles) {
        this.clearLogFiles = clearLogFiles;
    }

    public void setClearCacheFiles(boolean clearCacheFiles) {
        this.clearCacheFiles = clearCacheFiles;
    }

    public void collect() {
        collected.clear();
        collect(cacheDir);
    }

    private void collect(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file);
                continue;
            }
            String name = file.getName().toLowerCase();
            boolean temp = name.endsWith(".tmp") || name.startsWith("tmp") || name.startsWith("temp");
            boolean log = name.endsWith(".log");
            if (temp ? clearTempFiles : (log ? clearLogFiles : clearCacheFiles)) {
                collected.add(file);
            }
        }
    }

    public void clean() {
        for (File file : collected) {
            file.delete();
        }
        collected.clear();
    }
}
