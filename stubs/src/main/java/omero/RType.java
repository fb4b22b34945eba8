/*
 * Stand-in for OMERO: one class for the wrapped values (RTypes) that the model holds.
 */
package omero;

/**
 * A wrapped value.
 * @param <T> type of the value
 */
public class RType<T> {

    private final T value;

    RType(T value) {
        this.value = value;
    }

    /**
     * @return the wrapped value
     */
    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
