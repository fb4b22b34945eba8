package com.jallaro.omero.examples;

import com.jallaro.omero.NoopRawPixelsStore;
import com.jallaro.omero.SSOPasswordProvider;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import ome.api.RawPixelsStore;
import ome.security.auth.PasswordUtil;

/**
 * Does OMERO.server's part for the plug-ins of this project: checks one login with
 * SSOPasswordProvider and reads, writes and saves through NoopRawPixelsStore.
 */
public class ServerPluginsExample {

    /**
     * @param args public key PEM file, user, password or JWT, then the user table as
     * name=password arguments
     * @throws Exception if the key file cannot be read
     */
    public static void main(String[] args) throws Exception {
        // At least the key file, user and password are needed; the user table may be empty.
        if (args.length < 3) {
            System.err.println("Usage: KEY_FILE USER PASSWORD_OR_JWT [NAME=PASSWORD]...");
            System.exit(1);
        }
        // When a name repeats, the last password wins.
        Map<String, String> users = new LinkedHashMap<String, String>();
        for (String user : Arrays.copyOfRange(args, 3, args.length)) {
            // A limit of 2 keeps any "=" in the password, so "bob=a=b" gives bob and "a=b". An
            // argument without "=" throws ArrayIndexOutOfBoundsException.
            String[] nameAndPassword = user.split("=", 2);
            users.put(nameAndPassword[0], nameAndPassword[1]);
        }
        SSOPasswordProvider provider =
                new SSOPasswordProvider(new PasswordUtil(users), false);
        provider.setKeyFile(args[0]);
        System.out.println("Login of " + args[1] + ": "
                + provider.checkPassword(args[1], args[2], false));

        // The no-op store prints null and 0, still null after setPlane, and save prints null.
        RawPixelsStore store = new NoopRawPixelsStore();
        System.out.println("getPlane: " + Arrays.toString(store.getPlane(0, 0, 0)));
        System.out.println("getPlaneSize: " + store.getPlaneSize());
        store.setPlane(new byte[] {1, 2, 3}, 0, 0, 0);
        System.out.println("after setPlane, getPlane: "
                + Arrays.toString(store.getPlane(0, 0, 0)));
        System.out.println("save: " + store.save());
    }
}
