/*
 * Checks the request frames CommParser builds and what it decodes from reply bytes given to
 * appendBuffer. Each test first sets up a Splash, makes a fresh recorder the ConnectionManager's
 * callbacks, and resets the parser. Decoded values then land in recorder fields, and nothing from
 * an earlier test stays buffered.
 */
package com.elsano.atxremoteviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elsano.atxremoteviewer.helpers.CommParser;
import com.elsano.atxremoteviewer.helpers.HexString;
import com.elsano.atxremoteviewer.services.ConnectionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CommParserTest {
    private final ControllerTest.Recorder recorder = new ControllerTest.Recorder();

    @Before public void parserWithRecorder() {
        Robolectric.buildActivity(Splash.class).setup();
        ConnectionManager.getInstance().setCallbacks(recorder);
        CommParser.resetParser();
    }

    /** A reply: 02, address 0001, cmd, length, status 00, data, bcc, 03. */
    private static byte[] reply(int cmd, byte[] data) {
        byte[] frame = new byte[data.length + 9];
        // bcc is cmd plus both length bytes plus the data, without address or status: reply(0x8B,
        // {0x05}) sums to 0x91, giving 02 00 01 8B 00 01 00 05 91 03.
        int bcc = cmd + (data.length >> 8) + data.length;
        frame[0] = 0x02;
        frame[2] = 0x01;
        frame[3] = (byte) cmd;
        frame[4] = (byte) (data.length >> 8);
        frame[5] = (byte) data.length;
        System.arraycopy(data, 0, frame, 7, data.length);
        for (byte b : data) {
            bcc += b;
        }
        frame[frame.length - 2] = (byte) bcc;
        frame[frame.length - 1] = 0x03;
        return frame;
    }

    @Test public void requestFramesCarryCommandLengthDataAndBcc() {
        // Requests carry no address: 02, cmd, length, a 00 outside the length, data, bcc, 03. For
        // testSetPwm, B5 + 03 + 4B + 10 + 20 = 0x133, so bcc is 33.
        assertEquals("02110000001103", HexString.bytesToHex(CommParser.getFlashInfo()));
        assertEquals("028B000100008C03", HexString.bytesToHex(CommParser.getParam()));
        assertEquals("02A800010001AA03", HexString.bytesToHex(CommParser.getValAnalExtended()));
        assertEquals("02A4000000A403", HexString.bytesToHex(CommParser.getValAnalPower()));
        assertEquals("02A9000000A903", HexString.bytesToHex(CommParser.getIoDigitalEx()));
        assertEquals("02B50003004B10203303", HexString.bytesToHex(CommParser.testSetPwm(0x10, 0x20)));
        assertEquals("02B5000800FFFFFFFF0000000FC803", HexString.bytesToHex(CommParser.setDebugIODigitalExtended(0x0F)));
        assertEquals("022A0003001F01237003", HexString.bytesToHex(CommParser.getDisplayLCDMetadata(true, true, true, true, 0x0123)));
        assertEquals("022A0003000B00003803", HexString.bytesToHex(CommParser.getDisplayLCDMetadata(true, true, false, false, 0)));
    }

    @Test public void splitReplyIsJoinedEchoIgnoredAndResetDropsAPartFrame() {
        byte[] frame = reply(0x8B, new byte[]{0x05});
        // A part frame, then a reset
        CommParser.appendBuffer(Arrays.copyOfRange(frame, 0, 4));
        CommParser.resetParser();
        // The echo of the request, then the reply in three notifications
        CommParser.appendBuffer(CommParser.getParam());
        // Cuts at 3 and 6 split the header: 02 00 01, then 8B 00 01, then the rest.
        CommParser.appendBuffer(Arrays.copyOfRange(frame, 0, 3));
        CommParser.appendBuffer(Arrays.copyOfRange(frame, 3, 6));
        assertNull(recorder.machineType);
        CommParser.appendBuffer(Arrays.copyOfRange(frame, 6, frame.length));
        assertEquals(5, (int) recorder.machineType);
    }

    @Test public void flashInfoLinesStartAfterTheStatusByte() {
        // \n and \r both end a line, so the 15 text bytes give three values.
        CommParser.appendBuffer(reply(0x11, "V1.2\nSN9\rATX-7\n".getBytes()));
        assertEquals("V1.2", recorder.flash.getSoftwareVersion());
        assertEquals("SN9", recorder.flash.getSerialNumber());
        assertEquals("ATX-7", recorder.flash.getDevice());
    }

    @Test public void analogMaskWithBit4ReadsEachChannelOnce() {
        // Mask bits 3, 4, 7 and 11: PS1, PS2, ambient temperature (one byte), exhausted oil speed
        byte[] data = {0, 0, 0, 0, 0, 0, 0x08, (byte) 0x98, 0x01, 0x02, (byte) 0xFF, 0x38, 0x19, 0x00, 0x07};
        CommParser.appendBuffer(reply(0xA8, data));
        assertEquals(0x0102, recorder.analog.getUs_press_PS1());
        // (short) 0xFF38 is -200. Had bit 4's channel been read twice, the later bytes would shift
        // and the next two asserts would fail.
        assertEquals((short) 0xFF38, recorder.analog.getUs_press_PS2());
        assertEquals(0x19, recorder.analog.getC_temp_amb());
        assertEquals(7, recorder.analog.getS_velocita_po_esausto());
    }
}
