/*
 * Declares a single callback receiving a Context and an Intent.
 */
package app.measurement;

import android.content.Context;
import android.content.Intent;

public interface IntentReceiver {
    void onReceive(Context context, Intent intent);
}
