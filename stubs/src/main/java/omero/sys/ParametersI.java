/*
 * Stand-in for OMERO: the named parameters of a query.
 */
package omero.sys;

import java.util.HashMap;
import java.util.Map;

import omero.RType;
import omero.rtypes;

/**
 * Named parameters of a query.
 */
public class ParametersI {

    /** Parameters by name. */
    public final Map<String, RType<?>> map = new HashMap<String, RType<?>>();

    /**
     * Sets the parameter "id".
     */
    public ParametersI addId(long id) {
        map.put("id", rtypes.rlong(id));
        return this;
    }
}
