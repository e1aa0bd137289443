/*
 * Event carrying a list of web notification ids whose entries changed.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.Event;

public class WebNotificationListUpdateEvent extends Event {

    private List<Integer> webNotificationIds;

    /**
     * Uses Event's no-arg constructor, so the timestamp and all ids stay -1 and the list is null.
     */
    public WebNotificationListUpdateEvent() {
    }

    /**
     * Also goes through Event's no-arg constructor, so no timestamp is taken; the list is stored
     * as given, not copied.
     */
    public WebNotificationListUpdateEvent(List<Integer> webNotificationIds) {
        this.webNotificationIds = webNotificationIds;
    }

    public List<Integer> getWebNotificationIds() {
        return webNotificationIds;
    }

}
