/*
 * Stand-in for OMERO: an observer of the import library.
 */
package ome.formats.importer;

/**
 * Is told of import events.
 */
public interface IObserver {

    void update(IObservable observable, ImportEvent event);
}
