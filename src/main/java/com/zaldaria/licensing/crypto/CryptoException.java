package com.zaldaria.licensing.crypto;

/**
 * Raised when a key or token cannot be read or does not verify
 */
public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
