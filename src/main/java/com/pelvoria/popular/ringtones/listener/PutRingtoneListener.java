/*
 * Single-method callback that receives one Ringtone model object.
 */
package com.pelvoria.popular.ringtones.listener;

import com.pelvoria.popular.ringtones.model.Ringtone;

/**
 * PutRingtoneListener
 */
public interface PutRingtoneListener {

    void onListener(Ringtone ringtone);
}
