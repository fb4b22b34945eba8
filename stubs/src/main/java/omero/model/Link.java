/*
 * Stand-in for OMERO: the link objects (DatasetImageLink, ImageAnnotationLink, ...), one class for all.
 */
package omero.model;

/**
 * A link from a parent to a child.
 */
public class Link extends IObject {

    private final String type;

    /**
     * @param type model type, as "ImageAnnotationLink"
     * @param parent parent object, or its "Type:ID" text
     * @param child child object
     */
    public Link(String type, Object parent, IObject child) {
        this.type = type;
        set("parent", parent);
        set("child", child);
    }

    @Override
    public String getTypeName() {
        return type;
    }
}
