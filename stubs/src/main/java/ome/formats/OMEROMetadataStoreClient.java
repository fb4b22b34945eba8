/*
 * Stand-in for OMERO: the import's session with the server, here the in-memory server.
 */
package ome.formats;

import omero.api.ServiceFactoryPrx;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A logged-in session and its group.
 */
public class OMEROMetadataStoreClient {
    private static final Logger log = LoggerFactory.getLogger(OMEROMetadataStoreClient.class);

    private final ServiceFactoryPrx serviceFactory;

    private Long group;

    /**
     * @param serviceFactory the session's services
     * @param group the session's group, or null
     */
    public OMEROMetadataStoreClient(ServiceFactoryPrx serviceFactory, Long group) {
        this.serviceFactory = serviceFactory;
        this.group = group;
    }

    public ServiceFactoryPrx getServiceFactory() {
        return serviceFactory;
    }

    /**
     * Sets the session's group.
     * @return the group before
     */
    public Long setGroup(Long group) {
        Long before = this.group;
        this.group = group;
        return before;
    }

    /**
     * Here logout only logs, unlike OMERO, where it closes the server session.
     */
    public void logout() {
        log.info("Logged out");
    }
}
