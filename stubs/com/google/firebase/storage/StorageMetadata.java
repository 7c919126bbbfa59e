// Stand-in for Firebase Storage (com.google.firebase.storage), which can't be had here.
// Metadata of an upload: the custom key/value pairs set on the Builder.
package com.google.firebase.storage;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class StorageMetadata {
    private final Map<String, String> customMetadata;

    private StorageMetadata(Map<String, String> customMetadata) {
        this.customMetadata = Collections.unmodifiableMap(new LinkedHashMap<>(customMetadata));
    }

    @Override
    public String toString() {
        return "StorageMetadata" + customMetadata;
    }

    public static class Builder {
        private final Map<String, String> customMetadata = new LinkedHashMap<>();

        public Builder setCustomMetadata(String key, String value) {
            customMetadata.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(customMetadata);
        }
    }
}
