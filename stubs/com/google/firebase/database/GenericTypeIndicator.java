// Stand-in for Firebase Realtime Database (not served): subclassed anonymously to carry the generic
// type that DataSnapshot.getValue maps to.
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class GenericTypeIndicator<T> {
    Type getType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
