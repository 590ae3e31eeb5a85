package com.drataza.videoedit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The music file the editor and picker tests choose, made in code. */
public final class TestMedia {

    private TestMedia() {
    }

    /** An MP3 of empty frames (MPEG-1 layer III, 128 kbit/s, 44.1 kHz), about the given seconds long. */
    public static File song(File file, int seconds) throws IOException {
        file.getParentFile().mkdirs();
        // 144 × 128000 / 44100 = 417.9, so one frame at this rate is 417 bytes.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xfb;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xc4;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A layer III frame holds 1152 samples: 4 s gives 176400 / 1152 = 153 frames.
            for (int i = 0; i < seconds * 44100 / 1152; i++) {
                out.write(frame);
            }
        }
        return file;
    }
}
