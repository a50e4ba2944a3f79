/*
 * Pairs each action with a success and a failure string resource, which SET_TYPE reads through
 * getOk and getNok.
 */
package com.pelvoria.popular.ringtones.ringenum;

import com.pelvoria.popular.ringtones.R;

public enum TOAST_SMS {
    RINGTONE(R.string.default_ringtone_success, R.string.default_ringtone_error),
    NOTIFICATION(R.string.default_notification_success, R.string.default_notification_error),
    ALARM(R.string.default_alarm_success, R.string.default_alarm_error),
    DOWNLOAD(R.string.download_success, R.string.download_error),
    FAVORITE(R.string.favorite_success, R.string.unfavorite_success);

    private int nok;
    private int ok;

    /**
     * Takes the success id first, then the failure id; for FAVORITE the failure slot holds the
     * unfavorite success string.
     */
    TOAST_SMS(int ok, int nok) {
        this.ok = ok;
        this.nok = nok;
    }

    public int getNok() {
        return nok;
    }

    public int getOk() {
        return ok;
    }
}
