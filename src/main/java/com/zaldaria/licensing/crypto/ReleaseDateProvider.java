package com.zaldaria.licensing.crypto;

import java.util.Date;

/**
 * Reads release date tokens that a licensed plugin carries
 */
public interface ReleaseDateProvider {
    /**
     * @param publicKey the issuer's public key, as a JSON Web Key
     * @throws CryptoException if the key cannot be read
     */
    void setPublicKey(String publicKey) throws CryptoException;

    /**
     * @param encryptedReleaseDate the release date token
     * @return the release date
     * @throws CryptoException if there is no key, or the token is malformed, incomplete or not signed with the key
     */
    Date decrypt(String encryptedReleaseDate) throws CryptoException;
}
