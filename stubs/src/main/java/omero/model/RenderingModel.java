/*
 * Stand-in for OMERO: the RenderingModel enumeration.
 */
package omero.model;

import omero.RType;

/**
 * A value of the RenderingModel enumeration.
 */
public class RenderingModel extends IObject {

    @SuppressWarnings("unchecked")
    public RType<String> getValue() {
        return (RType<String>) get("value");
    }
}
