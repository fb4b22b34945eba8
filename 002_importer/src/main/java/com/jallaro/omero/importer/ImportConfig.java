package com.jallaro.omero.importer;

/**
 * Import configuration with the settings of the NGFF importer.
 */
public class ImportConfig extends ome.formats.importer.ImportConfig {

    /** Whether thumbnails are created after the Zarr metadata is applied. */
    public final Value<Boolean> doNgffThumbnails = new Value<Boolean>(true);

    /** How many thumbnail stores create thumbnails at once. */
    public final Value<Integer> maxThumbnailStores = new Value<Integer>(4);

    /** Named profile of the local AWS credentials file; empty for none. */
    public final Value<String> awsProfile = new Value<String>("");

    /** Whether S3 requests are sent without credentials. */
    public final Value<Boolean> anonymous = new Value<Boolean>(false);

    /** Custom S3 endpoint URL; empty for AWS. */
    public final Value<String> endpointURL = new Value<String>("");
}
