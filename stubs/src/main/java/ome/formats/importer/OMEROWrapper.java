/*
 * Stand-in for OMERO: the import's reader, which reads OME-XML files only, with the JDK's DOM
 * parser.
 */
package ome.formats.importer;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads the metadata of a file to import.
 */
public class OMEROWrapper {

    /** The configuration of the import. */
    final ImportConfig config;

    public OMEROWrapper(ImportConfig config) {
        this.config = config;
    }

    /**
     * @return the OME-XML document of the file
     * @throws Exception when the file is missing or is not XML
     */
    public Document read(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(file);
    }
}
