package de.torralix.fleetbutler.models;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * JSON:API envelope of a Graphiti list: {"data": [...]}. Like GraphitiGenericResponse, a Java class
 * so that Kotlin reads classType both as property and getter.
 */
public class GraphitiGenericArrayResponse<T> {

    public List<T> data;

    private final transient Type mClassType;

    public GraphitiGenericArrayResponse(Class<T> cls) {
        mClassType = TypeToken.getParameterized(GraphitiGenericArrayResponse.class, cls).getType();
    }

    public Type getClassType() {
        return mClassType;
    }
}
