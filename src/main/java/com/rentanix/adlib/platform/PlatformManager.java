package com.rentanix.adlib.platform;

/** A manager's platform manager; only a field type of AdlibManagerCore. */
public class PlatformManager {
}
