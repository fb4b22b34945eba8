/*
 * Stand-in for OMERO: the CommentAnnotation model object.
 */
package omero.model;

import omero.RType;
import omero.rtypes;

/**
 * A text annotation.
 */
public class CommentAnnotationI extends Annotation {

    public CommentAnnotationI() {
    }

    /**
     * @param id id of the annotation
     * @param loaded false for a reference to a stored annotation
     */
    public CommentAnnotationI(long id, boolean loaded) {
        setId(rtypes.rlong(id));
        if (!loaded) {
            unload();
        }
    }

    public void setNs(RType<String> ns) {
        set("ns", ns);
    }

    public void setTextValue(RType<String> textValue) {
        set("textValue", textValue);
    }
}
