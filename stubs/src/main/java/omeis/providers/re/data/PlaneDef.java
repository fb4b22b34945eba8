/*
 * Stand-in for OMERO: the rendering engine's plane definition, empty here.
 */
package omeis.providers.re.data;

/**
 * Selects a plane of a Pixels set.
 */
public class PlaneDef {
}
