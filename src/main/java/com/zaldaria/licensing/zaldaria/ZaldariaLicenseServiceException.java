/*
 * Checked exception for licensing service failures, carrying a message and, optionally, the
 * underlying cause.
 */
package com.zaldaria.licensing.zaldaria;

/**
 * Exception raised by the licensing service
 */
public class ZaldariaLicenseServiceException extends Exception {
    public ZaldariaLicenseServiceException(String message) {
        super(message);
    }

    /**
     * Keeps the cause so its stack trace stays attached when this exception is logged.
     */
    public ZaldariaLicenseServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
