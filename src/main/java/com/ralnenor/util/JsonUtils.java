package com.ralnenor.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils
{
    private JsonUtils()
    {
    }

    /**
     * The object as a map; nested objects become maps, arrays lists and JSON null null. Other
     * values keep their JSON type (a string stays a String).
     */
    public static HashMap toMap(final JSONObject json) throws JSONException
    {
        final HashMap map = new HashMap();
        final Iterator keys = json.keys();
        while (keys.hasNext())
        {
            final String key = (String) keys.next();
            // A JSON null still adds its key, with a null value.
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(final Object value) throws JSONException
    {
        if (value instanceof JSONObject)
        {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray)
        {
            final JSONArray array = (JSONArray) value;
            final ArrayList list = new ArrayList();
            // Array order is kept, and nested arrays become nested lists.
            for (int i = 0; i < array.length(); i++)
            {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // Numbers and booleans keep the types org.json parsed them to, such as Integer, Long or
        // Double.
        return value == JSONObject.NULL ? null : value;
    }
}
