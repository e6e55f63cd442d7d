/*
 * Holds the one Gson configuration used for backend JSON: a fixed date pattern, custom adapters
 * for EnrichedForwardLinkRequest, Uri and Date, and lenient parsing. BackendClient obtains it
 * through getGson for converting both requests and responses. Dates are read by DateDeserializer,
 * which tries ISO 8601 first and then three fallback formats.
 */
package de.lorbevex.ekz.onleihe.backend;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.bind.util.ISO8601Utils;

import de.lorbevex.ekz.onleihe.backend.request.EnrichedForwardLinkRequest;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class Serialization {

    /*
        The shared Gson instance used for converting between Java objects and JSON data.
     */
    private static final Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .registerTypeAdapter(
                    EnrichedForwardLinkRequest.class,
                    new EnrichedForwardLinkRequest.EnrichedForwardLinkSerializer())
            .registerTypeAdapter(Uri.class, new UriSerializer())
            .registerTypeAdapter(Date.class, new DateDeserializer())
            .setLenient()
            .create();

    /**
     * The same instance is handed to every caller; Gson itself may be shared across threads once
     * built, and the shared date formats are guarded inside DateDeserializer.
     */
    public static Gson getGson() {
        return gson;
    }

    /**
     * Converts a Uri to and from its string form via toString and Uri.parse.
     */
    private static class UriSerializer implements JsonSerializer<Uri>, JsonDeserializer<Uri> {
        @Override
        public JsonElement serialize(
                Uri src, Type typeOfSrc,
                JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }

        @Override
        public Uri deserialize(
                JsonElement json, Type typeOfT,
                JsonDeserializationContext context)
                throws JsonParseException {
            return Uri.parse(json.getAsString());
        }
    }

    /**
     * Registered through registerTypeAdapter, it takes precedence over setDateFormat when reading
     * Dates. Because it does not serialize, writing a Date still uses the
     * yyyy-MM-dd'T'HH:mm:ss.SSSZ pattern.
     */
    private static class DateDeserializer implements JsonDeserializer<Date> {
        /**
         * Tried in this order once ISO 8601 fails: the US medium date-time style, then two "MMM
         * dd, yyyy" patterns in the device locale, one with 12-hour time and AM/PM and one with
         * 24-hour time. Being static, they are shared by all threads.
         */
        private static final DateFormat[] formats = {
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US),
                new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.getDefault()),
                new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.getDefault())
        };

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                // Parsing starts at index 0; a ParseException here moves on to the fallback
                // formats.
                return ISO8601Utils.parse(json.getAsString(), new ParsePosition(0));
            } catch (ParseException e) {
                for (DateFormat f : formats) {
                    try {
                        // DateFormat keeps internal parse state, so the shared instance is locked
                        // for the duration of the parse.
                        synchronized (f) {
                            // parse(String) succeeds when a leading part of the text matches, so
                            // any trailing text after a valid date is ignored.
                            return f.parse(json.getAsString());
                        }
                    } catch (ParseException ignored) {
                    }
                }
                // Reached only when ISO 8601 and all three formats have failed.
                throw new JsonParseException("Unparseable date: \"" + json.getAsString()
                        + "\". Supported formats: " + Arrays.toString(formats));
            }
        }
    }
}
