/*
 * Tests SSOPasswordProvider and NoopRawPixelsStore through their public calls alone. A login whose
 * password is a JWT must carry the matching omeName claim and be signed by the private half of the
 * key that the provider reads from a PEM file. A password that is not a token is checked against
 * the stored passwords instead. Checking throws when no usable key file is set, PEM keys decode
 * with or without armour, and NoopRawPixelsStore discards whatever it is given.
 */
package com.jallaro.omero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import ome.api.RawPixelsStore;
import ome.security.auth.PasswordUtil;

import org.junit.Test;

public class SSOPasswordProviderTest {

    /**
     * One RSA key pair serves every test: the provider's key file holds the public half, and
     * tokens are signed with the private half.
     */
    private static final KeyPair PAIR = generate();

    /**
     * Wraps the checked exceptions of KeyPairGenerator so that the method can run in a static
     * field initializer.
     */
    private static KeyPair generate() {
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The MIME encoder breaks the Base64 body into lines of 76 characters, so this produces
     * multi-line armour, for example "-----BEGIN PUBLIC KEY-----" followed by the body and the END
     * line.
     */
    private static String pem(String type, Key key) {
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder().encodeToString(key.getEncoded())
                + "\n-----END " + type + "-----\n";
    }

    /**
     * The token carries only the omeName claim, with no expiry, and is signed with RS256 using the
     * given key.
     */
    private static String token(String omeName, Key key) {
        return Jwts.builder().claim("omeName", omeName).signWith(key, SignatureAlgorithm.RS256)
                .compact();
    }

    /**
     * Each call writes the shared public key to a new temporary file, and the provider knows alice
     * and bob with stored passwords.
     */
    private static SSOPasswordProvider provider() throws Exception {
        Path keyFile = Files.createTempFile("public", ".pem");
        Files.writeString(keyFile, pem("PUBLIC KEY", PAIR.getPublic()));
        SSOPasswordProvider provider = new SSOPasswordProvider(
                new PasswordUtil(Map.of("alice", "secret", "bob", "hunter2")), false);
        provider.setKeyFile(keyFile.toString());
        return provider;
    }

    @Test
    public void tokenIsCheckedForSignatureAndUser() throws Exception {
        SSOPasswordProvider provider = provider();
        Key signingKey = SSOPasswordProvider.decodePrivateKeyPEM(
                pem("PRIVATE KEY", PAIR.getPrivate()));
        // A correct claim and signature gives true, a claim for another user gives false, and a
        // token signed by a newly generated key fails its signature check and gives false.
        assertTrue(provider.checkPassword("alice", token("alice", signingKey), false));
        assertFalse(provider.checkPassword("alice", token("bob", signingKey), false));
        assertFalse(provider.checkPassword("alice",
                token("alice", generate().getPrivate()), false));
    }

    @Test
    public void passwordThatIsNotATokenGoesToTheStoredPassword() throws Exception {
        SSOPasswordProvider provider = provider();
        // "hunter2" is not a token, so bob's stored password decides: his own password passes and
        // alice's password fails.
        assertTrue(provider.checkPassword("bob", "hunter2", false));
        assertFalse(provider.checkPassword("bob", "secret", false));
        // For carol, who has no stored password, a provider built with true and a key object
        // rather than a file is expected to give null, not false.
        assertNull(new SSOPasswordProvider(new PasswordUtil(Map.of()), true, PAIR.getPublic())
                .checkPassword("carol", "secret", false));
    }

    @Test
    public void withoutAKeyCheckingThrows() throws Exception {
        // With no key file set, even a plain password throws IllegalStateException; a blank key
        // path does the same, although "hunter2" is bob's correct stored password.
        assertThrows(IllegalStateException.class, () -> new SSOPasswordProvider(
                new PasswordUtil(Map.of()), false).checkPassword("alice", "secret", false));
        SSOPasswordProvider provider = provider();
        provider.setKeyFile(" ");
        assertThrows(IllegalStateException.class,
                () -> provider.checkPassword("bob", "hunter2", false));
    }

    @Test
    public void pemKeysDecodeWithAndWithoutArmour() throws Exception {
        // The public key decodes from both the armoured form and the bare MIME body. The private
        // key decodes from single-line Base64 and is compared by its encoded bytes.
        String armoured = pem("PUBLIC KEY", PAIR.getPublic());
        String body = Base64.getMimeEncoder().encodeToString(PAIR.getPublic().getEncoded());
        assertEquals(PAIR.getPublic(), SSOPasswordProvider.decodePublicKeyPEM(armoured));
        assertEquals(PAIR.getPublic(), SSOPasswordProvider.decodePublicKeyPEM(body));
        assertArrayEquals(PAIR.getPrivate().getEncoded(), SSOPasswordProvider.decodePrivateKeyPEM(
                Base64.getEncoder().encodeToString(PAIR.getPrivate().getEncoded())).getEncoded());
    }

    @Test
    public void noopRawPixelsStoreKeepsNothing() {
        // A plane written with setPlane is not kept: reading gives null, the plane size is 0 and
        // save returns null.
        RawPixelsStore store = new NoopRawPixelsStore();
        store.setPlane(new byte[] {1, 2}, 0, 0, 0);
        assertNull(store.getPlane(0, 0, 0));
        assertEquals(0, store.getPlaneSize());
        assertNull(store.save());
    }
}
