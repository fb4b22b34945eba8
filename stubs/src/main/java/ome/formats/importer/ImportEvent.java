/*
 * Stand-in for OMERO: the base of the events that the import library sends its observers.
 */
package ome.formats.importer;

/**
 * Something that happened during an import.
 */
public abstract class ImportEvent {
}
