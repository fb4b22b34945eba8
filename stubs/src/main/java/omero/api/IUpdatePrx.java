/*
 * Stand-in for OMERO: the update service of the in-memory server.
 */
package omero.api;

import java.util.List;

import omero.ServerError;
import omero.model.IObject;

/**
 * Saves objects: each new one gets an id, and each saved one is logged with its fields.
 */
public class IUpdatePrx {

    private final ServiceFactoryPrx server;

    IUpdatePrx(ServiceFactoryPrx server) {
        this.server = server;
    }

    public IObject saveAndReturnObject(IObject object) throws ServerError {
        return server.save(object);
    }

    public List<IObject> saveAndReturnArray(List<IObject> objects) throws ServerError {
        objects.forEach(server::save);
        return objects;
    }
}
