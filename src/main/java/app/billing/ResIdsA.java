/*
 * Exposes one fixed integer constant, DIALOG_LAYOUT_ID, for other code.
 */
package app.billing;

public final class ResIdsA {
    public final static int DIALOG_LAYOUT_ID = 2131230861;
}
