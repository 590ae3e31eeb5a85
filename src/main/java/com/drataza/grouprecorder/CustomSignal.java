package com.drataza.grouprecorder;

public class CustomSignal {
    /**
     * Bit 8, value 256.
     */
    public static final int SIG_DIRECING_COMMAND = (1 << 8);
}
