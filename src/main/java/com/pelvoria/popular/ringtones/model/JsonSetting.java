/*
 * Gson target for a settings document: a list of Settings under the JSON key ServerInfo, matched
 * by the capitalized field name, and a CommonInfo under commonInfo; getType supplies the token for
 * parsing.
 */
package com.pelvoria.popular.ringtones.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class JsonSetting {

    public static Type getType() {
        return new TypeToken<JsonSetting>() {
        }.getType();
    }

    private List<Settings> ServerInfo;
    private CommonInfo commonInfo;

    public List<Settings> getServerInfo() {
        return ServerInfo;
    }

    public void setServerInfo(List<Settings> serverInfo) {
        ServerInfo = serverInfo;
    }

    public CommonInfo getCommonInfo() {
        return commonInfo;
    }

    public void setCommonInfo(CommonInfo commonInfo) {
        this.commonInfo = commonInfo;
    }
}
