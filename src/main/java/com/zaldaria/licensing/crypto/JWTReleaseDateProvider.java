/*
 * Verifies a release date token with the same key parsing and RS256 check as JWTLicenseProvider
 * and returns its releaseDate claim as a Date. setPublicKey must come first, otherwise decrypt
 * throws because no verifier is set.
 */
package com.zaldaria.licensing.crypto;

import com.nimbusds.jose.crypto.RSASSAVerifier;

import java.text.ParseException;
import java.util.Date;

/**
 * Reads release dates from RS256-signed JWTs with a "releaseDate" claim (seconds since the epoch).
 */
public class JWTReleaseDateProvider implements ReleaseDateProvider {

    private RSASSAVerifier verifier;

    @Override
    public void setPublicKey(String publicKey) throws CryptoException {
        verifier = JWTLicenseProvider.parsePublicKey(publicKey);
    }

    @Override
    public Date decrypt(String encryptedReleaseDate) throws CryptoException {
        try {
            // getDateClaim reads a number as seconds, so 1700000000 becomes new
            // Date(1700000000000L); an absent claim fails require, and a value it cannot read as a
            // date throws ParseException.
            return JWTLicenseProvider.require(JWTLicenseProvider.verify(verifier, encryptedReleaseDate).getDateClaim("releaseDate"), "releaseDate");
        } catch (ParseException e) {
            throw new CryptoException("Invalid release date claim", e);
        }
    }
}
