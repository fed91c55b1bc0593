package com.alvizo.scanning;

/**
 * The SDK object a ScanImage's metadata belongs to.
 */
public class ScanSdk {
}
