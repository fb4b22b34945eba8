/*
 * Stand-in for OMERO: the enumerations service, with OMERO's values of the enumerations used.
 */
package omero.api;

import java.util.ArrayList;
import java.util.List;

import omero.ServerError;
import omero.model.Family;
import omero.model.IObject;
import omero.model.RenderingModel;
import omero.rtypes;

/**
 * Lists the values of an enumeration.
 */
public class ITypesPrx {

    ITypesPrx() {
    }

    /**
     * @param type "Family" or "RenderingModel"
     * @return new objects, one a value, with ids from 1
     * @throws ServerError for another enumeration
     */
    public List<IObject> allEnumerations(String type) throws ServerError {
        String[] values;
        if ("Family".equals(type)) {
            values = new String[] {"linear", "polynomial", "exponential", "logarithmic"};
        } else if ("RenderingModel".equals(type)) {
            values = new String[] {"rgb", "greyscale"};
        } else {
            throw new ServerError("No enumeration " + type);
        }
        List<IObject> objects = new ArrayList<IObject>();
        for (int i = 0; i < values.length; i++) {
            IObject value = "Family".equals(type) ? new Family() : new RenderingModel();
            // These ids are not reserved here, unlike OMERO's stored values, so saving one
            // replaces the stored object with that id.
            value.setId(rtypes.rlong(i + 1));
            value.set("value", rtypes.rstring(values[i]));
            objects.add(value);
        }
        return objects;
    }
}
