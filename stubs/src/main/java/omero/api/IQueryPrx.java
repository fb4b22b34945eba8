/*
 * Stand-in for OMERO: the query service of the in-memory server, which evaluates queries of one
 * form only.
 */
package omero.api;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import omero.ServerError;
import omero.model.IObject;
import omero.sys.ParametersI;

/**
 * Finds stored objects.
 */
public class IQueryPrx {

    private static final Pattern BY_ID = Pattern.compile(
            "SELECT (\\w+) FROM (\\w+) AS \\1 WHERE \\1\\.(\\w+)\\.id = :id");

    private final ServiceFactoryPrx server;

    IQueryPrx(ServiceFactoryPrx server) {
        this.server = server;
    }

    /**
     * Evaluates "SELECT x FROM Type AS x WHERE x.field.id = :id".
     * @throws ServerError for a query of another form
     */
    public List<IObject> findAllByQuery(String query, ParametersI params) throws ServerError {
        Matcher m = BY_ID.matcher(query);
        if (!m.matches()) {
            throw new ServerError("Query not supported: " + query);
        }
        Object id = params.map.get("id").getValue();
        return server.find(m.group(2), o -> o.get(m.group(3)) instanceof IObject
                && id.equals(((IObject) o.get(m.group(3))).getId().getValue()));
    }
}
