package com.jallaro.omero.zarr;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.upplication.s3fs.AmazonS3ClientFactory;
import com.upplication.s3fs.AmazonS3Factory;
import com.upplication.s3fs.S3FileSystemProvider;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.AccessMode;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Resolves the location of a Zarr dataset, local or on S3, as a Path.
 */
public class ZarrPixelsService {

    /** One S3 FileSystem for each host, reused for the whole run. */
    private static final Map<String, FileSystem> s3FileSystems = new HashMap<String, FileSystem>();

    /**
     * @param value a local path, or an S3 URI "s3://HOST/bucket/key" whose query may be
     * "anonymous=true" or "profile=NAME" (else the default credentials are used)
     * @return the Path of the dataset
     * @throws URISyntaxException if an S3 URI is malformed
     */
    public static synchronized Path asPath(String value) throws URISyntaxException {
        if (!value.startsWith("s3://")) {
            return Paths.get(value);
        }
        URI uri = new URI(value);
        // The cache key is the host alone. Once a host has a FileSystem, the query of any later
        // URI for that host is ignored, so the credentials of the first URI stay in use.
        FileSystem fileSystem = s3FileSystems.get(uri.getHost());
        if (fileSystem == null) {
            String query = uri.getQuery();
            AWSCredentialsProvider credentials;
            if ("anonymous=true".equals(query)) {
                credentials = new AWSStaticCredentialsProvider(new AnonymousAWSCredentials());
            } else if (query != null && query.startsWith("profile=")) {
                credentials = new ProfileCredentialsProvider(query.substring("profile=".length()));
            } else {
                credentials = DefaultAWSCredentialsProviderChain.getInstance();
            }
            fileSystem = new S3Provider(credentials).newFileSystem(
                    new URI("s3", uri.getHost(), "/", null), Collections.emptyMap());
            s3FileSystems.put(uri.getHost(), fileSystem);
        }
        // getPath is the decoded path, so "%20" becomes a space here.
        return fileSystem.getPath(uri.getPath());
    }

    /**
     * s3fs with given credentials. Its access check reads the object's ACL, which anonymous and
     * public objects refuse, so only the object's existence is checked.
     */
    private static class S3Provider extends S3FileSystemProvider {

        private final AWSCredentialsProvider credentials;

        S3Provider(AWSCredentialsProvider credentials) {
            this.credentials = credentials;
        }

        @Override
        protected AmazonS3Factory getAmazonS3Factory(Properties props) {
            return new AmazonS3ClientFactory() {
                @Override
                protected AWSCredentialsProvider getCredentialsProvider(Properties props) {
                    // Every client from this factory uses these credentials, whatever the
                    // properties hold.
                    return credentials;
                }
            };
        }

        @Override
        public void checkAccess(Path path, AccessMode... modes) throws IOException {
            // The modes are dropped. With no modes, super checks only that the object exists, so
            // READ and WRITE requests pass alike.
            super.checkAccess(path);
        }
    }
}
