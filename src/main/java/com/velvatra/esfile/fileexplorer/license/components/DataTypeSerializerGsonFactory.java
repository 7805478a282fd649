/*
 * Makes a Gson that writes each java.util.Date as a JSON number of milliseconds since the epoch
 * and reads it back from one.
 */
package com.velvatra.esfile.fileexplorer.license.components;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Builds the Gson used for the licence data types: dates travel as milliseconds since the epoch.
 */
public class DataTypeSerializerGsonFactory {

    /**
     * Registered for Date.class only, so it handles that exact type and not its subclasses.
     */
    private static class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getTime());
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            try {
                // getAsLong also accepts a numeric string such as "1000"; an object, an array or
                // non-numeric text throws.
                return new Date(json.getAsLong());
            } catch (RuntimeException e) {
                // Wraps every such failure as the JsonParseException Gson expects, with the
                // element in the message.
                throw new JsonParseException("not a time: " + json, e);
            }
        }
    }

    public static Gson create() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateAdapter())
                .create();
    }
}
