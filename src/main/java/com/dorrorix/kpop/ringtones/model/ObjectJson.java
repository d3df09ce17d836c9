package com.dorrorix.kpop.ringtones.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Envelope of the REST answers: the items are under "data".
 */
public class ObjectJson<T> {

    private List<T> data = new ArrayList<>();

    public static Type getType(Class<?> itemClass) {
        return TypeToken.getParameterized(ObjectJson.class, itemClass).getType();
    }

    public List<T> getData() {
        return data;
    }
}
