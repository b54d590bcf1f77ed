/*
 * Names the one menu resource id, multi_convert.
 */
package res;

import com.galvolix.videomerger.R;

public final class MenuIds {
    public static final int multi_convert = R.menu.multi_convert;
}
