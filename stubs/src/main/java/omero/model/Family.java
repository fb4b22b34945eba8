/*
 * Stand-in for OMERO: the Family enumeration.
 */
package omero.model;

import omero.RType;

/**
 * A value of the Family enumeration.
 */
public class Family extends IObject {

    @SuppressWarnings("unchecked")
    public RType<String> getValue() {
        return (RType<String>) get("value");
    }
}
