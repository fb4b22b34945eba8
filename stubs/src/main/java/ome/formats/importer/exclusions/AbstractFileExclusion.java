/*
 * Stand-in for OMERO: makes the exclusions that --exclude names.
 */
package ome.formats.importer.exclusions;

import ome.formats.importer.ImportContainer;

import omero.api.ServiceFactoryPrx;
import omero.rtypes;

import org.slf4j.LoggerFactory;

/**
 * The exclusions by name.
 */
public abstract class AbstractFileExclusion implements FileExclusion {

    /**
     * @param name "clientpath": skips a file that a stored Fileset was imported from
     * @return the exclusion, or null for an unknown name
     */
    public static FileExclusion createExclusion(String name) {
        if ("clientpath".equals(name)) {
            return new AbstractFileExclusion() {
                public Boolean suggestExclusion(ServiceFactoryPrx factory, ImportContainer c) {
                    String path = c.getFile().getAbsolutePath();
                    return !factory.find("Fileset",
                            f -> path.equals(rtypes.unwrap(f.get("clientPath")))).isEmpty();
                }
            };
        }
        LoggerFactory.getLogger(AbstractFileExclusion.class).warn("Unknown exclusion: {}", name);
        return null;
    }
}
