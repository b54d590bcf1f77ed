/*
 * Exposes one fixed integer constant, RESOURCE_ID_B, for other code.
 */
package app.billing;

public final class ResIdsB {
    public final static int RESOURCE_ID_B = 2131492934;
}
