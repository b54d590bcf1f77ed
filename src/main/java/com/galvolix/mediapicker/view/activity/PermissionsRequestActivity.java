/*
 * Runs a transparent activity that asks for the permissions passed in its intent and finishes with
 * RESULT_OK once all are granted, or RESULT_CANCELED otherwise. Denials are remembered per
 * permission as flags in the app's shared preferences. Those flags decide the next step: a
 * permission never denied goes straight to the system prompt; one denied before gets a rationale
 * dialog or, when the system no longer offers a rationale, a dialog that opens the app settings.
 * onRequestPermissionsResult, onActivityResult and onResume each re-check the grants before
 * choosing the result.
 */
package com.galvolix.mediapicker.view.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import resources.values.strings.MpickStrings;

/**
 * Permissions Request Activity that requests specified list of permissions.
 * It will show the rationale if the permissions were denied. If it's a second denied,
 * then it will show a dialog that opens the Settings page to allow the users to grant the permissions.
 * The activity terminates with RESULT_OK if the permissions were allowed, RESULT_CANCELED otherwise.
 */
public class PermissionsRequestActivity extends AppCompatActivity {
    /**
     * Request codes that tell the system permission callback apart from the return from the
     * settings screen.
     */
    private static final int PERMISSIONS_REQUEST = 1;
    private static final int PERMISSIONS_REQUEST_SETTINGS = 2;

    private static final String EXTRA_MESSAGES = "messages";
    private static final String EXTRA_PERMISSIONS = "permissions";

    /**
     * Same pair that hasStoragePermissions checks, offered so callers can pass it to newIntent.
     */
    public static final String[] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Creates a new intent for the activity.
     *
     * @param parent the parent activity
     * @param permissions the list of permissions to be requested
     * @param messages the message to be shown when the rationale is required
     * @return a new intent for the activity.
     */
    public static Intent newIntent(Activity parent, String[] permissions, String[] messages) {
        // onCreate and the dialog and result handlers read these extras back through getIntent().
        // messages needs at least two entries, the rationale text first and the settings text
        // second, or onCreate finishes at once.
        return new Intent(parent, PermissionsRequestActivity.class)
                .putExtra(EXTRA_PERMISSIONS, permissions)
                .putExtra(EXTRA_MESSAGES, messages);
    }

