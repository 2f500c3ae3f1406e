/*
 * Turns a public JSON Web Key into an RS256 verifier and uses it to check signed license tokens
 * before reading their claims into a ZaldariaLicense. setPublicKey must run before decrypt,
 * because verify refuses a null verifier. The static helpers parsePublicKey, verify and require
 * are shared with JWTReleaseDateProvider, so each failure to read a key, token or claim surfaces
 * as a CryptoException with the underlying exception as its cause.
 */
package com.zaldaria.licensing.crypto;

import com.zaldaria.licensing.license.LicenseType;
import com.zaldaria.licensing.license.ZaldariaLicense;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;

/**
 * Reads licenses from RS256-signed JWTs. The claims are "plugin" (a plugin key or "*"), "type"
 * (a LicenseType name), "exp", "graceDays", "userCount" (negative for unlimited) and "dataCentre".
 */
public class JWTLicenseProvider implements LicenseProvider {

    /**
     * Null until setPublicKey succeeds; a failed setPublicKey leaves the previous verifier in
     * place, because the assignment only happens after parsing returns.
     */
    private RSASSAVerifier verifier;

    @Override
    public void setPublicKey(String publicKey) throws CryptoException {
        verifier = parsePublicKey(publicKey);
    }

    @Override
    public ZaldariaLicense decrypt(String encryptedLicense) throws CryptoException {
        // Verification runs before any claim is read, so nothing from an unsigned or foreign token
        // reaches the license.
        JWTClaimsSet claims = verify(verifier, encryptedLicense);
        try {
            return new ZaldariaLicense(
                    require(claims.getStringClaim("plugin"), "plugin"),
                    LicenseType.valueOf(require(claims.getStringClaim("type"), "type")),
                    require(claims.getExpirationTime(), "exp"),
                    require(claims.getIntegerClaim("graceDays"), "graceDays"),
                    require(claims.getIntegerClaim("userCount"), "userCount"),
                    require(claims.getBooleanClaim("dataCentre"), "dataCentre"));
        } catch (ParseException | IllegalArgumentException e) {
            // ParseException comes from a claim of the wrong JSON type, IllegalArgumentException
            // from a type that is no LicenseType constant, for example "LIFETIME" or a lower-case
            // "annual", since valueOf matches names exactly.
            throw new CryptoException("Invalid license claim", e);
        }
    }

    static RSASSAVerifier parsePublicKey(String publicKey) throws CryptoException {
        try {
            return new RSASSAVerifier(RSAKey.parse(publicKey));
        } catch (ParseException | JOSEException | NullPointerException e) {
            throw new CryptoException("Invalid public key", e);
        }
    }

    /**
     * @return the claims of a token that is signed with RS256 by the verifier's key
     */
    static JWTClaimsSet verify(RSASSAVerifier verifier, String token) throws CryptoException {
        if (verifier == null) {
            throw new CryptoException("No public key");
        }
        try {
            SignedJWT jwt = SignedJWT.parse(token);
            // The algorithm is pinned to RS256 before verifying, so a token signed with the same
            // key under another RSA scheme named in its header is still refused.
            if (!JWSAlgorithm.RS256.equals(jwt.getHeader().getAlgorithm()) || !jwt.verify(verifier)) {
                throw new CryptoException("Signature does not verify");
            }
            return jwt.getJWTClaimsSet();
        } catch (ParseException | JOSEException | NullPointerException e) {
            // Malformed input, a failing verification call and null values all end here as one
            // CryptoException that keeps the original as its cause.
            throw new CryptoException("Invalid token", e);
        }
    }

    /**
     * The claim getters return null for an absent claim, so this turns absence into a
     * CryptoException naming the claim; it also guards the unboxing of graceDays, userCount and
     * dataCentre into the int and boolean constructor parameters.
     */
    static <T> T require(T value, String claim) throws CryptoException {
        if (value == null) {
            throw new CryptoException("Missing claim: " + claim);
        }
        return value;
    }
}
