package de.torralix.fleetbutler.models;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * JSON:API envelope of one Graphiti resource: {"data": {...}}. The constructor's class gives the
 * full generic type the client parses into; Java so that Kotlin reads it both as classType and
 * getClassType().
 */
public class GraphitiGenericResponse<T> {

    public T data;

    private final transient Type mClassType;

    public GraphitiGenericResponse(Class<T> cls) {
        mClassType = TypeToken.getParameterized(GraphitiGenericResponse.class, cls).getType();
    }

    public Type getClassType() {
        return mClassType;
    }
}
