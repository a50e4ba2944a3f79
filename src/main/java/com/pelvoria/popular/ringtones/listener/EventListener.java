/*
 * Callback receiving an Event whose source type T matches the listener's own type.
 */
package com.pelvoria.popular.ringtones.listener;

/**
 * EventListener
 *
 */
public interface EventListener<T> {

    void onEvent(Event<T> event);
}
