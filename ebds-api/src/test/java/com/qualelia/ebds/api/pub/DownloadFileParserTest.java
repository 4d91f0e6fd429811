/*
 * Checks that DownloadFileParser splits one 70-byte image into three packets, two nibbles per
 * byte, when its flag is false, and into two packets of whole bytes when it is true.
 */
package com.qualelia.ebds.api.pub;

import static org.junit.Assert.*;

import com.qualelia.ebds.api.DeviceStandIn;
import java.io.File;
import org.junit.Test;

public class DownloadFileParserTest {

    private File image() throws Exception {
        byte[] data = new byte[70];
        for (int i = 0; i < data.length; i++) {
            // Values 0xA0 to 0xE5 give each byte distinct nibbles and never wrap.
            data[i] = (byte) (0xA0 + i);
        }
        return DeviceStandIn.tempFile(data);
    }

    @Test
    public void sevenBitPacketsCarryNibbles() throws Exception {
        DownloadFileParser parser = new DownloadFileParser(image(), false);
        assertEquals(3, parser.getFinalPacketNumber());
        assertArrayEquals(new byte[] {0x50, 0, 0, 0, 0, 0x0A, 0x00, 0x0A, 0x01}, java.util.Arrays.copyOf(parser.GetData(0), 9));
        assertEquals(69, parser.GetData(1).length);
        byte[] last = parser.GetData(2);
        assertEquals(5 + 2 * 6, last.length);
        // After two packets of 32 bytes, six remain from byte 64 (0xE0), sent as nibbles 0x0E,
        // 0x00 after a five-byte header.
        assertArrayEquals(new byte[] {0x50, 0, 0, 0, 2, 0x0E, 0x00}, java.util.Arrays.copyOf(last, 7));
    }

    @Test
    public void eightBitPacketsCarryBytes() throws Exception {
        DownloadFileParser parser = new DownloadFileParser(image(), true);
        assertEquals(2, parser.getFinalPacketNumber());
        assertEquals(67, parser.GetData(0).length);
        // 64 bytes fill packet 0, so packet 1 carries the last six after a three-byte header.
        assertArrayEquals(new byte[] {0x50, 1, 0, (byte) 0xE0, (byte) 0xE1, (byte) 0xE2, (byte) 0xE3, (byte) 0xE4, (byte) 0xE5},
                parser.GetData(1));
    }
}
