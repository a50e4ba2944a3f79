package com.pelvoria.popular.ringtones.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The envelope of every API answer: {"data":[...]}.
 */
public class ObjectJson<T> {

    /**
     * The Gson type of ObjectJson of the given item class.
     */
    public static Type getType(Class<?> itemClass) {
        return TypeToken.getParameterized(ObjectJson.class, itemClass).getType();
    }

    private List<T> data = new ArrayList<>();

    public List<T> getData() {
        return data;
    }
}
