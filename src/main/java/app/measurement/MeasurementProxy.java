/*
 * Declares a Bundle-based client contract. Conditional properties are set from one Bundle and
 * listed as Bundles, user properties come back as a String-keyed map, and app, version and session
 * values are plain getters.
 */
package app.measurement;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface MeasurementProxy {
    void clearConditionalUserProperty(String name, String origin, Bundle params);

    List<Bundle> getConditionalUserProperties(String origin, String name);

    String getAppIdentifier();

    String getAppName();

    int getMaxUserProperties(String origin);

    String getGmpAppId();

    String getAppVersion();

    Map<String, Object> getUserProperties(String origin, String name, boolean includeInternal);

    long getSessionStartTime();


    void logEvent(String origin, String name, Bundle params);

    void setConditionalUserProperty(Bundle bundle);

    void clearUserIdentifier(String id);

    void setUserIdentifier(String id);
}
