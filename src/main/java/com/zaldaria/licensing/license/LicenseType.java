package com.zaldaria.licensing.license;

/**
 * The kinds of Zaldaria license. Monthly and annual subscriptions have grace days after expiry,
 * a perpetual license covers releases made before its expiry, and evaluation and timebomb
 * (developer) licenses end at expiry.
 */
public enum LicenseType {
    MONTHLY,
    ANNUAL,
    PERPETUAL,
    EVALUATION,
    TIMEBOMB
}
