/*
 * Stand-in for OMERO: the factory of wrapped values.
 */
package omero;

/**
 * Wraps and unwraps values.
 */
public class rtypes {

    public static RType<String> rstring(String value) {
        return new RType<String>(value);
    }

    public static RType<Integer> rint(int value) {
        return new RType<Integer>(value);
    }

    public static RType<Long> rlong(long value) {
        return new RType<Long>(value);
    }

    public static RType<Double> rdouble(double value) {
        return new RType<Double>(value);
    }

    public static RType<Boolean> rbool(boolean value) {
        return new RType<Boolean>(value);
    }

    /**
     * @return the value of a wrapped value, null for null
     */
    public static Object unwrap(Object value) {
        return value == null ? null : ((RType<?>) value).getValue();
    }
}
