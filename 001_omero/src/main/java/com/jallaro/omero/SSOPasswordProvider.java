package com.jallaro.omero;

import io.jsonwebtoken.ClaimJwtException;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Pattern;

import ome.security.auth.ConfigurablePasswordProvider;
import ome.security.auth.PasswordUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSOPasswordProvider extends ConfigurablePasswordProvider {
    private static final Logger log =
            LoggerFactory.getLogger(SSOPasswordProvider.class);

    /**
     * Null until a key is supplied by the constructor or setKeyFile; checkPassword refuses to run
     * while it is null.
     */
    private Key key;

    /* base64 decode an ASCII armored PEM key
     - remove the guards and newline before and after
    */
    private static final Pattern pemPattern =
            Pattern.compile("(?m)(?s)^---*BEGIN.*---*$(.*)^---*END.*---*$.*");

    /**
     * Initialise the provider and null public key, defer loading
     * @param passwordUtil util for storing passwords
     * @param ignoreUnknown false to warn when load fails
     */
    public SSOPasswordProvider(PasswordUtil passwordUtil,
            boolean ignoreUnknown) {
        super(passwordUtil, ignoreUnknown);
    }

    /**
     * Initialise the provider and key
     * @param passwordUtil util for storing passwords
     * @param ignoreUnknown false to warn when load fails
     * @param key public key for verifying JWTs
     */
    public SSOPasswordProvider(PasswordUtil passwordUtil,
            boolean ignoreUnknown, Key key)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        super(passwordUtil, ignoreUnknown);
        this.key = key;
    }

    /**
     * Load the public key
     * @param keyFile path to PEM file
     */
    public void setKeyFile(String keyFile)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // A null or blank path clears any key already loaded, so later checkPassword calls throw
        // until a real key is set.
        if (keyFile == null || keyFile.isBlank()) {
            log.debug("No key file specified");
            key = null;
        } else {
            key = readPublicKeyPEM(Path.of(keyFile));
        }
    }

    @Override
    public Boolean checkPassword(String user, String password,
                                 boolean readOnly) {
        // A missing key throws here instead of falling back to plain password checking.
        if (key == null) {
            throw new IllegalStateException("Public key cannot be null");
        }

        try {
            Claims jwt = Jwts.parserBuilder()
                    .setSigningKey(key)
                    .build()
                    .parseClaimsJws(password)
                    .getBody();
            // The JWT signature is verified before the user lookup, so a token that fails to parse
            // never reaches util.userId.
            Long id = util.userId(user);
            if (id == null) {
                throw new IllegalStateException("Cannot create user!");
            }
            /* check that the JWT omeName matches the supplied username */
            if (user.equals(jwt.get("omeName"))) {
                log.info("Trusted claims: {}", jwt);
                return loginAttempt(user, true);
            } else {
                log.warn("JWT omeName does not match {}", user);
                return loginAttempt(user, false);
            }
        } catch (io.jsonwebtoken.security.SecurityException | ClaimJwtException e) {
            log.warn("Bad signature or invalid JWT", e);
            return loginAttempt(user, false);
        } catch (IllegalArgumentException | JwtException e) {
            // not a JWT, fall back to ordinary password checking
            log.debug("Unsupported or malformed JWT", e);
            return super.checkPassword(user, password, readOnly);
        }
    }

    /** Decode an ASCII-armored PEM key
     *
     * @param key ASCII-armored key
     * @return decoded key bytes
     */
    public static byte[] decodePEM(String key) {
        // The MIME decoder skips line breaks inside the body. The pattern keeps only the text
        // between the BEGIN and END guard lines; if no guards are found the string is decoded
        // unchanged.
        return Base64.getMimeDecoder().decode(
            pemPattern.matcher(key).replaceFirst("$1"));
    }

    /** Parse the ASCII-armored public key
     *
     * @param key base 64 encoded X509 public key
     * @return the decoded public key
     */
    public static RSAPublicKey decodePublicKeyPEM(String key)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Only RSA keys are accepted; the cast assumes generatePublic returns an RSA key, which an
        // RSA KeyFactory does.
        KeyFactory factory = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodePEM(key));
        return (RSAPublicKey) factory.generatePublic(keySpec);
    }

    /** Parse the ASCII-armored private key
     *
     * @param key base 64 encoded PKCS8 private key
     * @return the decoded private key
     */
    public static RSAPrivateKey decodePrivateKeyPEM(String key)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        // The body must be PKCS#8; any other key encoding makes generatePrivate throw
        // InvalidKeySpecException.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(decodePEM(key));
        return (RSAPrivateKey) factory.generatePrivate(keySpec);
    }

    /** Load an ASCII-armored private key file
     *
     * @param keyFile path to PEM file
     * @return the decoded private key
     */
    public static RSAPrivateKey readPrivateKeyPEM(Path keyFile)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // PEM armor is ASCII text, so reading the file as US-ASCII keeps the Base64 body intact.
        String key = new String(Files.readAllBytes(keyFile),
                Charset.forName("US-ASCII"));
        return decodePrivateKeyPEM(key);
    }

    /** Load an ASCII-armored public key file
     *
     * @param keyFile path to PEM file
     * @return the decoded public key
     */
    public static RSAPublicKey readPublicKeyPEM(Path keyFile)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        String key = new String(Files.readAllBytes(keyFile),
                Charset.forName("US-ASCII"));
        return decodePublicKeyPEM(key);
    }
}
