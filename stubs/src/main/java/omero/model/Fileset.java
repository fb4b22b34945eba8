/*
 * Stand-in for OMERO: the Fileset model object.
 */
package omero.model;

/**
 * The files of one import.
 */
public class Fileset extends IObject {
}
