/*
 * Stand-in for OMERO: the LogicalChannel model object.
 */
package omero.model;

import omero.RType;

/**
 * What a channel shows, here its name.
 */
public class LogicalChannel extends IObject {

    public void setName(RType<String> name) {
        set("name", name);
    }
}
