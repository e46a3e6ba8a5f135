/*
 * Checks IOUtils.readFully in three cases: reading a stream to its end, stopping at a given
 * length, and throwing EOFException when the stream ends first.
 */
package com.ibm.misc;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import org.junit.Test;

import static org.junit.Assert.*;

public class IOUtilsTest {

    @Test
    public void readsToTheEndWithoutALengthAndFailsOnAnEarlyEnd() throws Exception {
        byte[] data = new byte[20000];
        // A nonzero last byte catches a read that stops short or pads with zeros.
        data[19999] = 1;
        assertArrayEquals(data, IOUtils.readFully(new ByteArrayInputStream(data), -1, false));
        assertEquals(10, IOUtils.readFully(new ByteArrayInputStream(data), 10, true).length);
        try {
            IOUtils.readFully(new ByteArrayInputStream(data), 20001, true);
            fail("an early end was not reported");
        } catch (EOFException expected) {
        }
    }
}
