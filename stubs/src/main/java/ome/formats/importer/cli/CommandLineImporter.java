/*
 * Stand-in for OMERO: the command-line importer that omero-importer-ngff extends. It logs in to
 * the in-memory server, imports each path with the import library and prints what it imported.
 */
package ome.formats.importer.cli;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ome.formats.OMEROMetadataStoreClient;
import ome.formats.importer.ImportConfig;
import ome.formats.importer.ImportContainer;
import ome.formats.importer.ImportLibrary;
import ome.formats.importer.OMEROWrapper;
import ome.formats.importer.exclusions.FileExclusion;
import ome.formats.importer.transfers.FileTransfer;

import omero.model.Pixels;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports the given paths.
 */
public class CommandLineImporter {
    private static final Logger log = LoggerFactory.getLogger(CommandLineImporter.class);

    /** The import configuration. */
    protected final ImportConfig config;

    /** The session; null with getUsedFiles. */
    protected OMEROMetadataStoreClient store;

    /** The import library; null with getUsedFiles. */
    protected ImportLibrary library;

    private final String[] paths;

    private final boolean getUsedFiles;

    private ImportOutput output = ImportOutput.ids;

    /**
     * Logs in, unless only the used files are wanted, and makes the import library.
     * @throws Exception when the login fails
     */
    public CommandLineImporter(ImportConfig config, String[] paths, boolean getUsedFiles,
            FileTransfer transfer, List<FileExclusion> exclusions, int minutesToWait)
            throws Exception {
        this.config = config;
        this.paths = paths;
        this.getUsedFiles = getUsedFiles;
        if (!getUsedFiles) {
            store = config.createStore();
            library = createImportLibrary(store, new OMEROWrapper(config), transfer, exclusions,
                    minutesToWait);
        }
    }

    protected ImportLibrary createImportLibrary(OMEROMetadataStoreClient client,
            OMEROWrapper reader, FileTransfer transfer, List<FileExclusion> exclusions,
            int minutesToWait) {
        return new ImportLibrary(client, reader, transfer, exclusions, minutesToWait);
    }

    public void setImportOutput(ImportOutput output) {
        this.output = output;
    }

    /**
     * Lists the used files, or imports each path and prints the images of each fileset.
     * @return 0, or 2 after a failed import
     */
    public int start() throws Exception {
        int failures = 0;
        if (output == ImportOutput.yaml && !getUsedFiles) {
            System.out.println("---");
        }
        for (int i = 0; i < paths.length; i++) {
            ImportContainer container = new ImportContainer(new File(paths[i]));
            if (getUsedFiles) {
                System.out.println(String.join("\n", container.getUsedFiles()));
                continue;
            }
            try {
                if (library.isExcluded(container)) {
                    continue;
                }
                List<Pixels> pixels = library.importImage(container, i, paths.length);
                String images = pixels.stream()
                        .map(p -> String.valueOf(p.getImage().getId().getValue()))
                        .collect(Collectors.joining(output == ImportOutput.yaml ? ", " : ","));
                System.out.println(output == ImportOutput.yaml
                        ? "- Fileset: " + pixels.get(0).getImage().getFileset().getId()
                                + "\n  Image: [" + images + "]"
                        : "Image:" + images);
            } catch (Throwable t) {
                log.error("Failed to import {}", paths[i], t);
                failures++;
                if (!config.contOnError.get()) {
                    break;
                }
            }
        }
        return failures == 0 ? 0 : 2;
    }

    /**
     * Logs out.
     */
    public void cleanup() {
        if (store != null) {
            store.logout();
        }
    }

    /**
     * Prints the long options that the usage leaves out, and exits 1.
     */
    public static void advUsage() {
        System.err.println("\nAdvanced arguments:\n"
                + "  --agent AGENT\t\t\tName of the client that imports\n"
                + "  --transfer TYPE\t\tFile transfer method (upload)\n"
                + "  --checksum-algorithm ALG\tChecksum algorithm of the uploaded files\n"
                + "  --minutes-wait N\t\tMinutes to wait for the server to process the import\n"
                + "  --close-completed\t\tClose the completed import processes and exit\n"
                + "  --wait-completed\t\tWait for the running import processes and exit\n"
                + "  --auto-close\t\t\tClose each import process when it completes\n"
                + "  --exclude clientpath\t\tSkip files already imported from the same path\n"
                + "  --target TARGET\t\tTarget of the imports, as -T\n"
                + "  --qa-baseurl URL\t\tBase URL of the error reports\n"
                + "  --no-thumbnails\t\tCreate no thumbnails\n"
                + "  --no-stats-info\t\tSkip the minimum/maximum computation\n"
                + "  --no-upgrade-check\t\tDo not check for upgrades\n"
                + "  --output ids|yaml\t\tForm of the printed results\n"
                + "  --encrypted true|false\tEncrypt the connection\n"
                + "  --parallel-upload N\t\tNumber of parallel uploads\n"
                + "  --parallel-fileset N\t\tNumber of filesets imported in parallel\n"
                + "  --readers FILE\t\tList of readers, as -l\n"
                + "  --keep-alive SECONDS\t\tKeep-alive interval of the session\n"
                + "  --max-thumbnail-stores N\tNumber of thumbnail stores used at once\n");
        System.exit(1);
    }

    /**
     * Records that an option was given; an option given twice prints an error and exits 1.
     */
    public static void setArgument(Map<String, Boolean> arguments, String key) {
        if (arguments.get(key)) {
            System.err.println("ERROR: duplicate argument for " + key);
            System.exit(1);
        }
        arguments.put(key, true);
    }

    /**
     * Logs in and closes the server's completed import processes.
     * @return 0
     */
    public static int closeCompleted(ImportConfig config) throws Exception {
        return completed(config, "closed");
    }

    /**
     * Logs in and waits for the server's running import processes.
     * @return 0
     */
    public static int waitCompleted(ImportConfig config) throws Exception {
        return completed(config, "waited for");
    }

    private static int completed(ImportConfig config, String done) throws Exception {
        OMEROMetadataStoreClient client = config.createStore();
        // A new in-memory server has no import processes from earlier runs.
        log.info("No open import processes to be {}", done);
        client.logout();
        return 0;
    }
}
