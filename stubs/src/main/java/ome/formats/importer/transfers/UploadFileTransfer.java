/*
 * Stand-in for OMERO: the default transfer, which uploads the files.
 */
package ome.formats.importer.transfers;

/**
 * Uploads the files.
 */
public class UploadFileTransfer extends AbstractFileTransfer {

    public UploadFileTransfer() {
        super("upload");
    }
}
