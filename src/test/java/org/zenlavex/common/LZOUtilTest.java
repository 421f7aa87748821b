package org.zenlavex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LZOUtilTest {

    //A label-sized band of dot rows: a frame, a bar and some text-like noise on white
    private static byte[] labelDots() {
        byte[] dots = new byte[72 * 400];
        for (int row = 0; row < 400; row++) {
            for (int col = 0; col < 72; col++) {
                int i = row * 72 + col;
                if (row < 4 || row > 395 || col == 0 || col == 71) dots[i] = (byte) 0xFF;
                else if (row > 100 && row < 140 && col > 10 && col < 60) dots[i] = (byte) ((row * 31 + col * 17) % 251);
            }
        }
        return dots;
    }

    @Test
    public void compressesAndRestoresDotRows() {
        byte[] dots = labelDots();
        byte[] packed = LZOUtil.lzo1xCompress(dots);
        assertTrue(packed.length < dots.length);
        assertArrayEquals(dots, LZOUtil.lzo1xDeCompress(packed, dots.length));
    }

    @Test
    public void decompressWithWrongLengthGivesNull() {
        byte[] dots = labelDots();
        byte[] packed = LZOUtil.lzo1xCompress(dots);
        assertNull(LZOUtil.lzo1xDeCompress(packed, dots.length + 16));
        assertNull(LZOUtil.lzo1xDeCompress(packed, dots.length - 16));
    }
}
