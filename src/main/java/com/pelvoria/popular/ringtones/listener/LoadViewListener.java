/*
 * Single-method callback that is handed one Android View instance.
 */
package com.pelvoria.popular.ringtones.listener;

import android.view.View;

/**
 * LoadViewListener
 */
public interface LoadViewListener {

    void setListener(View view);
}
