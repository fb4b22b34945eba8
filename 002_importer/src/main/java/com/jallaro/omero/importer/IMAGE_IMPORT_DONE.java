package com.jallaro.omero.importer;

import java.util.List;

import ome.formats.importer.ImportContainer;
import ome.formats.importer.ImportEvent;

import omero.model.Pixels;

/**
 * Sent when the images of one import container have been imported.
 */
public class IMAGE_IMPORT_DONE extends ImportEvent {

    private final ImportContainer container;

    private final List<Pixels> pixels;

    /**
     * @param container the imported container
     * @param pixels the Pixels the import created
     */
    public IMAGE_IMPORT_DONE(ImportContainer container, List<Pixels> pixels) {
        this.container = container;
        // The list is stored as passed, not copied, so changes to it show through getPixels.
        this.pixels = pixels;
    }

    /**
     * @return the imported container
     */
    public ImportContainer getImportContainer() {
        return container;
    }

    /**
     * @return the Pixels the import created
     */
    public List<Pixels> getPixels() {
        return pixels;
    }
}
