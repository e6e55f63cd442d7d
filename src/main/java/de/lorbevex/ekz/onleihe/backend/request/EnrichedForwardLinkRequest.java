/*
 * Wraps a typed request object together with an optional ForwardLink so the pair can travel
 * between Android components as a Parcelable and be sent as one merged JSON body. Parceling writes
 * the payload's class name and two Gson JSON strings, and the Parcel constructor loads that class
 * by name to rebuild the generic payload. EnrichedForwardLinkSerializer builds the outgoing JSON
 * from the payload and then merges in the ForwardLink body. A static per-class cache of members
 * tagged with both SerializedName and SkipEnrichment decides which body keys are never copied and
 * which are copied only when the payload left them out.
 */
package de.lorbevex.ekz.onleihe.backend.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import de.lorbevex.ekz.onleihe.backend.Serialization;
import de.lorbevex.ekz.onleihe.model.ForwardLink;
import de.lorbevex.ekz.onleihe.util.AppUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class EnrichedForwardLinkRequest<T> implements Parcelable {
    /**
     * Not final, so the Parcel constructor can assign it only after the class has been loaded. It
     * stays null when no class name or JSON was written, or when the class cannot be found.
     */
    public T baseRequest;
    public final ForwardLink forwardLink;
    
    public EnrichedForwardLinkRequest(ForwardLink forwardLink) {
        this.baseRequest = null;
        this.forwardLink = forwardLink;
    }
    
    public EnrichedForwardLinkRequest(T baseRequest, ForwardLink forwardLink) {
        this.baseRequest = baseRequest;
        this.forwardLink = forwardLink;
    }
    
    public EnrichedForwardLinkRequest(T baseRequest) {
        this.baseRequest = baseRequest;
        this.forwardLink = null;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The three strings are written in this fixed order and read back in the same order by the
        // Parcel constructor. The class name is stored because the generic T is erased at runtime,
        // and Gson needs a concrete Class to rebuild the payload. A null base request writes null
        // for both the name and the JSON.
        dest.writeString(baseRequest != null ? baseRequest.getClass().getName() : null);
        dest.writeString(baseRequest != null ? Serialization.getGson().toJson(baseRequest) : null);
        dest.writeString(forwardLink != null ? Serialization.getGson().toJson(forwardLink) : null);
    }
    
    public static final Parcelable.Creator<EnrichedForwardLinkRequest> CREATOR = new Parcelable.Creator<EnrichedForwardLinkRequest>() {
        @Override
        public EnrichedForwardLinkRequest createFromParcel(Parcel source) {
            return new EnrichedForwardLinkRequest(source);
        }
        
        @Override
        public EnrichedForwardLinkRequest[] newArray(int size) {
            return new EnrichedForwardLinkRequest[size];
        }
    };
    
    protected EnrichedForwardLinkRequest(Parcel in) {
        String classname = in.readString();
        String baseRequestString = in.readString();
        String forwardLinkString = in.readString();
        // The payload is rebuilt only when both strings are non-null. A ClassNotFoundException is
        // swallowed, which leaves baseRequest null.
        if (classname != null && baseRequestString != null) {
            try {
                // The class is loaded through this class's own loader, so the payload class must
                // be reachable from it. The cast is unchecked and is not verified against T.
                Class<T> dtoType = (Class<T>) getClass().getClassLoader().loadClass(classname);
                baseRequest = Serialization.getGson().fromJson(baseRequestString, dtoType);
            } catch (ClassNotFoundException ex) {
            }
        }
        // Gson returns null for a null JSON string, so a parcel written without a ForwardLink
        // yields a null forwardLink.
        forwardLink = Serialization.getGson().fromJson(forwardLinkString, ForwardLink.class);
    }
    
    /**
     * Per-class memo of skip rules, keyed by JSON name. It is filled lazily on first use and never
     * cleared, so the reflection scan runs once per payload class.
     */
    private static HashMap<Class<?>, HashMap<String, SkippedField>> skippedFieldCache = new HashMap<>();
    
    /**
     * Only members declared directly on the given class are scanned, so annotations on superclass
     * fields are not seen.
     */
    private static HashMap<String, SkippedField> getSkippedFields(Class<?> clazz) {
        HashMap<String, SkippedField> fields = skippedFieldCache.get(clazz);
        if (fields != null) {
            return fields;
        }
        fields = new HashMap<>();
        for (Field f : clazz.getDeclaredFields()) {
            SerializedName sn = f.getAnnotation(SerializedName.class);
            SkipEnrichment se = f.getAnnotation(SkipEnrichment.class);
            addFieldIfNecessary(fields, sn, se);
        }
        for (Method m : clazz.getDeclaredMethods()) {
            SerializedName sn = m.getAnnotation(SerializedName.class);
            SkipEnrichment se = m.getAnnotation(SkipEnrichment.class);
            addFieldIfNecessary(fields, sn, se);
        }
        skippedFieldCache.put(clazz, fields);
        return fields;
    }
    
    /**
     * A member counts only when it carries both annotations. The rule is keyed by the
     * SerializedName value, so it applies to the wire name, not the Java name. A later member with
     * the same name replaces an earlier one.
     */
    private static void addFieldIfNecessary(HashMap<String, SkippedField> fields, SerializedName sn, SkipEnrichment se) {
        if (sn != null && se != null) {
            String name = sn.value();
            fields.put(name, new SkippedField(name, se.onlyIfPresent()));
        }
    }
    
    /**
     * One skip rule for a JSON key. With onlyIfPresent false, the body entry is never copied. With
     * true, it is copied only when the serialized base request lacks that key.
     */
    private static class SkippedField {
        public final String name;
        public final boolean onlyIfPresent;
        
        private SkippedField(String name, boolean onlyIfPresent) {
            this.name = name;
            this.onlyIfPresent = onlyIfPresent;
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (AppUtils.equalsNullSafe(name, o)) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SkippedField that = (SkippedField) o;
            return AppUtils.equalsNullSafe(name, that.name);
        }
        
        /**
         * Hashes by name alone, in line with the name comparison in equals.
         */
        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }
    
    /**
     * Gson serializer for EnrichedForwardLinkRequest that produces a single JSON object from the
     * base request and the ForwardLink body.
     */
    public static class EnrichedForwardLinkSerializer implements JsonSerializer<EnrichedForwardLinkRequest<?>> {
        @Override
        public JsonElement serialize(EnrichedForwardLinkRequest<?> src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject forwardLinkBody = null;
            JsonObject result = null;
            if (src.forwardLink != null) {
                forwardLinkBody = src.forwardLink.body;
            }
            // There are three cases. With a base request, its serialized form is the starting
            // point, and the cast requires it to serialize to a JSON object. With only a body, the
            // body is returned unchanged and no skip rules apply. With neither, the result is an
            // empty object.
            if (src.baseRequest != null) {
                result = (JsonObject) context.serialize(src.baseRequest);
            } else if (forwardLinkBody != null) {
                return forwardLinkBody;
            } else {
                result = new JsonObject();
            }
            if (forwardLinkBody != null) {
                // Keys without a skip rule go through JsonObject.add, which replaces any value the
                // base request already had, so the body wins for them. Example with SearchRequest:
                // base {from:0, query:"a"} and body {from:40, query:"b", sort:"date"} give
                // {from:0, query:"b", sort:"date"}. from is always kept, and sort is copied only
                // because the base had no sort key.
                for (Map.Entry<String, JsonElement> entry : forwardLinkBody.entrySet()) {
                    HashMap<String, SkippedField> skippedFields = null;
                    if (src.baseRequest != null) {
                        skippedFields = getSkippedFields(src.baseRequest.getClass());
                    }
                    if (skippedFields != null) {
                        // Body entries are copied unless the base request marks the field as skipped
                        // (or only skipped when the base request already has a value for it).
                        SkippedField skippedField = skippedFields.get(entry.getKey());
                        if (skippedField == null || (skippedField.onlyIfPresent && !result.has(skippedField.name))) {
                            result.add(entry.getKey(), entry.getValue());
                        }
                    } else {
                        result.add(entry.getKey(), entry.getValue());
                    }
                }
            }
            return result;
        }
        
    }
}
