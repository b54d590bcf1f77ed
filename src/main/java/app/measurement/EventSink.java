/*
 * Declares an event callback with the same signature as EventListener.
 */
package app.measurement;

import android.os.Bundle;

public interface EventSink {
    void onEvent(String origin, String name, Bundle params, long timestamp);
}
