package dispatch;

import org.greenrobot.eventbus.EventBus;

public final class EventPoster {
    private EventPoster() {
    }

    /**
     * Posts the event on the default bus, where the billing subscribers are registered.
     */
    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
