/*
 * Declares a Binder interface, through IInterface, whose calls MeasurementServiceStub unmarshals
 * by transaction code. Each method here matches one code there, and COm2, l9, r8, z8 and Bundle
 * are the parcelled argument types.
 */
package app.measurement;

import android.os.Bundle;
import android.os.IInterface;

import com.google.android.gms.measurement.internal.COm2;
import com.google.android.gms.measurement.internal.l9;
import com.google.android.gms.measurement.internal.r8;
import com.google.android.gms.measurement.internal.z8;

import java.util.List;

public interface MeasurementService extends IInterface {
    void clearConditionalProperty(l9 user_property);

    List<l9> getConditionalPropertiesByOrigin(String app_package_name, String origin, String conditional_event_name);

    List<l9> getConditionalPropertiesFor(String app_package_name, String conditional_event_name, z8 client_data);

    /**
     * Code 9 is the only call whose result goes back as a byte array.
     */
    byte[] getEventBytes(COm2 subscription_event_parcel, String channel_name);

    List<r8> getFilteredUserProperties(String app_package_name, String origin, String conditional_user_property_name, boolean include_internal);

    String getAppInstanceId(z8 client_data);

    /**
     * Code 14. Unlike getFilteredUserProperties, origin comes before app_package_name, and the
     * stub reads the two strings in this order.
     */
    List<r8> getUserPropertiesByName(String origin, String app_package_name, boolean include_internal, z8 client_data);

    List<r8> getUserProperties(z8 client_data, boolean include_internal);

    void logEventWithOrigin(COm2 subscription_event_parcel, String client_name, String sending_app_id);

    void logEvent(COm2 subscription_event_parcel, z8 client_data);

    void onDisconnect(z8 client_data);

    void registerApp(z8 client_data);

    void resetAppInstance(z8 client_data);

    void setConditionalProperty(l9 user_property, z8 client_data);

    void setDefaultEventParameters(Bundle event_parameters_bundle, z8 client_data);

    void setMinimumSessionDuration(z8 client_data);

    /**
     * Code 10 is the only call taking a long, which the stub reads before the three strings.
     */
    void setSessionTimestamp(long timestamp, String app_id, String origin, String destination_origin);

    void setUserProperty(r8 property, z8 client_data);
}
