/*
 * Vendor numbers for attribute lookups; -1 marks standard attributes without a vendor, a value the
 * billing-system constant shares.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

/**
 * Значения вендоров для RADIUS
 */
public class Vendors {

    public static final int STANDART_VENDOR = -1;
    public static final int BILLING_SYSTEM_VENDOR = -1;
    public static final int QUINTUM = 6618;
    public static final int CISCO = 9;
    public static final int MICROSOFT = 311;
    public static final int MPD = 12341;
}
