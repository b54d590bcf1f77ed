/*
 * Names three dimension resource ids taken from R, in upper case.
 */
package res;

import com.galvolix.videomerger.R;

public final class DimenIds {
    public static final int CONTAINER_HEIGHT_SINGLE = R.dimen.container_height_single;
    public static final int CONTAINER_HEIGHT_MULTI = R.dimen.container_height_multi;
    public static final int AD_PADDING = R.dimen.ad_padding;
}
