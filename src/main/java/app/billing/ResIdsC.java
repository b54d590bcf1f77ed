/*
 * Exposes one fixed integer constant, RESOURCE_ID_C, for other code.
 */
package app.billing;

public final class ResIdsC {
    public final static int RESOURCE_ID_C = 2131296527;
}
