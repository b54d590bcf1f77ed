/*
 * Reads a typed value from a Bundle, falling back to a default, and stores one value under the key
 * "value" using the put method that fits its runtime type.
 */
package app.measurement;

import android.os.Bundle;

public final class BundleUtils {
    public static <T extends Object> T getBundleValue(Bundle bundle, String field, Class<T> exp_class, T default_value) {
        Object return_val = bundle.get(field);
        // A missing key and a key mapped to null both yield default_value.
        if (return_val == null) {
            return default_value;
        }
        // Subclasses are accepted too: with exp_class Number, a stored Long is returned.
        if (exp_class.isAssignableFrom(return_val.getClass())) {
            return (T) return_val;
        }
        throw new IllegalStateException(String.format("Invalid conditional user property field type. '%s' expected [%s] but was [%s]", new Object[]{field, exp_class.getCanonicalName(), return_val.getClass().getCanonicalName()}));
    }

    public static void putBundleValue(Bundle bundle, Object val) {
        if (val instanceof Double) {
            bundle.putDouble("value", ((Double) val).doubleValue());
        } else if (val instanceof Long) {
            bundle.putLong("value", ((Long) val).longValue());
        } else {
            // Any other type goes in as a string, so an Integer 5 is stored as "5"; a null val
            // throws NullPointerException here.
            bundle.putString("value", val.toString());
        }
    }
}
