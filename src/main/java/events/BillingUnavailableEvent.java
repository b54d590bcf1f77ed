package events;

/**
 * Posted when the billing service is unavailable or disconnected.
 */
public class BillingUnavailableEvent {
}
