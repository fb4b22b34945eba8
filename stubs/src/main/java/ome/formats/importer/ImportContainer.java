/*
 * Stand-in for OMERO: one file to import.
 */
package ome.formats.importer;

import java.io.File;

/**
 * A file to import and the files that it uses.
 */
public class ImportContainer {

    private final File file;

    public ImportContainer(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * @return the files that the import reads: an OME-XML file reads only itself
     */
    public String[] getUsedFiles() {
        // Only the file itself is returned here; in OMERO this lists every file that the reader
        // uses.
        return new String[] {file.getAbsolutePath()};
    }
}
