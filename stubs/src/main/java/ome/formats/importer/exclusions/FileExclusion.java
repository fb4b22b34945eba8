/*
 * Stand-in for OMERO: a rule that skips files already imported.
 */
package ome.formats.importer.exclusions;

import ome.formats.importer.ImportContainer;

import omero.ServerError;
import omero.api.ServiceFactoryPrx;

/**
 * Tells whether a file should be skipped.
 */
public interface FileExclusion {

    Boolean suggestExclusion(ServiceFactoryPrx factory, ImportContainer container)
            throws ServerError;
}
