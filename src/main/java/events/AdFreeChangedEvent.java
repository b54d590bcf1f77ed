package events;

/**
 * Posted when the stored ad-free state turns on.
 */
public class AdFreeChangedEvent {
    private final boolean adFree;

    public AdFreeChangedEvent(boolean adFree) {
        this.adFree = adFree;
    }
}
