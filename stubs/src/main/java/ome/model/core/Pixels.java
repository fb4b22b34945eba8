/*
 * Stand-in for OMERO: the server-side Pixels model class, empty here.
 */
package ome.model.core;

/**
 * A set of pixels of an image.
 */
public class Pixels {
}
