/*
 * Enumerates the five ways a ringtone can be applied or stored. Each constant bundles a type key,
 * a numeric media type, a folder name, a success and failure message pair, a short name and a
 * preference key. The message ids are forwarded from the matching TOAST_SMS constant rather than
 * stored here.
 */
package com.pelvoria.popular.ringtones.ringenum;

public enum SET_TYPE {
    RINGTONE("is_ringtone",1,"Ringtones", TOAST_SMS.RINGTONE,"SetPhoneRing","keysavephone"),
    NOTIFICATION("is_notification",2,"notifications", TOAST_SMS.NOTIFICATION,"SetSMSRing","key_save_notifi"),
    ALARM("is_alarm",4,"alarms", TOAST_SMS.ALARM,"SetAlarmRing","key_save_alarm"),
    DOWNLOAD("is_ringtone",10000,"Download", TOAST_SMS.DOWNLOAD,"DownloadRing","download"),
    FAVORITE("is_ringtone",10000,"Favorite",TOAST_SMS.FAVORITE,"favorite","favorite");

    private String shortName;
    private String keySave;

    private int media_type = 0;

    private String type;
    private TOAST_SMS toast_sms;
    private String folder;

    SET_TYPE(String type, int media_type, String folder, TOAST_SMS toast_sms, String shortName, String keySave) {
        this.type = type;
        this.media_type = media_type;
        this.toast_sms = toast_sms;
        this.folder = folder;
        this.shortName = shortName;
        this.keySave = keySave;
    }

    public String getKeySave() {
        return keySave;
    }

    public String getType() {
        return type;
    }

    /**
     * Strips the "is_" prefix from the type key, so "is_alarm" gives "alarm"; DOWNLOAD and
     * FAVORITE share "is_ringtone", so both give "ringtone".
     */
    public String getValueType(){return type.replace("is_","");}

    public int getMediaType() {
        return media_type;
    }

    public int getNok() {
        return toast_sms.getNok();
    }

    public int getOk() {
        return toast_sms.getOk();
    }
    public String getFolder() {
        return folder;
    }

    public String shortName() {
        return shortName;
    }
}
