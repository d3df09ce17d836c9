/*
 * Simple holder that pairs an event type string with a typed payload, both fixed at construction.
 */
package com.dorrorix.kpop.ringtones.listener;

public class Event<T> {

    private String eventType;
    private T source;

    public Event(String type, T value) {
        this.eventType = type;
        this.source = value;
    }

    public String getEventType() {
        return eventType;
    }

    public T getSource() {
        return source;
    }
}
