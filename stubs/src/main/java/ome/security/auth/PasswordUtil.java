/*
 * Stand-in for OMERO: OMERO.server keeps its users in a database; this keeps them in memory.
 */
package ome.security.auth;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An in-memory user table: a user's id is its place in the table.
 */
public class PasswordUtil {

    private final List<String> names = new ArrayList<String>();

    private final List<String> passwords = new ArrayList<String>();

    /**
     * @param users each user's name and stored password
     */
    public PasswordUtil(Map<String, String> users) {
        users.forEach((name, password) -> {
            names.add(name);
            passwords.add(password);
        });
    }

    /**
     * @param name user name
     * @return the user's id, or null for an unknown user
     */
    public Long userId(String name) {
        int index = names.indexOf(name);
        return index < 0 ? null : Long.valueOf(index);
    }

    /**
     * @param id user id
     * @return the stored password of that user
     */
    public String getUserPassword(Long id) {
        return passwords.get(id.intValue());
    }
}
