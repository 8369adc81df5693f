package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the uni-app runtime's page instance (the host, not served by any registry).
 * It holds the page's Context and id, and keeps every event that its components fire, in order,
 * where the real runtime would hand them to the page.
 */
public class UniSDKInstance {

    /** One fired event: its type and params. */
    public static final class Event {
        public final String type;
        public final Map<String, Object> params;

        Event(String type, Map<String, Object> params) {
            this.type = type;
            this.params = params;
        }
    }

    private static int nextId = 1;

    private final Context context;
    private final String instanceId = String.valueOf(nextId++);
    private final List<Event> events = new ArrayList<>();

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        events.add(new Event(type, params));
    }

    public List<Event> getEvents() {
        return events;
    }
}
