/*
 * Holds one signal code, SIG_DIRECTING_COMMAND, equal to bit 8 (256).
 */
package com.drataza.grouprecorder;

public class CustomSignal {
    public static final int SIG_DIRECTING_COMMAND = (1 << 8);
}
