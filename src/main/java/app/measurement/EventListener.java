/*
 * Declares a callback taking origin, name, Bundle params and timestamp.
 */
package app.measurement;

import android.os.Bundle;

public interface EventListener {
    void onEvent(String origin, String name, Bundle params, long timestamp);
}
