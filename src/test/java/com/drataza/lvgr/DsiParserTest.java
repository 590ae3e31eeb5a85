package com.drataza.lvgr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Checks that DsiParser reads the frame size both from this code's own CodecConfigBuilder and from
 * another encoder's SPS.
 */
@RunWith(RobolectricTestRunner.class)
public class DsiParserTest {

    @Test
    public void readsBackTheSizeThatCodecConfigBuilderWrites() {
        // 1080 is not a whole number of macroblocks, so the SPS carries a crop.
        DsiParser parser = new DsiParser(new CodecConfigBuilder().build(1920, 1080, 3000000, 30, 10));
        assertEquals(1920, parser.getWidth());
        // 1080 is 67.5 macroblocks of 16, so 1088 rows are coded and the crop removes 8.
        assertEquals(1080, parser.getHeight());
    }

    @Test
    public void readsAHighProfileSpsFromAnotherEncoder() {
        // x264, 1920x1080 4:2:0 High profile, with emulation prevention bytes
        byte[] sps = {0, 0, 0, 1, 0x67, 0x64, 0x00, 0x28, (byte) 0xac, (byte) 0xd9, 0x40, 0x78, 0x02, 0x27,
                (byte) 0xe5, (byte) 0xc0, 0x44, 0x00, 0x00, 0x03, 0x00, 0x04, 0x00, 0x00, 0x03, 0x00,
                (byte) 0xf0, 0x3c, 0x60, (byte) 0xc6, 0x58};
        DsiParser parser = new DsiParser(sps);
        assertEquals(1920, parser.getWidth());
        assertEquals(1080, parser.getHeight());
    }
}
