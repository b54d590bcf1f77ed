/*
 * Names three layout ids; itemLayout stands for convert_list_item.
 */
package res;

import com.galvolix.videomerger.R;

public final class LayoutIds {
    public static final int activity_multi_convert = R.layout.activity_multi_convert;
    public static final int itemLayout = R.layout.convert_list_item;
    public static final int notification = R.layout.notification;
}
