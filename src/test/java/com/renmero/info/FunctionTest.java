/*
 * Checks Function.readableFileSize across units. Zero gives a bare "0", bytes keep a thousands
 * separator, and 1536 = 1.5 × 1024 gives "1.5 KB", while 2L << 30, which is 2 × 1024³, gives "2
 * GB".
 */
package com.renmero.info;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FunctionTest {

    @Test
    public void readableFileSizeStepsThroughUnits() {
        assertEquals("0", Function.readableFileSize(0));
        assertEquals("1,023 B", Function.readableFileSize(1023));
        assertEquals("1.5 KB", Function.readableFileSize(1536));
        assertEquals("1 MB", Function.readableFileSize(1024 * 1024));
        assertEquals("2 GB", Function.readableFileSize(2L << 30));
    }
}
