/*
 * Converts Gson JSON objects into Android Bundles and merges JSON objects into a target in place.
 * The merge walks each source object's entries: keys missing from the target are deep-copied in,
 * arrays on both sides are concatenated, objects on both sides are merged recursively, and any
 * other clash is settled by the chosen ConflictStrategy. Sources are applied in argument order, so
 * a later source meets the result of earlier merges.
 */
package com.velsavan.tracking.utils;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

public class JsonObjectUtils {
    public static Bundle toBundle(final JsonObject object) {
        return toBundle(object, new Bundle());
    }

    public static Bundle toBundle(final JsonObject object, Bundle bundle) {
        // Nested objects become nested Bundles and primitives map to double, String or boolean;
        // arrays and JSON null values are skipped, so their keys are absent from the Bundle.
        // Numbers always become doubles, e.g. 3 is stored as 3.0.
        for (String key : object.keySet()) {
            JsonElement jsonElement = object.get(key);
            if (jsonElement.isJsonObject()) {
                bundle.putBundle(key, toBundle(jsonElement.getAsJsonObject()));
            } else if (object.get(key).isJsonPrimitive()) {
                JsonPrimitive jsonPrimitive = jsonElement.getAsJsonPrimitive();
                if (jsonPrimitive.isNumber()) {
                    bundle.putDouble(key, jsonPrimitive.getAsDouble());
                } else if (jsonPrimitive.isString()) {
                    bundle.putString(key, jsonPrimitive.getAsString());
                } else if (jsonPrimitive.isBoolean()) {
                    bundle.putBoolean(key, jsonPrimitive.getAsBoolean());
                }
            }
        }
        return bundle;
    }

    /**
     * obj1 is modified in place. If a conflict throws, entries merged before it, including those
     * from earlier sources, stay in obj1.
     */
    public static void extendJsonObject(JsonObject obj1, ConflictStrategy strategy, JsonObject... objN) throws JsonObjectExtensionConflictException {
        for (JsonObject obj2 : objN) {
            extendJsonObject(obj1, obj2, strategy);
        }
    }

    private static void extendJsonObject(JsonObject obj1, JsonObject obj2, ConflictStrategy strategy) throws JsonObjectExtensionConflictException {
        for (Map.Entry<String, JsonElement> entry : obj2.entrySet()) {
            String key = entry.getKey();
            JsonElement value2 = entry.getValue();

            if (obj1.has(key)) {
                JsonElement value1 = obj1.get(key);

                if (value1.isJsonArray() && value2.isJsonArray()) {
                    JsonArray array1 = value1.getAsJsonArray();
                    JsonArray array2 = value2.getAsJsonArray();

                    // Appends deep copies, e.g. [1,2] extended by [3] gives [1,2,3]; duplicate
                    // elements are kept.
                    for (int i = 0; i < array2.size(); i++) {
                        array1.add(array2.get(i).deepCopy());
                    }
                } else if (value1.isJsonObject() && value2.isJsonObject()) {
                    // If both elements are JSON objects, perform a recursive merge
                    extendJsonObject(value1.getAsJsonObject(), value2.getAsJsonObject(), strategy);
                } else {
                    // Reached when the key exists in both objects and the values are not both
                    // arrays or both objects, e.g. a string against a number, or two numbers.
                    handleMergeConflict(key, obj1, value1, value2, strategy);
                }
            } else {
                // Key doesn't exist in the first JSON object, add a copy of it, so later merges
                // into obj1 leave obj2 as it was.
                obj1.add(key, value2.deepCopy());
            }
        }
    }

    private static void handleMergeConflict(String key, JsonObject targetObject, JsonElement value1, JsonElement value2, ConflictStrategy strategy) throws JsonObjectExtensionConflictException {
        switch (strategy) {
            case THROW_EXCEPTION:
                throw new JsonObjectExtensionConflictException("Key " + key + " exists in both objects and the conflict resolution strategy is " + strategy);
            case PREFER_FIRST_OBJ:
                // Keep the value from the first JSON object
                break;
            case PREFER_SECOND_OBJ:
                // Overwrite the value with the one from the second JSON object
                targetObject.add(key, value2.deepCopy());
                break;
            // Replaces only a JSON null first value with a non-null second one: null vs 5 gives 5,
            // while 4 vs 5 keeps 4 and 4 vs null keeps 4.
            case PREFER_NON_NULL:
                // Use the non-null value
                if (value1.isJsonNull() && !value2.isJsonNull()) {
                    targetObject.add(key, value2.deepCopy());
                }
                break;
            // Reached only by a constant that has no case above.
            default:
                throw new UnsupportedOperationException("The conflict strategy " + strategy + " is unknown and cannot be processed");
        }
    }

    public static class JsonObjectExtensionConflictException extends Exception {
        public JsonObjectExtensionConflictException(String message) {
            super(message);
        }
    }

    public enum ConflictStrategy {
        THROW_EXCEPTION,
        PREFER_FIRST_OBJ,
        PREFER_SECOND_OBJ,
        PREFER_NON_NULL,
    }
}
