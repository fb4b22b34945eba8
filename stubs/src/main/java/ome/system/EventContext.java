/*
 * Stand-in for OMERO: the server-side event context, empty here.
 */
package ome.system;

/**
 * The user, group and session of a call.
 */
public interface EventContext {
}
