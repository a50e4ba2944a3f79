/*
 * Single-method callback handed one boxed Integer value, which may be null.
 */
package com.pelvoria.popular.ringtones.listener;

public interface FragmentListener {

    void onListener(Integer extra);
}
