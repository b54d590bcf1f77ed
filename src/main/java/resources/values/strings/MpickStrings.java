/*
 * Names three string resource ids with the mpick_request_permission_ prefix, each under the same
 * name as in R.
 */
package resources.values.strings;

import com.galvolix.videomerger.R;

public final class MpickStrings {
    public static final int mpick_request_permission_settings = R.string.mpick_request_permission_settings;
    public static final int mpick_request_permission_cancel = R.string.mpick_request_permission_cancel;
    public static final int mpick_request_permission_grant = R.string.mpick_request_permission_grant;
}
