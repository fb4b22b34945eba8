/*
 * Stand-in for OMERO: the base of the annotations.
 */
package omero.model;

/**
 * An annotation that can be linked to images.
 */
public abstract class Annotation extends IObject {
}
