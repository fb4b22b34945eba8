/*
 * Stand-in for OMERO: the Image model object.
 */
package omero.model;

import omero.RType;

/**
 * An image: name, description, series and fileset.
 */
public class Image extends IObject {

    @SuppressWarnings("unchecked")
    public RType<Integer> getSeries() {
        return (RType<Integer>) get("series");
    }

    public Fileset getFileset() {
        return (Fileset) get("fileset");
    }
}
