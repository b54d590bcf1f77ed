/*
 * Rebuilds a COm2 from a Parcel. It reads tagged fields up to the end position given by
 * ParcelReader.readObjectEnd, then passes the collected name, LpT2, origin and timestamp to the
 * COm2 constructor.
 */
package app.measurement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.measurement.internal.COm2;
import com.google.android.gms.measurement.internal.LpT2;

import parcels.ParcelReader;

public final class ConditionalPropertyCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readObjectEnd(parcel);
        String name = null;
        LpT2 params = null;
        String origin = null;
        long timestamp = 0;
        // Fields may arrive in any order. A repeated id overwrites the earlier value, and a field
        // that never appears stays null or 0.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 2:
                    name = ParcelReader.readString(parcel, header);
                    break;
                case 3:
                    params = ParcelReader.readParcelable(parcel, header, LpT2.CREATOR);
                    break;
                case 4:
                    origin = ParcelReader.readString(parcel, header);
                    break;
                case 5:
                    timestamp = ParcelReader.readLong(parcel, header);
                    break;
                default:
                    // Ids other than 2 to 5 go to skipField rather than being read into a
                    // variable.
                    ParcelReader.skipField(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new COm2(name, params, origin, timestamp);
    }

    @Override
    public final Object[] newArray(int size) {
        // Elements start as null.
        return new COm2[size];
    }
}
