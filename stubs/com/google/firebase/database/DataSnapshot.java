// Stand-in for Firebase Realtime Database (not served): a node of the JSON document; values are
// mapped to Java types with Gson (public fields, as Firebase maps them).
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

public class DataSnapshot {
    private final JsonElement value;

    DataSnapshot(JsonElement value) {
        this.value = value == null ? JsonNull.INSTANCE : value;
    }

    public DataSnapshot child(String path) {
        JsonElement node = value;
        for (String key : path.split("/")) {
            node = node.isJsonObject() ? ((JsonObject) node).get(key) : null;
            if (node == null) break;
        }
        return new DataSnapshot(node);
    }

    public <T> T getValue(GenericTypeIndicator<T> t) {
        return value.isJsonNull() ? null : new Gson().<T>fromJson(value, t.getType());
    }
}
