package com.drataza.lvgr;

/**
 * Declared by Director but never created or used.
 */
final class HotspotMonitor {
}
