/*
 * Gives the color resource ids from R short names for other code to use; each constant is just the
 * id it copies.
 */
package res;

import com.galvolix.videomerger.R;

public final class ColorIds {
    public static final int itemBackground = R.color.itemBackground;
    public static final int itemIconTint = R.color.itemIconTint;
    public static final int itemTitleColor = R.color.itemTitleColor;
    public static final int errorColor = R.color.errorColor;
    public static final int taskBackground = R.color.taskBackground;
    public static final int iconTint = R.color.iconTint;
    public static final int titleColor = R.color.titleColor;
    public static final int taskErrorColor = R.color.taskErrorColor;
}
