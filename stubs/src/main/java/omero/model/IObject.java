/*
 * Stand-in for OMERO: the base of the model objects, which keeps every field in one map.
 */
package omero.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import omero.RType;

/**
 * A model object: an id, whether it is loaded, and its fields by name.
 */
public abstract class IObject {

    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    private RType<Long> id;

    private boolean loaded = true;

    public RType<Long> getId() {
        return id;
    }

    public void setId(RType<Long> id) {
        this.id = id;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Drops the fields, keeping the id, so that only a reference is sent.
     */
    public void unload() {
        fields.clear();
        loaded = false;
    }

    /**
     * @return the field of that name, or null
     */
    public Object get(String name) {
        // An unloaded object gives null here in this stub, unlike OMERO, whose getters throw an
        // UnloadedEntityException.
        return fields.get(name);
    }

    public void set(String name, Object value) {
        fields.put(name, value);
    }

    /**
     * @return the fields by name
     */
    public Map<String, Object> fields() {
        return fields;
    }

    /**
     * @return the model type, the class name without the implementation's "I"
     */
    public String getTypeName() {
        return getClass().getSimpleName().replaceFirst("I$", "");
    }

    /**
     * @return the type and id, as "Image:3"
     */
    public String reference() {
        return getTypeName() + ":" + (id == null ? "new" : id.getValue());
    }

    private static String show(Object value) {
        if (value instanceof IObject) {
            return ((IObject) value).reference();
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(IObject::show)
                    .collect(Collectors.joining(", ", "[", "]"));
        }
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return reference() + fields.entrySet().stream()
                .map(e -> e.getKey() + "=" + show(e.getValue()))
                .collect(Collectors.joining(", ", " {", "}"));
    }
}
