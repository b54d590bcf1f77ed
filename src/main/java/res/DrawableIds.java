/*
 * Names four drawable ids from R, one for each task state icon.
 */
package res;

import com.galvolix.videomerger.R;

public final class DrawableIds {
    public static final int pendingIcon = R.drawable.pending_icon;
    public static final int runningIcon = R.drawable.running_icon;
    public static final int successIcon = R.drawable.success_icon;
    public static final int failIcon = R.drawable.fail_icon;
}
