/*
 * Stand-in for OMERO: what import observers watch.
 */
package ome.formats.importer;

/**
 * Tells its observers of import events.
 */
public interface IObservable {

    void addObserver(IObserver observer);

    void notifyObservers(ImportEvent event);
}
