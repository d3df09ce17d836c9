/*
 * Callback that receives an Event whose payload type matches this listener's type parameter.
 */
package com.dorrorix.kpop.ringtones.listener;

public interface EventListener<T> {
    void onEvent(Event<T> event);
}
