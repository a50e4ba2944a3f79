/*
 * Completion callback with no arguments; implementations may throw IOException.
 */
package com.pelvoria.popular.ringtones.listener;

import java.io.IOException;

/**
 *
 * RingActionListener
 */
public interface RingActionListener {

    void onCompleted() throws IOException;
}
