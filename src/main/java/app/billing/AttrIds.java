/*
 * Holds an enabled/disabled int pair and a fixed two-element integer array.
 */
package app.billing;

public final class AttrIds {
    public static final int ENABLED_VALUE = 1;
    public static final int DISABLED_VALUE = 0;

    public static final int[] ATTR_IDS = {
            2130968993,
            2130969219,
    };
}
