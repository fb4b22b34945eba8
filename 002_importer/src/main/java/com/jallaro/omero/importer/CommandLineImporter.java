/*
 * Imports NGFF zarr datasets, on the local filesystem or on S3, into OMERO by replacing each
 * dataset path with its OME/METADATA.ome.xml file and passing those files to the inherited
 * command-line import machinery. main parses the options into an ImportConfig, rewrites S3 URIs
 * into a region- or endpoint-qualified form, copies remote metadata to temporary files, and
 * records in the static pathMap which dataset each metadata file came from. createImportLibrary
 * attaches an NGFFObserver that runs after each image import. It finds the dataset again through
 * pathMap, updates channels and rendering settings in parallel tasks, and can build thumbnails
 * through a bounded pool of thumbnail stores. pathMap must be filled before the importer starts.
 */
package com.jallaro.omero.importer;

import Ice.DNSException;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.HeadBucketRequest;
import com.amazonaws.services.s3.model.HeadBucketResult;
import com.bc.zarr.ZarrGroup;
import com.jallaro.omero.zarr.ZarrPixelsService;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import ome.formats.OMEROMetadataStoreClient;
import ome.formats.importer.IObservable;
import ome.formats.importer.IObserver;
import ome.formats.importer.ImportContainer;
import ome.formats.importer.ImportEvent;
import ome.formats.importer.OMEROWrapper;
import ome.formats.importer.cli.ImportOutput;
import ome.formats.importer.exclusions.AbstractFileExclusion;
import ome.formats.importer.exclusions.FileExclusion;
import ome.formats.importer.transfers.AbstractFileTransfer;
import ome.formats.importer.transfers.FileTransfer;
import ome.formats.importer.transfers.UploadFileTransfer;

import omero.ServerError;
import omero.api.IQueryPrx;
import omero.api.ITypesPrx;
import omero.api.IUpdatePrx;
import omero.api.ServiceFactoryPrx;
import omero.api.ThumbnailStorePrx;
import omero.model.Annotation;
import omero.model.CommentAnnotationI;
import omero.model.Family;
import omero.model.IObject;
import omero.model.Image;
import omero.model.Pixels;
import omero.model.RenderingModel;
import omero.rtypes;
import omero.sys.ParametersI;

import org.perf4j.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command line NGFF importer.
 *
 * Import of local filesystem and S3 zarr files is supported.
 *
 * This class relies on ZarrPixelsService to resolve local and S3
 * paths, and assumes each dataset contains an OME/METADATA.ome.xml.
 *
 */
