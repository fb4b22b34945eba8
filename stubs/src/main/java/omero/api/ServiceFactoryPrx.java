/*
 * Stand-in for OMERO: a session of the server. OMERO.server is not rebuilt; this in-memory server
 * keeps the objects of one run by id, and its services work on them.
 */
package omero.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import omero.ServerError;
import omero.model.IObject;
import omero.rtypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the services of the in-memory server.
 */
public class ServiceFactoryPrx {
    private static final Logger log = LoggerFactory.getLogger(ServiceFactoryPrx.class);

    private final Map<Long, IObject> objects = new TreeMap<Long, IObject>();

    private final Map<Long, String> thumbnails = new TreeMap<Long, String>();

    private long lastId;

    private int lastThumbnailStore;

    public IUpdatePrx getUpdateService() {
        return new IUpdatePrx(this);
    }

    public IQueryPrx getQueryService() {
        return new IQueryPrx(this);
    }

    public ITypesPrx getTypesService() {
        return new ITypesPrx();
    }

    /**
     * @param context call context, as {omero.group: ID}
     */
    public synchronized ThumbnailStorePrx createThumbnailStore(Map<String, String> context) {
        log.info("Thumbnail store {} opened, call context {}", ++lastThumbnailStore, context);
        return new ThumbnailStorePrx(this, lastThumbnailStore);
    }

    /**
     * Stores the object, after the new objects that its fields hold, giving each new one an id.
     */
    synchronized IObject save(IObject object) {
        for (Object value : object.fields().values()) {
            for (Object v : value instanceof List ? (List<?>) value : Collections.singletonList(value)) {
                if (v instanceof IObject && ((IObject) v).isLoaded() && ((IObject) v).getId() == null) {
                    save((IObject) v);
                }
            }
        }
        // The passed object itself gets the id and is returned, unlike OMERO, where the argument
        // is left unchanged and the save returns a copy.
        if (object.getId() == null) {
            object.setId(rtypes.rlong(++lastId));
        }
        objects.put(object.getId().getValue(), object);
        log.info("Saved {}", object);
        return object;
    }

    /**
     * @return the stored objects of that type that match
     */
    public synchronized List<IObject> find(String type, Predicate<IObject> matches) {
        List<IObject> found = new ArrayList<IObject>();
        for (IObject object : objects.values()) {
            if (object.getTypeName().equals(type) && matches.test(object)) {
                found.add(object);
            }
        }
        return found;
    }

    /**
     * Records a thumbnail of the Pixels, replacing an earlier one.
     * @throws ServerError for an id that is not a stored Pixels
     */
    public synchronized void thumbnail(long pixelsId, String how) throws ServerError {
        IObject pixels = objects.get(pixelsId);
        if (pixels == null || !"Pixels".equals(pixels.getTypeName())) {
            throw new ServerError("No Pixels:" + pixelsId);
        }
        thumbnails.put(pixelsId, how);
        log.info("Thumbnail of Pixels:{} {}", pixelsId, how);
    }
}
