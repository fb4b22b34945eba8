package com.jallaro.omero.zarr;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Resolves the location of a Zarr dataset as a Path.
 */
public class ZarrPixelsService {

    /**
     * @param value a local path
     * @return the Path of the dataset
     * @throws URISyntaxException if an S3 URI is malformed
     */
    public static synchronized Path asPath(String value) throws URISyntaxException {
        return Paths.get(value);
    }
}