    // Return true if should show the permissions rationale
    public static boolean shouldShowRationale(Activity activity, String... permissions) {
        // Stops at the first permission that warrants a rationale. An empty list yields false.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    // Check if Storage permission is granted
    public static boolean hasStoragePermissions(Context context) {
        return hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Every permission must be granted, so an empty list yields true. A RuntimeException from the
     * check counts as not granted and ends the loop with false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // Checking the permissions
        for (String permission : permissions) {
            int permissionState;
            try {
                permissionState = ContextCompat.checkSelfPermission(context, permission);
            } catch (RuntimeException re) {
                // Return false so the user has to request the permissions
                return false;
            }
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // We use the preferences to check if the permission had been denied or not.
    private boolean wasDenied(String permission) {
        // Flags live in a preferences file named after the package, under the key "denied_" plus
        // the permission name. A missing key reads as false, meaning never denied.
        SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        return pref.getBoolean("denied_" + permission, false);
    }

    @SuppressLint("ApplySharedPref")
    private void markDenied(String permission) {
        // commit() writes synchronously, so the flag is stored before the activity finishes right
        // after.
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                .edit().putBoolean("denied_" + permission, true).commit();
    }

    private boolean anyDenied(String[] permissions) {
        for (String permission : permissions) {
            if (wasDenied(permission)) {
                return true;
            }
        }
        return false;
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri
                .fromParts("package", getPackageName(), null));
        // Falls back to the general settings screen when no activity handles the app-details
        // action.
        if (intent.resolveActivity(getPackageManager()) == null) {
            intent = new Intent(Settings.ACTION_SETTINGS);
        }
        // Returning from settings lands in onActivityResult with PERMISSIONS_REQUEST_SETTINGS,
        // which decides the result.
        startActivityForResult(intent, PERMISSIONS_REQUEST_SETTINGS);
    }

    private void showSettingsDialog(String message) {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(null);
            builder.setMessage(message);
            builder.setPositiveButton(MpickStrings.mpick_request_permission_settings,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openAppSettings();
                        }
                    });
            builder.setNegativeButton(MpickStrings.mpick_request_permission_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Finishing here keeps whatever result was set earlier, which is
                            // RESULT_CANCELED unless onResume found the permissions granted.
                            finish();
                        }
                    });
            // Without cancelling, the user must choose a button, so the activity never sits idle
            // with no dialog.
            builder.setCancelable(false);
            builder.create().show();
        }
    }

    private void requestPermissions(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST);
    }

    private void showRationaleDialog(String message) {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(null);
            builder.setMessage(message);
            builder.setPositiveButton(MpickStrings.mpick_request_permission_grant,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request the permission
                            String[] permissions =
                                    getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
                            // Re-reads the extra at click time. A null list ends the activity
                            // instead of requesting nothing.
                            if (permissions == null) {
                                finish();
                            } else {
                                requestPermissions(permissions);
                            }
                        }
                    });
            builder.setNegativeButton(MpickStrings.mpick_request_permission_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            builder.setCancelable(false);
            builder.create().show();
        }
    }

    @SuppressLint("ApplySharedPref")
    private void clearDenied(String permission) {
        // Removing the key returns the permission to the never-denied state, so a later launch
        // requests it directly.
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                .edit().remove("denied_" + permission).commit();
    }

    private void clearAllDenied(String[] permissions) {
        for (String permission : permissions) {
            clearDenied(permission);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The settings screen's resultCode is ignored; only the current grant state decides
        // success.
        if (requestCode == PERMISSIONS_REQUEST_SETTINGS) {
            String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
            // Read the permissions status again and return them back with the correct code
            int result = Activity.RESULT_CANCELED;
            if (hasPermissions(this, permissions)) {
                // Clearing the flags on success means a later revocation starts again from the
                // direct system prompt.
                clearAllDenied(permissions);
                result = Activity.RESULT_OK;
            }
            setResult(result);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // make it transparent
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Set first so that every early finish below reports cancellation.
        setResult(Activity.RESULT_CANCELED);

        Intent intent = getIntent();
        String[] permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
        if (permissions == null) {
            finish();
            return;
        }

        // check if permission is already granted.
        if (hasPermissions(this, permissions)) {
            setResult(Activity.RESULT_OK); // Set the result
            finish();
            return;
        }

        String[] messages = intent.getStringArrayExtra(EXTRA_MESSAGES);
        // Both texts are required even when no dialog is shown, because either dialog may be
        // needed later.
        if (messages == null || messages.length < 2) {
            finish();
            return;
        }

        boolean shouldShowRationale = shouldShowRationale(this, permissions);
        // Example: WRITE was flagged denied earlier. If the system still offers a rationale,
        // messages[0] is shown with a Grant button; if not, messages[1] offers the settings
        // screen. With no flags, the system prompt appears without any dialog.
        if (anyDenied(permissions)) {
            // Show rationale dialog
            if (shouldShowRationale) {
                showRationaleDialog(messages[0]);
            } else {
                // Denied again. Show the settings dialog
                showSettingsDialog(messages[1]);
            }
        } else {
            // Request the permission directly
            requestPermissions(permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST) {
            String[] requestedPermissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
            if (hasPermissions(this, requestedPermissions)) {
                clearAllDenied(requestedPermissions);
                setResult(Activity.RESULT_OK);
            } else {
                // Taken before the loop below marks anything; afterwards anyDenied would report
                // true for any refused permission.
                boolean firstDenial = !anyDenied(requestedPermissions); // First denied
                // Flags are tracked per permission. Example: WRITE refused and READ granted sets
                // only denied_WRITE and clears denied_READ.
                for (String permission : requestedPermissions) {
                    if (hasPermissions(this, permission)) {
                        clearDenied(permission);
                    } else {
                        markDenied(permission);
                    }
                }
                // On a first refusal the rationale is shown at once and the activity stays open.
                // On a later refusal it ends cancelled, and the next launch takes the dialog
                // branch in onCreate.
                if (firstDenial && shouldShowRationale(this, requestedPermissions)) {
                    // The rationale
                    String[] messages = getIntent().getStringArrayExtra(EXTRA_MESSAGES);
                    // Relies on onCreate having already checked that messages holds at least two
                    // entries.
                    showRationaleDialog(messages[0]);
                    return; // Don't finish the activity
                }
                setResult(Activity.RESULT_CANCELED);
            }
            // Finish if it's done. If it's not done, then it must have shown the rationale dialog.
            finish();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the check when an early finish in onCreate or a dialog is already closing the
        // activity.
        if (isFinishing()) {
            return;
        }
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        if (permissions != null) {
            // While anything is still missing, the activity waits for the open dialog, system
            // prompt or settings screen to resolve.
            if (!hasPermissions(this, permissions)) {
                return;
            }
            // Reached when the grants changed while the activity was in the background, for
            // example through the settings screen.
            clearAllDenied(permissions);
            setResult(Activity.RESULT_OK);
        }
        // A null permission list also ends here, keeping the RESULT_CANCELED set in onCreate.
        finish();
    }
}
