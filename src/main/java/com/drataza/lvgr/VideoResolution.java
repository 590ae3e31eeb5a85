package com.drataza.lvgr;

/**
 * Video resolution
 */
public enum VideoResolution {
    VGA, HD, VE_576P
}
