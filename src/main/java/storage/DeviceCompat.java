package storage;

import android.os.Build;

public final class DeviceCompat {
    private DeviceCompat() {
    }

    /** Android 10 (Q) and later: apps write to shared media folders through MediaStore. */
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
