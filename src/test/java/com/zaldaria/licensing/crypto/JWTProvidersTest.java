/*
 * Checks JWTLicenseProvider and JWTReleaseDateProvider with a key pair made for the run. Tokens
 * signed by that key are read in full, while tokens from a second key, malformed or incomplete
 * tokens, an unknown licence type, an unset key and an unreadable key each raise CryptoException.
 */
package com.zaldaria.licensing.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.zaldaria.licensing.TestSupport;
import com.zaldaria.licensing.license.LicenseType;
import com.zaldaria.licensing.license.ZaldariaLicense;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JWTProvidersTest {
    /**
     * A date well in the past; decrypt still returns the licence, since reading never checks
     * expiry.
     */
    private static final Date EXPIRED = new Date(1600000000000L);
    private static RSAKey key;
    private static RSAKey otherKey;
    /**
     * Shared by both tests; keys() sets their public key once before any test runs.
     */
    private static final JWTLicenseProvider licenses = new JWTLicenseProvider();
    private static final JWTReleaseDateProvider releaseDates = new JWTReleaseDateProvider();

    @BeforeAll
    static void keys() throws Exception {
        key = TestSupport.newKey();
        otherKey = TestSupport.newKey();
        // Only the public half is handed over, as a JSON Web Key string.
        licenses.setPublicKey(key.toPublicJWK().toJSONString());
        releaseDates.setPublicKey(key.toPublicJWK().toJSONString());
    }

    @Test
    void readsEveryClaimOfAnExpiredLicenceAndAReleaseDate() throws Exception {
        ZaldariaLicense license = licenses.decrypt(TestSupport.sign(key, TestSupport.licenceClaims("*", EXPIRED).build()));
        assertEquals("*", license.getPluginKey());
        assertEquals(LicenseType.ANNUAL, license.getType());
        assertEquals(EXPIRED, license.getExpiry());
        assertEquals(14, license.getGraceDays());
        assertEquals(-1, license.getUserCount());
        assertTrue(license.isDataCentre());

        // releaseDate is given in seconds, and the provider is expected to turn 1700000000 into
        // 1700000000000 milliseconds.
        String releaseDate = TestSupport.sign(key, new JWTClaimsSet.Builder().claim("releaseDate", 1700000000L).build());
        assertEquals(new Date(1700000000000L), releaseDates.decrypt(releaseDate));
    }

    @Test
    void refusesAnotherKeysSignatureMalformedTokensMissingClaimsAndMissingKeys() throws Exception {
        // Signed with otherKey, so verification against key fails.
        String otherLicense = TestSupport.sign(otherKey, TestSupport.licenceClaims("*", EXPIRED).build());
        assertThrows(CryptoException.class, () -> licenses.decrypt(otherLicense));
        assertThrows(CryptoException.class, () -> releaseDates.decrypt(
                TestSupport.sign(otherKey, new JWTClaimsSet.Builder().claim("releaseDate", 1700000000L).build())));
        assertThrows(CryptoException.class, () -> licenses.decrypt("not.a.token"));
        // A null graceDays reads back as missing, so require refuses it.
        assertThrows(CryptoException.class, () -> licenses.decrypt(
                TestSupport.sign(key, TestSupport.licenceClaims("*", EXPIRED).claim("graceDays", null).build())));
        // LIFETIME is no LicenseType constant, so valueOf throws and decrypt wraps it in a
        // CryptoException.
        assertThrows(CryptoException.class, () -> licenses.decrypt(
                TestSupport.sign(key, TestSupport.licenceClaims("*", EXPIRED).claim("type", "LIFETIME").build())));
        assertThrows(CryptoException.class, () -> releaseDates.decrypt(TestSupport.sign(key, new JWTClaimsSet.Builder().build())));
        // A fresh provider has no key yet, so verify throws before the token is parsed.
        assertThrows(CryptoException.class, () -> new JWTLicenseProvider().decrypt(otherLicense));
        // A key with only its key type lacks modulus and exponent, so it cannot be parsed.
        assertThrows(CryptoException.class, () -> new JWTLicenseProvider().setPublicKey("{\"kty\":\"RSA\"}"));
    }
}
