/*
 * Dispatches incoming Binder transactions to the abstract MeasurementService methods that a
 * subclass supplies. The p0 override maps each transaction code to one method and reads that
 * method's arguments from the request parcel in declaration order. It then calls the method and
 * writes a no-exception header into the reply parcel, followed by the result for calls that return
 * one. The class declares no fields, so all behaviour comes from the subclass.
 */
package app.measurement;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.internal.measurement.LpT7;
import com.google.android.gms.internal.measurement.z_2;
import com.google.android.gms.measurement.internal.COm2;
import com.google.android.gms.measurement.internal.l9;
import com.google.android.gms.measurement.internal.r8;
import com.google.android.gms.measurement.internal.z8;

import java.util.List;

public abstract class MeasurementServiceStub extends z_2 implements MeasurementService {
    public MeasurementServiceStub() {
        super("com.google.android.gms.measurement.internal.IMeasurementService");
    }

    // Unmarshals the arguments for the given transaction code and dispatches the call.
    @Override
    protected final boolean p0(int code, Parcel parcel, Parcel parcel2, int flags) {
        // Codes 3 and 8 have no case, so like any unknown code they reach the default branch.
        switch (code) {
            case 1:
                // Java evaluates arguments left to right, so the COm2 is read before the z8.
                // Parcel reads are sequential, so this order must match the order in which the
                // values were written, and reordering these expressions would misparse the parcel.
                logEvent(LpT7.finally__2(parcel, COm2.CREATOR), LpT7.finally__2(parcel, z8.CREATOR));
                // The no-exception header goes first, ahead of any result, because that is the
                // reply layout Parcel.readException expects. It is only written when the call
                // returns without throwing.
                parcel2.writeNoException();
                return true;
            case 2:
                setUserProperty(LpT7.finally__2(parcel, r8.CREATOR), LpT7.finally__2(parcel, z8.CREATOR));
                parcel2.writeNoException();
                return true;
            case 4:
                registerApp(LpT7.finally__2(parcel, z8.CREATOR));
                parcel2.writeNoException();
                return true;
            case 5:
                // After the parcelable come two raw strings, client_name and then sending_app_id.
                logEventWithOrigin(LpT7.finally__2(parcel, COm2.CREATOR), parcel.readString(), parcel.readString());
                parcel2.writeNoException();
                return true;
            case 6:
                resetAppInstance(LpT7.finally__2(parcel, z8.CREATOR));
                parcel2.writeNoException();
                return true;
            case 7:
                // The include_internal flag is read with LpT7.super__2 after the z8.
                List<r8> user_properties = getUserProperties(LpT7.finally__2(parcel, z8.CREATOR), LpT7.super__2(parcel));
                parcel2.writeNoException();
                // writeTypedList writes the size and then each element, and a null list is written
                // as length -1.
                parcel2.writeTypedList(user_properties);
                return true;
            case 9:
                byte[] byte_array_result = getEventBytes(LpT7.finally__2(parcel, COm2.CREATOR), parcel.readString());
                parcel2.writeNoException();
                parcel2.writeByteArray(byte_array_result);
                return true;
            case 10:
                // Reads the long first, then app_id, origin and destination_origin in that order.
                setSessionTimestamp(parcel.readLong(), parcel.readString(), parcel.readString(), parcel.readString());
                parcel2.writeNoException();
                return true;
            case 11:
                String return_value = getAppInstanceId(LpT7.finally__2(parcel, z8.CREATOR));
                parcel2.writeNoException();
                parcel2.writeString(return_value);
                return true;
            case 12:
                setConditionalProperty(LpT7.finally__2(parcel, l9.CREATOR), LpT7.finally__2(parcel, z8.CREATOR));
                parcel2.writeNoException();
                return true;
            case 13:
                clearConditionalProperty(LpT7.finally__2(parcel, l9.CREATOR));
                parcel2.writeNoException();
                return true;
            case 14:
                // Origin precedes app_package_name, matching the interface, and the boolean sits
                // between the strings and the z8.
                List<r8> user_properties_result = getUserPropertiesByName(parcel.readString(), parcel.readString(), LpT7.super__2(parcel), LpT7.finally__2(parcel, z8.CREATOR));
                parcel2.writeNoException();
                parcel2.writeTypedList(user_properties_result);
                return true;
            case 15:
                // Three strings are followed by the boolean, with no z8, unlike code 14.
                List<r8> user_properties_filtered_result = getFilteredUserProperties(parcel.readString(), parcel.readString(), parcel.readString(), LpT7.super__2(parcel));
                parcel2.writeNoException();
                parcel2.writeTypedList(user_properties_filtered_result);
                return true;
            case 16:
                List<l9> conditional_results = getConditionalPropertiesFor(parcel.readString(), parcel.readString(), LpT7.finally__2(parcel, z8.CREATOR));
                parcel2.writeNoException();
                parcel2.writeTypedList(conditional_results);
                return true;
            case 17:
                List<l9> conditional_origins_results = getConditionalPropertiesByOrigin(parcel.readString(), parcel.readString(), parcel.readString());
                parcel2.writeNoException();
                parcel2.writeTypedList(conditional_origins_results);
                return true;
            case 18:
                setMinimumSessionDuration(LpT7.finally__2(parcel, z8.CREATOR));
                parcel2.writeNoException();
                return true;
            case 19:
                // The Bundle is read through the same LpT7 helper as the parcelables, using
                // Bundle.CREATOR.
                setDefaultEventParameters(LpT7.finally__2(parcel, Bundle.CREATOR), LpT7.finally__2(parcel, z8.CREATOR));
                parcel2.writeNoException();
                return true;
            case 20:
                onDisconnect(LpT7.finally__2(parcel, z8.CREATOR));
                parcel2.writeNoException();
                return true;
            default:
                // Returns false without writing to the reply parcel.
                return false;
        }
    }
}
