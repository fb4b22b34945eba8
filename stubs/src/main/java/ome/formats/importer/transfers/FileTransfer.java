/*
 * Stand-in for OMERO: how the files of an import reach the server. The in-memory server keeps no
 * files, so a transfer only has its name.
 */
package ome.formats.importer.transfers;

/**
 * A way of moving files to the server.
 */
public interface FileTransfer {

    String getName();
}
