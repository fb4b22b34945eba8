/*
 * Runs CommandLineImporter's main in a child JVM on a generated two-series Zarr dataset and checks
 * its exit code and log. assertImported traces the expected saves from the dataset's omero
 * attributes to the logged Channel, ChannelBinding, RenderingDef and QuantumDef values and the
 * thumbnails. Further tests cover a failed import alongside a good one, conflicting S3 options,
 * the completed-import modes, and importing the same dataset from an S3 endpoint, which runs only
 * when S3_ENDPOINT is set.
 */
package com.jallaro.omero.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

public class CommandLineImporterTest {

    /**
     * The placeholders are, in order: label, hex colour, active, coefficient, family, and the
     * window's start and end. The window's min and max are always 0 and 255.
     */
    private static final String CHANNEL = "{\"label\": \"%s\", \"color\": \"%s\", \"active\": %s,"
            + " \"coefficient\": %s, \"family\": \"%s\", \"inverted\": false, \"window\":"
            + " {\"start\": %s, \"end\": %s, \"min\": 0, \"max\": 255}}";

    /** Writes a dataset of two series, the first with two channels. */
    private static Path dataset() throws Exception {
        // The OME group's series list maps series 0 and 1 to groups "0" and "1". The OME XML
        // declares image a with two channels and image b with one, each 8x8 with Z and T of 2.
        Path root = Files.createTempDirectory("importer").resolve("x.zarr");
        Files.createDirectories(root.resolve("OME"));
        write(root.resolve("OME/.zattrs"), "{\"series\": [\"0\", \"1\"]}");
        write(root.resolve("OME/METADATA.ome.xml"), "<OME xmlns=\"http://www.openmicroscopy.org"
                + "/Schemas/OME/2016-06\">" + image("a", 2) + image("b", 1) + "</OME>");
        // Series 0 has a blue DAPI channel with window 10 to 200 and an inactive GFP channel with
        // colour 00FF80, coefficient 1.5 and family exponential. Its model is color, with defaultZ
        // 1 and defaultT 0.
        write(root.resolve("0/.zattrs"), "{\"omero\": {\"channels\": ["
                + String.format(CHANNEL, "DAPI", "0000FF", true, 1, "linear", 10, 200) + ", "
                + String.format(CHANNEL, "GFP", "00FF80", false, 1.5, "exponential", 5, 100)
                + "], \"rdefs\": {\"model\": \"color\", \"defaultZ\": 1, \"defaultT\": 0}}}");
        write(root.resolve("1/.zattrs"), "{\"omero\": {\"channels\": ["
                + String.format(CHANNEL, "mono", "FFFFFF", true, 1, "linear", 0, 90)
                + "], \"rdefs\": {\"model\": \"greyscale\", \"defaultZ\": 0, \"defaultT\": 1}}}");
        // A Zarr v2 .zgroup goes in the root, OME, 0 and 1; the empty string puts it at
        // root/.zgroup.
        for (String group : new String[] {"", "OME/", "0/", "1/"}) {
            write(root.resolve(group + ".zgroup"), "{\"zarr_format\": 2}");
        }
        return root;
    }

