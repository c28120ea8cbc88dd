/*
 * Serialises an annotated model object to a JSONObject by reflection. toJSONObject collects one
 * entry per keyed public instance field and no-argument getter, sorts them so farther superclasses
 * come first, converts each value, and writes them through put, which splits dotted keys into
 * nested objects. A value that is itself a model is serialised by a recursive toJSONObject call.
 */
package com.ralnevan.global.android.models;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a model as a JSON object: every public field or getter carrying a JsonField, JSONField or
 * ModelProperty key, the key of a getter found on the method it overrides too. A dotted key is a key
 * of a nested object; nested objects under one key are merged. Where two members give one key, the
 * member declared in the more derived class wins.
 */
public class JSONBuilder
{
    public JSONObject toJSONObject(Object model) throws JSONConversionException
    {
        // Entries are collected first and written only after sorting, because the write order
        // decides which member wins a shared key.
        List<Entry> entries = new ArrayList<Entry>();
        Class<?> type = model.getClass();
        try
        {
            for (Field field : type.getFields())
            {
                String key = keyOf(field);
                if (key != null && !Modifier.isStatic(field.getModifiers()))
                {
                    field.setAccessible(true);
                    entries.add(new Entry(depth(type, field.getDeclaringClass()), key, field.get(model)));
                }
            }
            for (Method method : type.getMethods())
            {
                // Setters and other methods with parameters, bridge copies and static methods
                // never become entries; the zero-argument rule also lets keyOf look methods up by
                // name alone.
                if (method.getParameterTypes().length > 0 || method.isBridge() || Modifier.isStatic(method.getModifiers()))
                    continue;
                String key = keyOf(type, method);
                if (key != null)
                {
                    method.setAccessible(true);
                    entries.add(new Entry(depth(type, method.getDeclaringClass()), key, method.invoke(model)));
                }
            }
            // least derived first, so that the more derived members are written over them
            Collections.sort(entries);
            JSONObject json = new JSONObject();
            for (Entry entry : entries)
            {
                put(json, entry.key, convert(entry.value));
            }
            return json;
        }
        catch (JSONConversionException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Reflection and JSON failures are wrapped with the name of the class being converted.
            throw new JSONConversionException("Cannot convert " + type.getName(), e);
        }
    }

    private static final class Entry implements Comparable<Entry>
    {
        final int depth;
        final String key;
        final Object value;

        Entry(int depth, String key, Object value)
        {
            this.depth = depth;
            this.key = key;
            this.value = value;
        }

        public int compareTo(Entry other)
        {
            // Larger depth sorts first; within one depth keys sort alphabetically, so a plain key
            // such as "user" is written before "user.id" and the dotted one merges into it.
            return depth != other.depth ? Integer.compare(other.depth, depth) : key.compareTo(other.key);
        }
    }

    /** The number of superclass steps from the model's class to the declaring one; an interface counts as the farthest. */
    private static int depth(Class<?> type, Class<?> declaring)
    {
        // For C extends B, a member declared in C gets 0 and one declared in B gets 1.
        int depth = 0;
        for (Class<?> c = type; c != null; c = c.getSuperclass(), depth++)
        {
            if (c == declaring)
                return depth;
        }
        // A declaring type off the superclass chain, such as an interface, gets the largest depth,
        // so its entries are written first and lose a shared key.
        return Integer.MAX_VALUE;
    }

    private static String keyOf(java.lang.reflect.AnnotatedElement member)
    {
        // JsonField is checked first, then JSONField, then ModelProperty, so on a member with
        // several the first found gives the key.
        JsonField jsonField = member.getAnnotation(JsonField.class);
        if (jsonField != null)
            return jsonField.key();
        JSONField field = member.getAnnotation(JSONField.class);
        if (field != null)
            return field.key();
        ModelProperty property = member.getAnnotation(ModelProperty.class);
        return property != null ? property.name() : null;
    }

    /** The key of the method's own declaration, else of the nearest declaration it overrides. */
    private static String keyOf(Class<?> type, Method method)
    {
        if (type == null)
            return null;
        try
        {
            String key = keyOf(type.getDeclaredMethod(method.getName()));
            if (key != null)
                return key;
        }
        catch (NoSuchMethodException e)
        {
        }
        // The superclass chain is searched before the interfaces, and an interface is only tried
        // while no key has been found.
        String key = keyOf(type.getSuperclass(), method);
        for (Class<?> i : type.getInterfaces())
        {
            if (key == null)
                key = keyOf(i, method);
        }
        return key;
    }

    private static boolean isModel(Class<?> type)
    {
        if (type == null)
            return false;
        if (type.isAnnotationPresent(JsonModel.class) || type.isAnnotationPresent(JSONModel.class)
                || type.isAnnotationPresent(Model.class))
            return true;
        for (Class<?> i : type.getInterfaces())
        {
            if (isModel(i))
                return true;
        }
        // Annotations on the class, any interface it implements or any superclass count, so a
        // subclass of a model is a model too.
        return isModel(type.getSuperclass());
    }

    private Object convert(Object value) throws JSONConversionException, JSONException
    {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONArray)
            return value;
        if (value instanceof JSONObject)
            return new JSONObject(value.toString());
        if (isModel(value.getClass()))
            return toJSONObject(value);
        // Anything else, such as a java.util.List, fails the whole conversion.
        throw new JSONConversionException("Not a JSON value: " + value.getClass().getName(), null);
    }

    /** Puts the value under a dotted key, merging it into an object already there. */
    private static void put(JSONObject json, String key, Object value) throws JSONException
    {
        // A null value writes nothing, so the key is left out rather than written as JSON null.
        if (value == null)
            return;
        int dot = key.indexOf('.');
        if (dot >= 0)
        {
            String head = key.substring(0, dot);
            // Null both when the head is missing and when it holds a non-object, which is then
            // replaced; "user.id" = 5 then "user.name" = "x" give {"user":{"id":5,"name":"x"}}.
            JSONObject nested = json.optJSONObject(head);
            if (nested == null)
            {
                nested = new JSONObject();
                json.put(head, nested);
            }
            put(nested, key.substring(dot + 1), value);
        }
        else
        {
            merge(json, key, value);
        }
    }

    private static void merge(JSONObject json, String key, Object value) throws JSONException
    {
        JSONObject present = json.optJSONObject(key);
        // Two objects under one key are merged key by key, recursively; otherwise the new value
        // replaces the old one.
        if (present != null && value instanceof JSONObject)
        {
            for (Iterator<?> i = ((JSONObject) value).keys(); i.hasNext();)
            {
                String k = (String) i.next();
                merge(present, k, ((JSONObject) value).get(k));
            }
        }
        else
        {
            json.put(key, value);
        }
    }

    public static class JSONConversionException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public JSONConversionException(String explanation, Exception cause)
        {
            super(explanation, cause);
        }
    }
}
