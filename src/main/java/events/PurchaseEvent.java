package events;

/**
 * Posted when billing answers a purchase or its acknowledgement; carries billing's response code.
 */
public class PurchaseEvent {
    private final int responseCode;

    public PurchaseEvent(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getPurchase() {
        return responseCode;
    }
}
