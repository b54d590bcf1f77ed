package helpers;

import android.content.Context;

import com.galvolix.videomerger.R;

/**
 * The app's ad configuration: the native ad unit shown on the main screen.
 */
public final class AdConfig {
    private static String adUnitId;

    private AdConfig() {
    }

    public static void init(Context context) {
        adUnitId = context.getString(R.string.native_ad_unit_id);
    }

    public static String getAdUnitId() {
        return adUnitId;
    }
}