public class CommandLineImporter
    extends ome.formats.importer.cli.CommandLineImporter {
    /** Logger for this class. */
    private static final Logger log =
        LoggerFactory.getLogger(CommandLineImporter.class);

    /** Application name used for option parsing and usage output. */
    private static final String APP_NAME = "omero-importer-ngff";

    /** Longest side of generated thumbnails. */
    private static final int DEFAULT_INSIGHT_THUMBNAIL_LONGEST_SIDE = 96;

    /** Maps the metadata file used for import to the original dataset path */
    private static Map<String, String> pathMap = new HashMap<String, String>();

    /**
     * Constructor.
     * @param config import configuration
     * @param paths paths to use for import
     * @param getUsedFiles if we should fetch used files
     * @param transfer file transfer to use
     * @param exclusions file exclusions
     * @param minutesToWait minutes to wait before exiting
     * @throws Exception
     */
    public CommandLineImporter(ImportConfig config, String[] paths,
            boolean getUsedFiles, FileTransfer transfer,
            List<FileExclusion> exclusions, int minutesToWait)
                    throws Exception {
        // Passes every argument straight to the inherited importer; by this point main has already
        // replaced the zarr paths with metadata file paths.
        super(config, paths, getUsedFiles, transfer, exclusions, minutesToWait);
    }

    /**
     * Attaches an NGFFObserver to the library, so each image-import-done event from the library
     * also starts the zarr post-processing in the observer.
     */
    @Override
    protected ImportLibrary createImportLibrary(OMEROMetadataStoreClient client,
                OMEROWrapper reader, FileTransfer transfer,
                List<FileExclusion> exclusions, int minutesToWait) {
        ImportLibrary library = new ImportLibrary(store,
                reader, transfer, exclusions, minutesToWait);
        library.addObserver(new NGFFObserver());
        return library;
    }

    /**
     * Consumes standard in as a list of files.
     * @return A list of file names.
     * @throws IOException If there was an I/O problem reading from standard in.
     */
    private static String[] stdin() throws IOException {
        // Reads until end of stream using the platform default charset. Each line is trimmed and
        // blank lines are dropped, so "  a.zarr \n\n b.zarr" gives ["a.zarr", "b.zarr"].
        BufferedReader in = new BufferedReader(
                new InputStreamReader(System.in));
        List<String> files = new ArrayList<String>();
        String str;
        while ((str = in.readLine()) != null) {
            str = str.trim();
            if (str.length() > 0) {
                files.add(str);
            }
        }
        return files.toArray(new String[] {});
    }

    /**
     * Map each zarr path to the OME metadata file used for import.
     * @param paths local paths or S3 URIs of zarr datasets
     * @return Paths of the metadata files to import
     * @throws IOException
     * @throws URISyntaxException
     */
    private static String[] asNgff(String[] paths, String awsProfile,
                                   Boolean anonymous, String endpointURL)
                                       throws IOException, URISyntaxException {
        // Output order follows input order, and each input gives exactly one metadata path. Any
        // I/O or URI error stops the whole conversion and is handled in main.
        List<String> toReturn = new ArrayList<String>();
        for (String value : paths) {
            // Is this an s3 path?
            if (value.startsWith("s3://")) {
                String bucketAndKey = value.replace("s3://", "");
                String quotedPath = quoteFullPath(bucketAndKey);
                String queryParameters = "";
                // anonymous is tested first, so a profile name is only added when anonymous is
                // false. main already refuses to run with both options set.
                if (anonymous) {
                    queryParameters = "?anonymous=true";
                } else if (awsProfile != null && !awsProfile.isEmpty()) {
                    queryParameters = "?profile=" + awsProfile;
                }
                StringBuilder uriBuilder = new StringBuilder();
                uriBuilder.append("s3://");
                // An empty endpoint means AWS. The region is then looked up with a HEAD request on
                // the bucket, which is the text before the first slash, and the host is built as
                // s3.REGION.amazonaws.com.
                if ("".equals(endpointURL)) {
                    String region = getRegionFromBucket(
                            bucketAndKey.split("/")[0],
                            awsProfile, anonymous);
                    uriBuilder.append("s3.").append(region).append(".amazonaws.com/");
                } else {
                    uriBuilder.append(new URI(endpointURL).getHost()).append("/");
                }
                uriBuilder.append(quotedPath).append(queryParameters);
                value = uriBuilder.toString();
            }

            //  This Path might be S3
            Path source = ZarrPixelsService.asPath(value);
            String key;
            if (value.startsWith("s3://")) {
                // Copy metadata from s3 to a local metadata file
                // and use that local file for import.
                Path destination = Files.createTempFile(null, ".ome.xml");
                Files.write(
                        destination,
                        Files.readAllBytes(source.resolve("OME/METADATA.ome.xml")));
                key = destination.toString();
            } else {
                // Local paths are made absolute and normalized, so "./d/../img.zarr" run from
                // /work becomes "/work/img.zarr", with key "/work/img.zarr/OME/METADATA.ome.xml".
                // This normalized form is what the observer later opens.
                source = source.toAbsolutePath().normalize();
                key = source.resolve("OME/METADATA.ome.xml").toString();
                value = source.toString();
            }
            // The key is the metadata path handed to the importer. onImageImportDone looks up the
            // dataset using the import container's file string, so the two strings must match.
            // Repeating a local path overwrites the same entry with the same value.
            pathMap.put(key, value);
            toReturn.add(key);
        }
        return toReturn.toArray(new String[toReturn.size()]);
    }

    /**
     * Create a <code>TextAnnotation</code> from each of the passed strings
     * @param namespaces List of namespaces to use construction
     * @param strings List of strings to use for construction
     * @return List of constructed <code>TextAnnotation</code>s
     */
    private static List<Annotation> toTextAnnotations(
            List<String> namespaces, List<String> strings) {
        // Two pairing rules apply. With equal list sizes, the namespace and text at each index are
        // paired. Otherwise each text becomes an annotation, and a namespace is added only when
        // exactly one was given. For example, ns [a] with texts [x, y] gives two annotations in
        // namespace a, and ns [a, b] with text [x] gives one annotation with no namespace.
        List<Annotation> annotations = new ArrayList<Annotation>();
        if (namespaces.size() != strings.size()) {
            String ns = null;
            if (namespaces.size() == 1) {
                ns = namespaces.get(0);
            }
            for (int i = 0; i < strings.size(); i++) {
                CommentAnnotationI annotation = new CommentAnnotationI();
                if (ns != null) {
                    annotation.setNs(rtypes.rstring(ns));
                }
                annotation.setTextValue(rtypes.rstring(strings.get(i)));
                annotations.add(annotation);
            }
        } else {
            // Equal sizes include the empty case, which yields an empty list, and the case of one
            // namespace with one text, which pairs them.
            for (int i = 0; i < namespaces.size(); i++) {
                CommentAnnotationI annotation = new CommentAnnotationI();
                annotation.setNs(rtypes.rstring(namespaces.get(i)));
                annotation.setTextValue(rtypes.rstring(strings.get(i)));
                annotations.add(annotation);
            }
        }
        return annotations;
    }

    /**
     * Main entry point into the command line importer. Please see the
     * {@link #usage()} method for documentation.
     * @param args Command line arguments.
     * @throws Exception Thrown if there is an unrecoverable error during
     * startup.
     */
    public static void main(String[] args) throws Exception {
        // The value -1 is passed unchanged to the inherited importer unless --minutes-wait or
        // --auto-close replaces it.
        int minutesToWait = -1;
        // Defaults are set before option parsing so that any option given later overrides them: a
        // plain upload transfer, no error reporting, one upload and one fileset in parallel, and
        // an unencrypted connection.
        FileTransfer transfer = new UploadFileTransfer();
        ImportConfig config = new ImportConfig();
        config.email.set("");
        config.sendFiles.set(false);
        config.sendLogFile.set(false);
        config.sendReport.set(false);
        config.contOnError.set(false);
        config.parallelUpload.set(1);
        config.parallelFileset.set(1);
        config.debug.set(false);
        config.encryptedConnection.set(false);

        // Each LongOpt's last argument is the code getopt returns for it, and the switch below
        // dispatches on those codes. Short options come back as their character codes instead.
        LongOpt debug = new LongOpt("debug", LongOpt.OPTIONAL_ARGUMENT, null, 1);
        LongOpt report = new LongOpt("report", LongOpt.NO_ARGUMENT, null, 2);
        LongOpt upload = new LongOpt("upload", LongOpt.NO_ARGUMENT, null, 3);
        LongOpt logs = new LongOpt("logs", LongOpt.NO_ARGUMENT, null, 4);
        LongOpt email = new LongOpt("email", LongOpt.REQUIRED_ARGUMENT, null, 5);
        LongOpt name = new LongOpt("name", LongOpt.REQUIRED_ARGUMENT, null, 6);
        LongOpt description =
            new LongOpt("description", LongOpt.REQUIRED_ARGUMENT, null, 7);
        LongOpt noThumbnails = new LongOpt("no-thumbnails", LongOpt.NO_ARGUMENT, null, 8);
        LongOpt agent = new LongOpt("agent", LongOpt.REQUIRED_ARGUMENT, null, 9);
        LongOpt annotationNamespace =
            new LongOpt("annotation-ns", LongOpt.REQUIRED_ARGUMENT, null, 10);
        LongOpt annotationText =
            new LongOpt("annotation-text", LongOpt.REQUIRED_ARGUMENT, null, 11);
        LongOpt annotationLink =
            new LongOpt("annotation-link", LongOpt.REQUIRED_ARGUMENT, null, 12);
        LongOpt advancedHelp =
            new LongOpt("advanced-help", LongOpt.NO_ARGUMENT, null, 13);
        LongOpt transferOpt =
            new LongOpt("transfer", LongOpt.REQUIRED_ARGUMENT, null, 14);
        LongOpt checksumAlgorithm =
            new LongOpt("checksum-algorithm", LongOpt.REQUIRED_ARGUMENT, null, 15);
        LongOpt minutesWait =
            new LongOpt("minutes-wait", LongOpt.REQUIRED_ARGUMENT, null, 16);
        LongOpt closeCompleted =
            new LongOpt("close-completed", LongOpt.NO_ARGUMENT, null, 17);
        LongOpt waitCompleted =
            new LongOpt("wait-completed", LongOpt.NO_ARGUMENT, null, 18);
        LongOpt autoClose =
            new LongOpt("auto-close", LongOpt.NO_ARGUMENT, null, 19);
        LongOpt exclude =
            new LongOpt("exclude", LongOpt.REQUIRED_ARGUMENT, null, 20);
        LongOpt target =
            new LongOpt("target", LongOpt.REQUIRED_ARGUMENT, null, 21);
        LongOpt qaBaseURL =
            new LongOpt("qa-baseurl", LongOpt.REQUIRED_ARGUMENT, null, 22);
        LongOpt noStatsInfo =
            new LongOpt("no-stats-info", LongOpt.NO_ARGUMENT, null, 23);
        LongOpt noUpgradeCheck =
            new LongOpt("no-upgrade-check", LongOpt.NO_ARGUMENT, null, 24);
        LongOpt outputFormat =
            new LongOpt("output", LongOpt.REQUIRED_ARGUMENT, null, 25);
        LongOpt encryptedConnection =
            new LongOpt("encrypted", LongOpt.REQUIRED_ARGUMENT, null, 26);
        LongOpt parallelUpload =
            new LongOpt("parallel-upload", LongOpt.REQUIRED_ARGUMENT, null, 27);
        LongOpt parallelFileset =
            new LongOpt("parallel-fileset", LongOpt.REQUIRED_ARGUMENT, null, 28);
        LongOpt readers =
            new LongOpt("readers", LongOpt.REQUIRED_ARGUMENT, null, 29);
        LongOpt keepAlive =
            new LongOpt("keep-alive", LongOpt.REQUIRED_ARGUMENT, null, 30);
        LongOpt maxThumbnailStores =
                new LongOpt("max-thumbnail-stores", LongOpt.REQUIRED_ARGUMENT, null, 256);
        LongOpt awsProfile =
                new LongOpt("aws-profile", LongOpt.REQUIRED_ARGUMENT, null, 257);
        LongOpt anonymous =
                new LongOpt("anonymous", LongOpt.NO_ARGUMENT, null, 258);
        LongOpt endpointURL =
                new LongOpt("endpoint-url", LongOpt.REQUIRED_ARGUMENT, null, 259);

        // DEPRECATED OPTIONS
        LongOpt minutesWaitDeprecated =
            new LongOpt("minutes_wait", LongOpt.REQUIRED_ARGUMENT, null, 86);
        LongOpt closeCompletedDeprecated =
            new LongOpt("close_completed", LongOpt.NO_ARGUMENT, null, 87);
        LongOpt waitCompletedDeprecated =
            new LongOpt("wait_completed", LongOpt.NO_ARGUMENT, null, 88);
        LongOpt autoCloseDeprecated =
            new LongOpt("auto_close", LongOpt.NO_ARGUMENT, null, 89);
        LongOpt plateName =
            new LongOpt("plate_name", LongOpt.REQUIRED_ARGUMENT, null, 90);
        LongOpt plateDescription =
            new LongOpt("plate_description", LongOpt.REQUIRED_ARGUMENT, null, 91);
        LongOpt noThumbnailsDeprecated =
            new LongOpt("no_thumbnails", LongOpt.NO_ARGUMENT, null, 92);
        LongOpt checksumAlgorithmDeprecated =
            new LongOpt("checksum_algorithm", LongOpt.REQUIRED_ARGUMENT, null, 93);
        LongOpt annotationNamespaceDeprecated =
            new LongOpt("annotation_ns", LongOpt.REQUIRED_ARGUMENT, null, 94);
        LongOpt annotationTextDeprecated =
            new LongOpt("annotation_text", LongOpt.REQUIRED_ARGUMENT, null, 95);
        LongOpt annotationLinkDeprecated =
            new LongOpt("annotation_link", LongOpt.REQUIRED_ARGUMENT, null, 96);
        LongOpt plateDescription2 =
            new LongOpt("plate-description", LongOpt.REQUIRED_ARGUMENT, null, 97);
        LongOpt plateName2 =
            new LongOpt("plate-name", LongOpt.REQUIRED_ARGUMENT, null, 98);

        // Short options come back from getopt as their characters. Long options numbered 256 and
        // above cannot collide with any character code.
        Getopt g = new Getopt(APP_NAME, args, "cfl:s:u:w:g:d:r:T:k:x:n:p:h",
                new LongOpt[] { debug, report, upload, logs,
                email, name, description, noThumbnails, agent,
                annotationNamespace, annotationText, annotationLink,
                transferOpt, advancedHelp, checksumAlgorithm, minutesWait,
                closeCompleted, waitCompleted, autoClose, exclude, target,
                noStatsInfo, noUpgradeCheck, qaBaseURL, outputFormat,
                encryptedConnection, parallelUpload, parallelFileset, readers,
                keepAlive, plateName, plateName2, plateDescription,
                plateDescription2, noThumbnailsDeprecated, checksumAlgorithmDeprecated,
                annotationNamespaceDeprecated, annotationTextDeprecated,
                annotationLinkDeprecated, minutesWaitDeprecated,
                closeCompletedDeprecated, waitCompletedDeprecated,
                autoCloseDeprecated, maxThumbnailStores, awsProfile,
                anonymous, endpointURL});
        int a;
        // Any --output value is turned into this enum with valueOf, so an unknown format name
        // throws IllegalArgumentException out of main.
        ImportOutput outputChoice = ImportOutput.ids;
        boolean doCloseCompleted = false;
        boolean doWaitCompleted = false;
        boolean getUsedFiles = false;
        // This is set before the loop so that --agent can replace it.
        config.agent.set("importer-cli");

        // Each tracked key starts false and is passed to setArgument whenever an option for it
        // appears. Aliases share a key, so -n, --name, --plate-name and --plate_name all mark
        // userSpecifiedName.
        Map<String, Boolean> conflictingArguments =
            new HashMap<String, Boolean>();
        conflictingArguments.put("userSpecifiedName", false);
        conflictingArguments.put("userSpecifiedDescription", false);
        conflictingArguments.put("checksumAlgorithm", false);
        List<String> annotationNamespaces = new ArrayList<String>();
        List<String> textAnnotations = new ArrayList<String>();
        List<Long> annotationIds = new ArrayList<Long>();
        List<FileExclusion> exclusions = new ArrayList<FileExclusion>();
        // getopt returns -1 once the options end, and getOptind then gives the index of the first
        // path argument.
        while ((a = g.getopt()) != -1) {
            switch (a) {
                case 1: {
                    config.configureDebug(g.getOptarg());
                    break;
                }
                case 2: {
                    config.sendReport.set(true);
                    break;
                }
                case 3: {
                    config.sendFiles.set(true);
                    break;
                }
                case 4: {
                    config.sendLogFile.set(true);
                    break;
                }
                case 5: {
                    config.email.set(g.getOptarg());
                    break;
                }
                case 6: {
                    setArgument(conflictingArguments, "userSpecifiedName");
                    config.userSpecifiedName.set(g.getOptarg());
                    break;
                }
                case 7: {
                    setArgument(conflictingArguments, "userSpecifiedDescription");
                    config.userSpecifiedDescription.set(g.getOptarg());
                    break;
                }
                // Clears both the standard thumbnail flag and doNgffThumbnails, so the observer
                // also skips createNgffThumbnails.
                case 8: {
                    log.info("Skipping thumbnails creation");
                    config.doThumbnails.set(false);
                    config.doNgffThumbnails.set(false);
                    break;
                }
                case 9: {
                    config.agent.set(g.getOptarg());
                    break;
                }
                case 10: {
                    annotationNamespaces.add(g.getOptarg());
                    break;
                }
                case 11: {
                    textAnnotations.add(g.getOptarg());
                    break;
                }
                case 12: {
                    // Each value must be a decimal annotation ID; anything else throws
                    // NumberFormatException out of main before any import starts.
                    annotationIds.add(Long.parseLong(g.getOptarg()));
                    break;
                }
                case 13: {
                    advUsage();
                    break;
                }
                case 14: {
                    String arg = g.getOptarg();
                    log.info("Setting transfer to {}", arg);
                    // Replaces the default UploadFileTransfer with a transfer chosen by name. If
                    // the option is repeated, the last value wins.
                    transfer = AbstractFileTransfer.createTransfer(arg);
                    break;
                }
                case 15: {
                    setArgument(conflictingArguments, "checksumAlgorithm");
                    String arg = g.getOptarg();
                    log.info("Setting checksum algorithm to {}", arg);
                    config.checksumAlgorithm.set(arg);
                    break;
                }
                case 16:
                case 86:
                {
                    minutesToWait = Integer.parseInt(g.getOptarg());
                    log.info("Setting minutes to wait to {}", minutesToWait);
                    break;
                }
                case 17:
                case 87:
                {
                    doCloseCompleted = true;
                    break;
                }
                case 18:
                case 88:
                {
                    doWaitCompleted = true;
                    break;
                }
                case 19:
                case 89:
                {
                    // Later options override earlier ones. With "--minutes-wait 5 --auto-close"
                    // minutesToWait ends as 0, and with the reverse order it ends as 5 while
                    // autoClose stays true.
                    minutesToWait = 0;
                    config.autoClose.set(true);
                    break;
                }
                case 20:
                {
                    String arg = g.getOptarg();
                    log.info("Adding exclusion: {}", arg);
                    FileExclusion exclusion =
                        AbstractFileExclusion.createExclusion(arg);
                    // A null exclusion is skipped rather than added, so the exclusion list never
                    // holds nulls.
                    if (exclusion != null) {
                        exclusions.add(exclusion);
                    }
                    break;
                }
                case 21:
                // -T and --target both set the raw target. -d and -r below also write
                // config.target, so whichever of them comes last decides the target.
                case 'T':
                {
                    config.target.set(g.getOptarg());
                    break;
                }
                case 22:
                {
                    config.qaBaseURL.set(g.getOptarg());
                    break;
                }
                case 23:
                {
                    log.info("Skipping minimum/maximum computation");
                    config.noStatsInfo.set(true);
                    break;
                }
                case 24:
                {
                    log.info("Disabling upgrade check");
                    config.checkUpgrade.set(false);
                    break;
                }
                case 25: {
                    String outputArg = g.getOptarg();
                    log.info("Setting output format: {}", outputArg);
                    outputChoice = ImportOutput.valueOf(outputArg);
                    break;
                }
                case 26: {
                    String encryptedArg = g.getOptarg();
                    log.info("Setting encrypted: {}", encryptedArg);
                    // Boolean.valueOf gives true only for "true" in any case, so any other text,
                    // including a typo, turns encryption off.
                    config.encryptedConnection.set(Boolean.valueOf(encryptedArg));
                    break;
                }
                case 27: {
                    String parallelUploadArg = g.getOptarg();
                    log.info("Setting parallel upload: {}", parallelUploadArg);
                    config.parallelUpload.set(Integer.valueOf(parallelUploadArg));
                    break;
                }
                case 28: {
                    String parallelFilesetArg = g.getOptarg();
                    log.info("Setting parallel fileset: {}", parallelFilesetArg);
                    config.parallelFileset.set(Integer.valueOf(parallelFilesetArg));
                    break;
                }

                case 29:
                case 'l': {
                    config.readersPath.set(g.getOptarg());
                    break;
                }

                case 30: {
                    String keepAliveArg = g.getOptarg();
                    config.keepAlive.set(Integer.parseInt(keepAliveArg));
                    break;
                }
                case 90:
                case 98:
                {
                    setArgument(conflictingArguments, "userSpecifiedName");
                    config.userSpecifiedName.set(g.getOptarg());
                    break;
                }
                case 91:
                case 97:
                {
                    setArgument(conflictingArguments, "userSpecifiedDescription");
                    config.userSpecifiedDescription.set(g.getOptarg());
                    break;
                }
                case 92:
                {
                    log.info("Skipping thumbnails creation");
                    config.doThumbnails.set(false);
                    break;
                }
                case 93:
                {
                    setArgument(conflictingArguments, "checksumAlgorithm");
                    String arg = g.getOptarg();
                    log.info("Setting checksum algorithm to {}", arg);
                    config.checksumAlgorithm.set(arg);
                    break;
                }
                case 94: {
                    annotationNamespaces.add(g.getOptarg());
                    break;
                }
                case 95: {
                    textAnnotations.add(g.getOptarg());
                    break;
                }
                case 96: {
                    annotationIds.add(Long.parseLong(g.getOptarg()));
                    break;
                }
                case 'c':
                {
                    config.contOnError.set(true);
                    break;
                }
                case 'd': {
                    // A bare number gets the prefix, so "42" becomes "Dataset:42". A value that is
                    // neither prefixed nor numeric throws NumberFormatException from Long.valueOf.
                    String datasetString = g.getOptarg();
                    if (!datasetString.startsWith("Dataset:")) {
                        datasetString = "Dataset:" +
                                Long.valueOf(datasetString).toString();
                    }
                    config.target.set(datasetString);
                    break;
                }
                case 'f': {
                    getUsedFiles = true;
                    break;
                }
                case 'g': {
                    config.group.set(Long.parseLong(g.getOptarg()));
                    break;
                }
                // usage ends the process with status 1, so -h stops parsing here.
                case 'h': {
                    usage();
                    break;
                }
                case 'k': {
                    config.sessionKey.set(g.getOptarg());
                    break;
                }
                case 'n': {
                    setArgument(conflictingArguments, "userSpecifiedName");
                    config.userSpecifiedName.set(g.getOptarg());
                    break;
                }
                case 'p': {
                    config.port.set(Integer.parseInt(g.getOptarg()));
                    break;
                }
                case 'r': {
                    String screenString = g.getOptarg();
                    // Works like -d: "7" becomes "Screen:7", and a value already starting with
                    // "Screen:" is kept as given.
                    if (!screenString.startsWith("Screen:")) {
                        screenString = "Screen:" +
                                Long.valueOf(screenString).toString();
                    }
                    config.target.set(screenString);
                    break;
                }
                case 's': {
                    config.hostname.set(g.getOptarg());
                    break;
                }
                case 'u': {
                    config.username.set(g.getOptarg());
                    break;
                }
                case 'w': {
                    config.password.set(g.getOptarg());
                    break;
                }
                case 'x': {
                    setArgument(conflictingArguments, "userSpecifiedDescription");
                    config.userSpecifiedDescription.set(g.getOptarg());
                    break;
                }
                // Sets how many thumbnail stores createNgffThumbnails opens, which is also the
                // capacity of its blocking queue.
                case 256: {
                    String maxThumbnailStoresArg = g.getOptarg();
                    config.maxThumbnailStores.set(Integer.parseInt(maxThumbnailStoresArg));
                    break;
                }
                // The three S3 settings below are stored on config and read back only when main
                // passes them to asNgff.
                case 257: {
                    config.awsProfile.set(g.getOptarg());
                    break;
                }
                case 258: {
                    config.anonymous.set(true);
                    break;
                }
                case 259: {
                    config.endpointURL.set(g.getOptarg());
                    break;
                }
                // Any unknown option, or a required argument that is missing, lands here and ends
                // the process through usage.
                default: {
                    usage();
                }
            }
        }

        // A profile and anonymous access cannot be used together, so the run stops with usage
        // output before any path is read.
        if (!config.awsProfile.get().isBlank() && config.anonymous.get()) {
            log.error("Cannot use --anonymous and --aws-profile " + config.awsProfile.get());
            usage();
        }

        log.info(String.format(
                "Log levels -- Bio-Formats: %s OMERO.importer: %s",
                ((ch.qos.logback.classic.Logger) LoggerFactory
                        .getLogger("loci")).getLevel(),
                ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(
                        "ome.formats")).getLevel()));

        // At least one path argument is required after the options, but for the completed-job
        // modes, which take none.
        if (g.getOptind() >= args.length && !doCloseCompleted && !doWaitCompleted) {
            usage();
        }

        // rest holds every argument from getOptind onward, which are the dataset paths or the
        // single "-" marker.
        String[] rest = new String[args.length - g.getOptind()];
        System.arraycopy(args, g.getOptind(), rest, 0, args.length - g.getOptind());

        if (doCloseCompleted || doWaitCompleted) {
            // The completed-job modes never reach the import below. Extra paths exit with -2;
            // otherwise the process exits with the status closeCompleted or waitCompleted returns,
            // and closeCompleted is used if both flags are set.
            if (rest.length > 0) {
                log.error("Files found with completed option: " + Arrays.toString(rest));
                System.exit(-2);
            } else {
                if (doCloseCompleted) {
                    System.exit(closeCompleted(config));
                }
                else if (doWaitCompleted) {
                    System.exit(waitCompleted(config));
                }
            }
        }

        // Text annotations come first, followed by one unloaded CommentAnnotationI per
        // --annotation-link ID, so only the ID of each existing annotation is carried.
        List<Annotation> annotations =
            toTextAnnotations(annotationNamespaces, textAnnotations);
        for (Long id : annotationIds) {
            CommentAnnotationI unloadedAnnotation =
                new CommentAnnotationI(id, false /* unloaded */);
            annotations.add(unloadedAnnotation);
        }
        config.annotations.set(annotations);

        CommandLineImporter c = null;
        int rc = 0;
        try {
            // A lone "-" swaps the arguments for the lines read from standard input, and those
            // lines then go through asNgff like command-line paths.
            if (rest.length == 1 && "-".equals(rest[0])) {
                rest = stdin();
            }

            // Replace zarr paths with their OME metadata files
            rest = asNgff(rest, config.awsProfile.get(),
                          config.anonymous.get(), config.endpointURL.get());
            // The importer sees only metadata file paths. The observer maps them back to datasets
            // through pathMap.
            c = new CommandLineImporter(config, rest, getUsedFiles,
                    transfer, exclusions, minutesToWait);
            c.setImportOutput(outputChoice);
            rc = c.start();
        } catch (DNSException dnse) {
            log.error("Failed to look up domain name: {}", dnse.host);
            rc = 2;
        } catch (Throwable t) {
            log.error("Error during import process.", t);
            rc = 2;
        } finally {
            if (c != null) {
                c.cleanup();
            }
        }
        // The exit status is 0 only when start returned 0 and nothing was thrown.
        System.exit(rc);
    }

    /**
     * Post import actions.
     */
    public class NGFFObserver implements IObserver {

        public static final int QUANTUM_FACTORY_DEPTH_8BIT = 255;

        /**
         * Both maps are rebuilt on each import event and are keyed by the enumeration value
         * string, such as a family name. The same map objects are passed to every UpdatePixelsTask
         * of that event.
         */
        private Map<String, Family> families;

        private Map<String, RenderingModel> renderingModels;

        /**
         * Any exception is logged and swallowed, so a zarr metadata failure neither fails the
         * import nor blocks the thumbnail step that update runs next.
         */
        private void onImageImportDone(ImportEvent event) {
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            IMAGE_IMPORT_DONE ev = (IMAGE_IMPORT_DONE) event;
            try {
                ImportContainer container = ev.getImportContainer();
                // Lookup original path so updateChannels uses correct path
                String rootUri = pathMap.get(container.getFile().toString());
                // Cache the enumerations for later lookup
                ServiceFactoryPrx sf = library.getMetadataStore().getServiceFactory();
                ITypesPrx iTypes = sf.getTypesService();
                // Each entry's value is unloaded so that it carries only its ID when linked to
                // other objects. toMap throws if two entries share a value string.
                families = iTypes.allEnumerations("Family").stream().collect(
                        Collectors.toMap(o -> (String) rtypes.unwrap(((Family) o).getValue()), o -> { o.unload(); return (Family) o; })
                );
                renderingModels = iTypes.allEnumerations("RenderingModel").stream().collect(
                        Collectors.toMap(o -> (String) rtypes.unwrap(((RenderingModel) o).getValue()), o -> { o.unload(); return (RenderingModel) o; })
                );
                log.debug(stopWatch.stop("Get Families and RenderingModels"));
                // Pixels are sorted in place by the image series index, so for series 2, 0 and 1
                // the order becomes 0, 1, 2, and tasks are submitted in series order.
                List<Pixels> pixels = ev.getPixels();
                pixels.sort((a, b) -> Integer.compare(
                        (Integer) rtypes.unwrap(a.getImage().getSeries()),
                        (Integer) rtypes.unwrap(b.getImage().getSeries())));
                updateChannelsAndRenderingDefs(pixels, rootUri);
            } catch (Exception e) {
                log.error("Error processing zarr metadata", e);
            }
        }

        /**
         * Returns a map from image ID to Image for every image in the fileset.
         * updateChannelsAndRenderingDefs uses it to give each task the Image for its Pixels.
         */
        private Map<Long, Image> getImagesFromFileset(Long fsetId) throws ServerError {
            IQueryPrx iQuery = library.getMetadataStore().getServiceFactory().getQueryService();
            try {
                String imageQuery = "SELECT i FROM Image AS i WHERE i.fileset.id = :id";
                ParametersI p = new ParametersI();
                p.addId(fsetId);
                List<IObject> res = iQuery.findAllByQuery(imageQuery, p);
                // Image IDs are unique, so toMap cannot meet a duplicate key here.
                return res.stream().collect(
                    Collectors.toMap(o -> o.getId().getValue(), o -> (Image) o)
                );
            } catch (Exception e) {
                log.error("Error in getImagesFromFileset", e);
                // The exception is logged here and then rethrown, so the caller still fails and
                // onImageImportDone logs it a second time.
                throw e;
            }
        }

        private void updateChannelsAndRenderingDefs(List<Pixels> pixels, String rootUri)
                throws IOException, ServerError, URISyntaxException {
            StopWatch stopWatch = new StopWatch();
            IUpdatePrx iUpdate = library.getMetadataStore().getServiceFactory().getUpdateService();
            // Series paths from the OME group attributes, if present
            List<String> seriesPaths = null;
            // rootUri is the dataset location from pathMap: the normalized absolute path for local
            // data, or the rewritten S3 URI.
            Path root = ZarrPixelsService.asPath(rootUri);
            stopWatch.start();
            ZarrGroup rootGroup = ZarrGroup.open(root);
            log.debug(stopWatch.lap("Open root zarr group"));
            // The fileset is read from the first Pixels only, on the view that all Pixels of one
            // event share a fileset. An empty list throws here, and onImageImportDone catches it.
            Long filesetId = pixels.get(0).getImage().getFileset().getId().getValue();
            // A missing OME subgroup or attribute is not fatal. seriesPaths stays null, or becomes
            // null if there is no "series" key, and each task receives that null.
            try {
                ZarrGroup omeGroup = rootGroup.openSubGroup("OME");
                log.debug(stopWatch.lap("Open OME subgroup"));
                Map<String, Object> omeAttrs = omeGroup.getAttributes();
                log.debug(stopWatch.lap("Get OME Attributes"));
                seriesPaths = (List<String>) omeAttrs.get("series");
            } catch (Exception e) {
                log.warn("Unable to lookup series paths");
            }
            Map<Long, Image> images = getImagesFromFileset(filesetId);
            log.debug(stopWatch.lap("Get Images from Fileset"));

            // The pool size comes from the omero.import.numThreads system property and defaults to
            // 8. A non-numeric value throws NumberFormatException before any task runs.
            Integer numThreads =
                Integer.valueOf(System.getProperty("omero.import.numThreads", "8"));
            log.info("Num Threads: " + numThreads.toString());

            ExecutorService processor = Executors.newFixedThreadPool(numThreads);
            ArrayList<CompletableFuture> futures = new ArrayList<>();
            for (Pixels pixelsObj : pixels)  {
                // Each task gets its Pixels and the matching Image from the fileset query, and
                // they all share one root group, one update service and the enumeration maps.
                Image image = images.get(pixelsObj.getImage().getId().getValue());
                futures.add(CompletableFuture.runAsync(
                        new UpdatePixelsTask(pixelsObj, image, seriesPaths, rootUri,
                            rootGroup, renderingModels, families, iUpdate),
                            processor));
            }
            // The pool runs the tasks already given and then ends its threads.
            processor.shutdown();
            // Blocks until every task finishes. A failing task makes join throw a
            // CompletionException, which is caught in onImageImportDone.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[futures.size()])).join();
            log.debug(stopWatch.lap("All futures completed"));
        }


        private void createNgffThumbnails(ImportEvent event)
                throws InterruptedException, ServerError {
            // The process-wide config is cast to ImportConfig; update only calls this method once
            // it has checked that the cast holds.
            IMAGE_IMPORT_DONE ev = (IMAGE_IMPORT_DONE) event;
            ImportConfig ngffImportConfig = (ImportConfig) config;
            List<Pixels> pixels = ev.getPixels();
            List<Long> pixIds = pixels.stream()
                    .map(p -> p.getId().getValue())
                    .collect(Collectors.toList());
            // get the group of the image(s). We need to do it in that order to be
            // able to get the thumbnail store, and create thumbnails.
            Long groupId = store.setGroup(null);
            store.setGroup(groupId);
            // The queue is a pool of thumbnail stores. A capacity of zero or less makes the
            // ArrayBlockingQueue constructor throw IllegalArgumentException, which update logs.
            ArrayBlockingQueue<ThumbnailStorePrx> thumbnailStores =
                    new ArrayBlockingQueue<ThumbnailStorePrx>(
                            ngffImportConfig.maxThumbnailStores.get());
            // The finally block closes whatever stores are in the queue, including the ones
            // already opened when opening a later store fails.
            try {
                // Prepare call context with group ID
                Map<String, String> callCtx = new HashMap<String, String>();
                // A null group ID sends an empty context, so the stores are created in the
                // session's current group.
                if (groupId != null) {
                    callCtx.put("omero.group", groupId.toString());
                    log.info("Call context: \\{omero.group:{}\\}", groupId);
                }
                // Get thumbnail stores
                for (int i = 0;
                    i < ngffImportConfig.maxThumbnailStores.get();
                    i++) {
                    ThumbnailStorePrx thumbnailStore =
                            store.getServiceFactory().createThumbnailStore(callCtx);
                    thumbnailStores.add(thumbnailStore);
                }
                // Iterate over pixel IDs and generate thumbnails
                ExecutorService executor = Executors.newCachedThreadPool();
                List<CompletableFuture<Void>> futures = new ArrayList<>();
                for (Long pixelId : pixIds)  {
                    CompletableFuture<Void> future = new CompletableFuture<>();
                    futures.add(future);
                    // take blocks until a store is free, which limits thumbnail work to the pool
                    // size. With 5 Pixels and 2 stores, the first two start at once and the third
                    // waits until one of them puts its store back.
                    ThumbnailStorePrx thumbnailStore = thumbnailStores.take();
                    executor.execute(() -> {
                        try {
                            thumbnailStore.createThumbnailsByLongestSideSet(
                                    rtypes.rint(DEFAULT_INSIGHT_THUMBNAIL_LONGEST_SIDE),
                                    Collections.singletonList(pixelId));
                        } catch (Throwable t) {
                            log.error("Error creating thumbnail for Pixels:{}",
                                    pixelId, t);
                            future.completeExceptionally(t);
                        } finally {
                            try {
                                // The store goes back in the queue whether or not creation failed,
                                // so waiting take calls always get it.
                                thumbnailStores.put(thumbnailStore);
                            } catch (Throwable t) {
                                log.error("Somehow got more thumbnail " +
                                        "stores than queue slots", t);
                                future.completeExceptionally(t);
                            }
                        }
                        // If the future already completed exceptionally, this call has no effect,
                        // so a failed thumbnail still shows as failed in join.
                        future.complete(null);
                    });
                }
                // shutdown stops new submissions while the tasks already given keep running. The
                // join below throws CompletionException if any thumbnail failed, and update logs
                // it.
                executor.shutdown();
                // Wait for completion of all thumbnail creations
                CompletableFuture.allOf(
                        futures.toArray(new CompletableFuture[futures.size()])).join();
            } finally {
                // clean up the thumbnail stores.
                thumbnailStores.forEach(v -> {
                    try {
                        v.close();
                    } catch (Exception e) {
                        log.error("Exception while closing thumbnail store", e);
                    }
                });
            }
        }

        /**
         * Only IMAGE_IMPORT_DONE events are handled; all other events are ignored. Channel updates
         * always run first, and thumbnails follow only when the config is an ImportConfig with
         * doNgffThumbnails set.
         */
        public void update(IObservable observable, ImportEvent event) {
            if (event instanceof IMAGE_IMPORT_DONE) {
                onImageImportDone(event);
                if (config instanceof ImportConfig) {
                    ImportConfig ngffConfig = (ImportConfig) config;
                    if (ngffConfig.doNgffThumbnails.get()) {
                        try {
                            createNgffThumbnails(event);
                        } catch (Exception e) {
                            log.error("Error generating thumbnails", e);
                        }
                    }
                }
            }
        }

    }


    /**
     * Each path segment is URL-encoded with UTF-8, and empty segments are dropped, so "bkt//a
     * b/x+y/" becomes "bkt/a%20b/x%2By". Spaces start as "+" and are then changed to "%20", while
     * a literal plus was already turned into "%2B".
     */
    private static String quoteFullPath(String path) {
        String[] segments = path.split("/");
        List<String> quotedSegments = new ArrayList<>();
        for(String s: segments) {
            if(!s.isEmpty()) {
                quotedSegments.add(URLEncoder.encode(s, StandardCharsets.UTF_8).replaceAll("\\+", "%20"));
            }
        }
        return String.join("/", quotedSegments);
    }

    /**
     * Finds a bucket's region with a HEAD request. The client is built from the named profile,
     * from anonymous credentials, or from the SDK's default provider chain, in that order of
     * precedence.
     */
    private static String getRegionFromBucket(String bucket, String awsProfile, Boolean anonymous) {
        // Throw if system has any AWS environment variables that are not supported
        if (System.getenv("AWS_ACCESS_KEY_ID") != null || System.getenv("AWS_SECRET_ACCESS_KEY") != null ||
            System.getenv("AWS_SESSION_TOKEN") != null || System.getProperty("aws.accessKeyId") != null ||
            System.getProperty("aws.secretAccessKey") != null) {
            throw new RuntimeException("AWS credentials supplied by environment variables or Java " +
                "system properties are not supported. Please use either named profiles or instance profile credentials.");
        }

        AmazonS3 s3;
        // A blank profile name falls through to the other branches. Global bucket access is
        // enabled in every branch, so the HEAD request reaches a bucket in any region.
        if (!awsProfile.isBlank()) {
            s3 = AmazonS3ClientBuilder.standard().withCredentials(new ProfileCredentialsProvider(awsProfile))
                .withForceGlobalBucketAccessEnabled(true).build();
        } else if (anonymous) {
            // Anonymous clients are given US_EAST_1 as their starting region; the other branches
            // leave region resolution to the builder.
            s3 = AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials()))
                .withRegion(Regions.US_EAST_1).withForceGlobalBucketAccessEnabled(true).build();
        } else {
            s3 = AmazonS3ClientBuilder.standard().withForceGlobalBucketAccessEnabled(true).build();
        }

        HeadBucketRequest headRequest = new HeadBucketRequest(bucket);
        // The region comes from the HEAD response. A missing bucket or denied access throws here
        // and ends up in main's catch, which exits with status 2.
        HeadBucketResult res = s3.headBucket(headRequest);
        return res.getBucketRegion();
    }

    /**
     * Prints usage information and exits.
     */
    public static void usage() {
        // The text has six %s placeholders, each filled with APP_NAME, and is written to standard
        // error.
        System.err.println(String.format(
"\n Usage:  %s [OPTION]... [path [path ...]]... " +
"\n   or:   %s [OPTION]... - \n" +
"\nImport a local or remote Zarr dataset into OMERO.\n" +
"\nAt least one path argument must be specified. There are two types of path arguments:\n" +
"  LocalPath: the path to a Zarr dataset on the local filesystem as an absolute path\n" +
"  or relative path\n"+
"  S3Uri: the location of a S3 prefix containing a Zarr dataset written in the form\n" +
"  s3://bucket/path/to/dataset.zarr\n" +
"If \"-\" is the only path, a list of paths is read from standard in.\n" +
"\nSession arguments:\n" +
"  Mandatory arguments for creating a session are\n" +
"  1. either the OMERO server hostname, username and password or\n" +
"  2. the OMERO server hostname and a valid session key.\n" +
"  -s SERVER\t\t\t\t\tOMERO server hostname\n" +
"  -u USER\t\t\t\t\tOMERO username\n" +
"  -w PASSWORD\t\t\t\t\tOMERO password\n" +
"  -k KEY\t\t\t\t\tOMERO session key (UUID of an active session)\n" +
"  -p PORT\t\t\t\t\tOMERO server port (default: 4064)\n" +
"\nNaming arguments:\n" +
"  -n NAME, --name NAME\t\t\t\tImage or plate name to use\n" +
"  -x DESCRIPTION, --description DESCRIPTION\tImage or plate description to use\n" +
"\nOther optional arguments:\n" +
"  -h\t\t\t\t\t\tDisplay this help and exit\n" +
"  -f\t\t\t\t\t\tDisplay the used files and exit\n" +
"  -c\t\t\t\t\t\tContinue importing after errors\n" +
"  -l READER_FILE\t\t\t\tUse the list of readers rather than the default\n" +
"  -d DATASET_ID\t\t\t\t\tOMERO dataset ID to import image into\n" +
"  -r SCREEN_ID\t\t\t\t\tOMERO screen ID to import plate into\n" +
"  -T TARGET\t\t\t\t\ttarget for imports\n" +
"  --report\t\t\t\t\tReport errors to the OME team\n" +
"  --upload\t\t\t\t\tUpload broken files and log file (if any) with report. Required --report\n" +
"  --logs\t\t\t\t\tUpload log file (if any) with report. Required --report\n" +
"  --email EMAIL\t\t\t\t\tEmail for reported errors. Required --report\n" +
"  --debug LEVEL\t\t\t\t\tTurn debug logging on (optional level)\n" +
"  --annotation-ns ANNOTATION_NS\t\t\tNamespace to use for subsequent annotation\n" +
"  --annotation-text ANNOTATION_TEXT\t\tContent for a text annotation\n" +
"  --annotation-link ANNOTATION_LINK\t\tComment annotation ID to link all images to\n" +
"\nS3 arguments:\n" +
"  Optional arguments allowing to import a Zarr using a named profile or publicly\n" +
"  If no S3 arguments are specified, the importer will load credentials\n" +
"  in the following order:\n" +
"  1. using the default profile in the local credentials file\n" +
"  2. using the EC2 instance profile in order to assume an IAM role.\n" +
"  --aws-profile AWS_PROFILE\t\t\tName of the profile to load from the local credentials file\n" +
"  --anonymous\t\t\t\t\tDo not load credentials and use anonymous requests\n" +
"  --endpoint-url\t\t\t\tCustom S3 endpoint URL to send the requests\n" +
"\nExamples:" +
"\n" +
"\n  $ %s -s localhost -u user -w password CMU-1.ome.zarr" +
"\n  $ %s -s localhost -u user -w password -d Dataset:50 --anonymous s3://sample-open-bucket/CMU-1.ome.zarr" +
"\n  $ %s -s localhost -u user -w password -d Dataset:50 s3://my_aws_bucket/CMU-1.ome.zarr" +
"\n  $ %s -s localhost -u user -w password -d Dataset:50 --endpoint-url https://storage.googleapis.com s3://my_gcs_bucket/CMU-1.ome.zarr" +
"\n\nTo report bugs or for additional information, please email support@vendor.example",
            APP_NAME, APP_NAME, APP_NAME, APP_NAME, APP_NAME, APP_NAME));
        // Every call ends the process with status 1, so code after a usage call in main runs only
        // if usage is never called.
        System.exit(1);
    }
}
