package com.jallaro.omero.importer;

import java.util.List;

import ome.formats.OMEROMetadataStoreClient;
import ome.formats.importer.ImportContainer;
import ome.formats.importer.OMEROWrapper;
import ome.formats.importer.exclusions.FileExclusion;
import ome.formats.importer.transfers.FileTransfer;

import omero.model.Pixels;

/**
 * Import library that tells its observers of each finished container with IMAGE_IMPORT_DONE.
 */
public class ImportLibrary extends ome.formats.importer.ImportLibrary {

    /**
     * @param client session to import with
     * @param reader reader of the files
     * @param transfer file transfer to use
     * @param exclusions file exclusions
     * @param minutesToWait minutes to wait before exiting
     */
    public ImportLibrary(OMEROMetadataStoreClient client, OMEROWrapper reader,
            FileTransfer transfer, List<FileExclusion> exclusions, int minutesToWait) {
        super(client, reader, transfer, exclusions, minutesToWait);
    }

    /**
     * Imports the container, then notifies the observers with IMAGE_IMPORT_DONE.
     */
    @Override
    public List<Pixels> importImage(ImportContainer container, int index, int total)
            throws Exception {
        // If super throws, no IMAGE_IMPORT_DONE is sent.
        List<Pixels> pixels = super.importImage(container, index, total);
        // Observers get the same list instance that is returned, so any change they make to it
        // reaches the caller.
        notifyObservers(new IMAGE_IMPORT_DONE(container, pixels));
        return pixels;
    }
}
