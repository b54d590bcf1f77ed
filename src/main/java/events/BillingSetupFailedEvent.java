package events;

/**
 * Posted when the billing setup finishes with a response other than -1; carries the response code.
 */
public class BillingSetupFailedEvent {
    private final int responseCode;

    public BillingSetupFailedEvent(int responseCode) {
        this.responseCode = responseCode;
    }
}
