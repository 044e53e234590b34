/*
 * JUnit tests for MPEGUtil's scanning of the three-byte 0,0,1 start code. gotoNextMarker returns
 * the bytes before the next code and leaves the source buffer positioned on it. nextSegment
 * returns a slice that starts at a code and ends before the next one or at the buffer's end.
 */
package org.jcodec.codecs.mpeg12;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.jcodec.common.NIOUtils;
import org.junit.Assert;
import org.junit.Test;

public class TestMPEGUtil {

    @Test
    public void testGotoNextMarker() {
        ByteBuffer buf = ByteBuffer.wrap(new byte[] { 0, 1, 2, 3, 4, 5, 6, 0, 0, 1, -77, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 0, 1,
                -75, 6, 7, 8, 9, 10, 0, 0, 1, -72, 11, 12, 13 });

        // The first 0,0,1 sits at index 7, so bytes 0 to 6 come back and the position stops on the
        // code.
        ByteBuffer buf0 = MPEGUtil.gotoNextMarker(buf);
        Assert.assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 5, 6 }, NIOUtils.toArray(buf0));
        Assert.assertEquals(buf.position(), 7);

        ((Buffer) buf).position(buf.position() + 4);
        // Skipping 4 bytes passes the code and the byte after it, landing at index 11; the next
        // code starts at 21, giving indices 11 to 20.
        ByteBuffer buf3 = MPEGUtil.gotoNextMarker(buf);
        Assert.assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, NIOUtils.toArray(buf3));
        Assert.assertEquals(buf.position(), 21);
        Assert.assertEquals(1, buf3.get(0));

        ((Buffer) buf).position(buf.position() + 4);
        ByteBuffer buf6 = MPEGUtil.gotoNextMarker(buf);
        Assert.assertArrayEquals(new byte[] { 6, 7, 8, 9, 10 }, NIOUtils.toArray(buf6));
        Assert.assertEquals(buf.position(), 30);
        Assert.assertEquals(6, buf6.get(0));

        ((Buffer) buf).position(buf.position() + 4);
        // From position 34 no code remains, so the rest of the buffer is returned and the source
        // is left with nothing remaining.
        ByteBuffer buf11 = MPEGUtil.gotoNextMarker(buf);
        Assert.assertArrayEquals(new byte[] { 11, 12, 13 }, NIOUtils.toArray(buf11));
        Assert.assertFalse(buf.hasRemaining());
        Assert.assertEquals(11, buf11.get(0));
    }

    @Test
    public void testNextSegment() {
        ByteBuffer buf = ByteBuffer.wrap(new byte[] { 9, 0, 0, 1, 1, 10, 11, 0, 0, 1, 2, 20, 21, 22, 0, 0, 1, 3, 30 });
        // Drops the leading 9 so the position rests on the first start code.
        buf.get();
        ByteBuffer buf1 = MPEGUtil.nextSegment(buf);
        Assert.assertArrayEquals(new byte[] { 0, 0, 1, 1, 10, 11 }, NIOUtils.toArray(buf1));
        ByteBuffer buf2 = MPEGUtil.nextSegment(buf);
        Assert.assertArrayEquals(new byte[] { 0, 0, 1, 2, 20, 21, 22 }, NIOUtils.toArray(buf2));
        ByteBuffer buf3 = MPEGUtil.nextSegment(buf);
        Assert.assertArrayEquals(new byte[] { 0, 0, 1, 3, 30 }, NIOUtils.toArray(buf3));
    }
}
