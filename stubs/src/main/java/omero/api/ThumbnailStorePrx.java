/*
 * Stand-in for OMERO: a thumbnail store of the in-memory server, which records the thumbnails it
 * is asked for.
 */
package omero.api;

import java.util.List;

import omero.RType;
import omero.ServerError;

/**
 * Makes thumbnails of Pixels sets.
 */
public class ThumbnailStorePrx {

    private final ServiceFactoryPrx server;

    private final int number;

    ThumbnailStorePrx(ServiceFactoryPrx server, int number) {
        this.server = server;
        this.number = number;
    }

    /**
     * @throws ServerError for an id that is not a stored Pixels
     */
    public void createThumbnailsByLongestSideSet(RType<Integer> size, List<Long> pixelsIds)
            throws ServerError {
        for (Long id : pixelsIds) {
            server.thumbnail(id, "longest side " + size + ", thumbnail store " + number);
        }
    }

    /**
     * Closing does nothing here, whereas OMERO closes the store's service on the server.
     */
    public void close() {
    }
}
