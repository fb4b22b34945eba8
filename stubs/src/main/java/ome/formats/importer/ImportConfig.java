/*
 * Stand-in for OMERO: the import configuration, with the values that the importer sets, and the
 * login to the in-memory server.
 */
package ome.formats.importer;

import Ice.DNSException;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import ome.formats.OMEROMetadataStoreClient;

import omero.api.ServiceFactoryPrx;
import omero.model.Annotation;

import org.slf4j.LoggerFactory;

/**
 * Import settings.
 */
public class ImportConfig {

    /**
     * A setting.
     * @param <T> type of the value
     */
    public static class Value<T> {

        private T value;

        public Value(T value) {
            this.value = value;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }

    public final Value<String> hostname = new Value<String>(null);
    public final Value<Integer> port = new Value<Integer>(4064);
    public final Value<String> username = new Value<String>(null);
    public final Value<String> password = new Value<String>(null);
    public final Value<String> sessionKey = new Value<String>(null);
    public final Value<Long> group = new Value<Long>(null);
    public final Value<Boolean> encryptedConnection = new Value<Boolean>(true);
    public final Value<Integer> keepAlive = new Value<Integer>(300);
    public final Value<String> agent = new Value<String>(null);
    public final Value<String> email = new Value<String>("");
    public final Value<String> qaBaseURL = new Value<String>(null);
    public final Value<Boolean> sendFiles = new Value<Boolean>(false);
    public final Value<Boolean> sendLogFile = new Value<Boolean>(false);
    public final Value<Boolean> sendReport = new Value<Boolean>(false);
    public final Value<Boolean> contOnError = new Value<Boolean>(false);
    public final Value<Boolean> debug = new Value<Boolean>(false);
    public final Value<Boolean> checkUpgrade = new Value<Boolean>(true);
    public final Value<Integer> parallelUpload = new Value<Integer>(1);
    public final Value<Integer> parallelFileset = new Value<Integer>(1);
    public final Value<String> readersPath = new Value<String>(null);
    public final Value<String> checksumAlgorithm = new Value<String>(null);
    public final Value<Boolean> autoClose = new Value<Boolean>(false);
    public final Value<Boolean> noStatsInfo = new Value<Boolean>(false);
    public final Value<Boolean> doThumbnails = new Value<Boolean>(true);
    public final Value<String> userSpecifiedName = new Value<String>(null);
    public final Value<String> userSpecifiedDescription = new Value<String>(null);
    public final Value<String> target = new Value<String>(null);
    public final Value<List<Annotation>> annotations =
            new Value<List<Annotation>>(new ArrayList<Annotation>());

    /**
     * Sets the log level of the loggers "loci" and "ome.formats".
     * @param level a logback level name; DEBUG when null or not a level
     */
    public void configureDebug(String level) {
        Level newLevel = Level.toLevel(level, Level.DEBUG);
        ((Logger) LoggerFactory.getLogger("loci")).setLevel(newLevel);
        ((Logger) LoggerFactory.getLogger("ome.formats")).setLevel(newLevel);
    }

    /**
     * Logs in. The host name must resolve; any credentials are taken.
     * @return a session with a new in-memory server
     * @throws DNSException when the host name does not resolve
     */
    public OMEROMetadataStoreClient createStore() throws Exception {
        if (hostname.get() == null
                || sessionKey.get() == null && (username.get() == null || password.get() == null)) {
            throw new IllegalArgumentException(
                    "Logging in needs the server host name and a user and password or a session key");
        }
        try {
            InetAddress.getByName(hostname.get());
        } catch (UnknownHostException e) {
            DNSException dnse = new DNSException(e);
            dnse.host = hostname.get();
            throw dnse;
        }
        LoggerFactory.getLogger(ImportConfig.class).info("Logged in to {}:{} as {}",
                hostname.get(), port.get(),
                sessionKey.get() != null ? "session " + sessionKey.get() : username.get());
        // Unlike OMERO, which connects to the server at hostname and port and authenticates there,
        // this stub opens no connection: the port is only logged, and the host only has to
        // resolve.
        return new OMEROMetadataStoreClient(new ServiceFactoryPrx(), group.get());
    }
}