    /**
     * Writes sizeC Channel elements so that the count matches SizeC.
     */
    private static String image(String name, int sizeC) {
        return "<Image Name=\"" + name + "\"><Pixels Type=\"uint8\" SizeX=\"8\" SizeY=\"8\""
                + " SizeZ=\"2\" SizeC=\"" + sizeC + "\" SizeT=\"2\">"
                + "<Channel Name=\"c\"/>".repeat(sizeC) + "</Pixels></Image>";
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** Runs the importer's main in a child JVM. @return exit code, then its output */
    private static String[] run(String... args) throws Exception {
        // The child JVM uses the running Java and classpath, and its system properties turn off
        // the SDK's certificate checks and deprecation notice.
        List<String> command = new ArrayList<String>(List.of(
                System.getProperty("java.home") + "/bin/java",
                "-Dcom.amazonaws.sdk.disableCertChecking=true",
                "-Daws.java.v1.disableDeprecationAnnouncement=true",
                "-cp", System.getProperty("java.class.path"),
                CommandLineImporter.class.getName()));
        command.addAll(List.of(args));
        // Standard error is merged into the temporary log file, and the file is read only after
        // the process exits. The result is the exit code as a string, followed by the output.
        File output = File.createTempFile("importer", ".log");
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(output).start();
        return new String[] {String.valueOf(process.waitFor()), Files.readString(output.toPath())};
    }

    /**
     * The expected values follow from the dataset: GFP 00FF80 gives red 0, green 255 and blue 128;
     * the color model appears as RenderingModel:1, greyscale as 2 and exponential as Family:3;
     * cdEnd is 255.
     */
    private static void assertImported(String[] result) {
        String log = result[1];
        assertEquals(log, "0", result[0]);
        assertTrue(log, Pattern.compile("(?m)^Image:\\d+,\\d+$").matcher(log).find());
        for (String saved : new String[] {
                "LogicalChannel:\\d+ \\{name=DAPI\\}", "LogicalChannel:\\d+ \\{name=mono\\}",
                "Channel:\\d+ \\{logicalChannel=LogicalChannel:\\d+, red=0, green=255, blue=128,"
                        + " alpha=255, statsInfo=StatsInfo:\\d+\\}",
                "RenderingDef:\\d+ \\{pixels=Pixels:\\d+, defaultZ=1, defaultT=0,"
                        + " model=RenderingModel:1, quantization=QuantumDef:\\d+,"
                        + " channelBindings=\\[ChannelBinding:\\d+, ChannelBinding:\\d+\\]\\}",
                "RenderingDef:\\d+ \\{pixels=Pixels:\\d+, defaultZ=0, defaultT=1,"
                        + " model=RenderingModel:2, .*channelBindings=\\[ChannelBinding:\\d+\\]\\}",
                "ChannelBinding:\\d+ \\{family=Family:3, coefficient=1.5, active=false,"
                        + " inputStart=5.0, inputEnd=100.0, red=0, green=255, blue=128,"
                        + " alpha=255, noiseReduction=false\\}",
                "QuantumDef:\\d+ \\{cdStart=0, cdEnd=255, bitResolution=255\\}"}) {
            // Each expected object must appear somewhere in the log after "Saved ".
            assertTrue(saved, Pattern.compile("Saved " + saved).matcher(log).find());
        }
        // Exactly one thumbnail is logged for each of the two images.
        assertEquals(2, Pattern.compile("Thumbnail of Pixels:\\d+ longest side 96")
                .matcher(log).results().count());
    }

    @Test
    public void importsLocalDataset() throws Exception {
        assertImported(run("-s", "localhost", "-u", "root", "-w", "omero",
                dataset().toString()));
    }

    @Test
    public void failedImportsExitTwo() throws Exception {
        // The empty directory is not a dataset, so it fails while the real dataset still imports.
        // The run is expected to exit with code 2 and to log both the failure and an Image line.
        Path notADataset = Files.createTempDirectory("empty");
        String[] result = run("-s", "localhost", "-u", "root", "-w", "omero", "-c",
                notADataset.toString(), dataset().toString());
        assertEquals(result[1], "2", result[0]);
        assertTrue(result[1], result[1].contains("Failed to import " + notADataset));
        assertTrue(result[1], Pattern.compile("(?m)^Image:\\d+,\\d+$").matcher(result[1]).find());
        // Asking for both anonymous access and a profile is rejected with exit code 1 and the
        // usage text.
        result = run("--anonymous", "--aws-profile", "p", dataset().toString());
        assertEquals("1", result[0]);
        assertTrue(result[1], result[1].contains("Cannot use --anonymous and --aws-profile p"));
        assertTrue(result[1], result[1].contains("Usage:"));
    }

    @Test
    public void completedModesTakeNoPaths() throws Exception {
        // --close-completed without a path exits 0, whereas --wait-completed given a path exits
        // 254.
        assertEquals("0", run("-s", "localhost", "-u", "root", "-w", "omero",
                "--close-completed")[0]);
        assertEquals("254", run("-s", "localhost", "-u", "root", "-w", "omero",
                "--wait-completed", dataset().toString())[0]);
    }

    @Test
    public void importsDatasetFromS3() throws Exception {
        // The test is skipped unless S3_ENDPOINT is set. It uses an anonymous client with
        // path-style access to create the bucket.
        String endpoint = System.getenv("S3_ENDPOINT");
        assumeNotNull(endpoint);
        AmazonS3 s3 = AmazonS3ClientBuilder.standard()
                .withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1"))
                .withCredentials(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials()))
                .withPathStyleAccessEnabled(true).build();
        s3.createBucket("bucket");
        Path root = dataset();
        // Every regular file is uploaded under the key prefix "my data/x.zarr/" followed by its
        // relative path, so the S3 path contains a space.
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(Files::isRegularFile).forEach(file -> s3.putObject("bucket",
                    "my data/x.zarr/" + root.relativize(file), file.toFile()));
        }
        assertImported(run("-s", "localhost", "-u", "root", "-w", "omero",
                "--endpoint-url", endpoint, "--anonymous", "s3://bucket/my data/x.zarr"));
    }
}
