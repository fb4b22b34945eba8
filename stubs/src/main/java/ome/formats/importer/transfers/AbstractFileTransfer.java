/*
 * Stand-in for OMERO: makes the transfer that --transfer names.
 */
package ome.formats.importer.transfers;

/**
 * A named transfer.
 */
public abstract class AbstractFileTransfer implements FileTransfer {

    private final String name;

    protected AbstractFileTransfer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the transfer of that name
     */
    public static FileTransfer createTransfer(String name) {
        return "upload".equals(name) ? new UploadFileTransfer() : new AbstractFileTransfer(name) { };
    }
}
