/*
 * Looks up string resources by name and maps a value from one parallel array to another.
 */
package app.measurement;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.internal.cOM7;

import resources.StringResourceReader;

public final class ResourceUtils {
    public static String getStringResourceByName(Context context, String name) {
        try {
            return new StringResourceReader(context).getString(name);
        } catch (Resources.NotFoundException e) {
            // Only a missing resource yields null; any other exception from StringResourceReader
            // propagates.
            return null;
        }
    }

    // Returns the entry of map_values at the index of the first entry of possible_values equal to value.
    public static String findMatchingValue(String value, String[] possible_values, String[] map_values) {
        cOM7.case__2(possible_values);
        cOM7.case__2(map_values);
        // Only up to the shorter length is scanned. With possible {"a","b","c"}, map {"x","y"} and
        // value "c", len is 2, so null is returned.
        int len = Math.min(map_values.length, possible_values.length);
        for (int i = 0; i < len; i++) {
            // The reference check lets a null value match a null entry.
            if (value == possible_values[i] || (value != null && value.equals(possible_values[i]))) {
                return map_values[i];
            }
        }
        return null;
    }
}
