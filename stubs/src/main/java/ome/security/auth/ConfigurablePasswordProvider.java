/*
 * Stand-in for OMERO: the base of OMERO.server's password providers, checking the stored
 * password of the in-memory PasswordUtil.
 */
package ome.security.auth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a password against the one stored for the user.
 */
public abstract class ConfigurablePasswordProvider {
    private static final Logger log =
            LoggerFactory.getLogger(ConfigurablePasswordProvider.class);

    /** The user table. */
    protected final PasswordUtil util;

    /** Whether an unknown user gets null, leaving the decision to another provider. */
    protected final boolean ignoreUnknown;

    /**
     * @param util the user table
     * @param ignoreUnknown true to answer null for an unknown user, false to refuse it
     */
    public ConfigurablePasswordProvider(PasswordUtil util, boolean ignoreUnknown) {
        this.util = util;
        this.ignoreUnknown = ignoreUnknown;
    }

    /**
     * @return whether the password is the user's stored one; null for an unknown user when
     * unknown users are ignored
     */
    public Boolean checkPassword(String user, String password, boolean readOnly) {
        Long id = util.userId(user);
        if (id == null) {
            return ignoreUnknown ? null : loginAttempt(user, false);
        }
        // The stored password is compared as plain text here; OMERO.server compares hashes.
        return loginAttempt(user, util.getUserPassword(id).equals(password));
    }

    /**
     * Logs a login attempt.
     * @return success
     */
    public Boolean loginAttempt(String user, Boolean success) {
        log.info("Login attempt by {}: {}", user, success ? "success" : "failure");
        return success;
    }
}
