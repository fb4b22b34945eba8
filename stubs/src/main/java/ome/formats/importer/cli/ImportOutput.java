/*
 * Stand-in for OMERO: the forms in which the importer prints what it imported.
 */
package ome.formats.importer.cli;

/**
 * ids: "Image:1,2" a fileset; yaml: a list of filesets and their images.
 */
public enum ImportOutput {
    ids, yaml
}
