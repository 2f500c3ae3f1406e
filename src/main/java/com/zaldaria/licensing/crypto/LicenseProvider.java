package com.zaldaria.licensing.crypto;

import com.zaldaria.licensing.license.ZaldariaLicense;

/**
 * Reads license tokens signed by the license issuer
 */
public interface LicenseProvider {
    /**
     * @param publicKey the issuer's public key, as a JSON Web Key
     * @throws CryptoException if the key cannot be read
     */
    void setPublicKey(String publicKey) throws CryptoException;

    /**
     * Verifies a license token and reads its license. An expired license is still returned.
     *
     * @param encryptedLicense the license token
     * @return the license
     * @throws CryptoException if there is no key, or the token is malformed, incomplete or not signed with the key
     */
    ZaldariaLicense decrypt(String encryptedLicense) throws CryptoException;
}
