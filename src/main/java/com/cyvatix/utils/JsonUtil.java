package com.cyvatix.utils;

import com.cyvatix.models.async.AsyncData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Builds the JSON text of the sync items.
 */
public class JsonUtil {

    /**
     * A JSON object of the map. An AsyncData value becomes the object its dataToJSONObject gives
     * (or that text, when it is no object), a List an array of its items, and null "".
     */
    public static String map2json(Map<String, ?> map) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                json.put(entry.getKey(), toJsonValue(entry.getValue()));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }

    /** The one JSON object as an array holding it, as the upload forms take it. */
    public static String singleObjectToList(String json) {
        return "[" + json + "]";
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value == null) {
            return "";
        }
        if (value instanceof AsyncData) {
            String text = ((AsyncData) value).dataToJSONObject();
            return text != null && text.startsWith("{") ? new JSONObject(text) : StringUtils.notNullString(text);
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        return value;
    }
}
