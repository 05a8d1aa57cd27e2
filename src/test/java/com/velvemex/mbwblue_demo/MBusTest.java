/*
 * Feeds hex telegrams through MBus.Interpret and checks the manufacturer, address, values and
 * units it leaves in its public fields. It also checks that a radio key is needed before encrypted
 * data decodes, and that a telegram which is too short, or runs past its buffer, is refused. The
 * helper puts each telegram at the same offset inside a larger buffer and reads the fields back in
 * one string.
 */
package com.velvemex.mbwblue_demo;

import com.velvemex.mbusracxv2.MBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The decoding rules that the table rests on, on telegrams of the shipped receiver file. */
@RunWith(RobolectricTestRunner.class)
public class MBusTest {

    /**
     * JUnit builds a new instance of the class for each test method, so every test starts with its
     * own MBus and its own key list.
     */
    private final MBus mbus = new MBus(RuntimeEnvironment.getApplication(), new byte[16]);

    private String interpret(String hex)
    {
        // The five leading bytes place the L-field at index 5, as Interpret is told below. The 256
        // bytes after it leave room for the largest L-field, so the check Start + L + 1 <=
        // Buffer.length passes for any telegram: 5 + 255 + 1 = 261.
        byte[] buffer = new byte[5 + 256];
        for (int i = 0; i < hex.length() / 2; i++)
            buffer[5 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // IsValid is cleared first, so the assertion below proves that this call set it, not an
        // earlier one.
        mbus.IsValid = false;
        assertTrue(mbus.Interpret(buffer, 5, 256, false));
        assertTrue(mbus.IsValid);
        // Arrays.toString prints {""} as [], which is what Records leaves when it finds no record.
        return mbus.ManFieldTPL + " " + mbus.AdrFieldTPL + " " + Arrays.toString(mbus.DRValueStr) + " " + Arrays.toString(mbus.DRVIFTxt);
    }

    @Test
    public void headersAndDataCodings()
    {
        // short header, BCD at 10^-3 m3, date
        assertEquals("DEV 12345678 [12345.678, 31.12.2025] [m3, Date]", interpret("1844B6107856341201077A210000000C1378563412426C3F3C"));
        // long header behind a repeater: its meter counts; a text record stepped over, 32-bit integer at 10^3 Wh
        assertEquals("HTM 87654321 [1234000, 0] [Wh, ]",
                interpret("2944144A99999999013172214365878D220204100000000DFD0C034142430406D204000002FD1700002F"));
        // no header, 32-bit real
        assertEquals("SMR 55667788 [21.5] [°C]", interpret("1044B24D88776655011B78055B0000AC41"));
    }

    @Test
    public void encryptedTelegramNeedsItsKey()
    {
        String encrypted = "1E44C3154433221101077A350010052DD4B4EE74991E1CCB1C8670678338F0";
        // Without a matching key Decrypt gives no data, but the header fields still decode and
        // Interpret still returns true.
        assertEquals("ENC 11223344 [] []", interpret(encrypted));
        // Index -1 appends an entry with an empty address, so it matches every meter. Its plain
        // text fails the 2F 2F check, and the data stays empty.
        mbus.CryptoKeysAddOrModify(0, -1, "000102030405060708090A0B0C0D0E00", "");
        assertEquals("ENC 11223344 [] []", interpret(encrypted));
        // Index 0 of type 0 overwrites the entry added above instead of adding a second one.
        // Decrypt takes the first matching entry, so a wrong key left ahead of the right one would
        // still block decoding.
        mbus.CryptoKeysAddOrModify(0, 0, "000102030405060708090A0B0C0D0E0F", "11223344");
        assertEquals("ENC 11223344 [54.321] [m3]", interpret(encrypted));
    }

    @Test
    public void emptyOrOversizedTelegramIsNoTelegram()
    {
        mbus.IsValid = false;
        // An all-zero buffer gives L-field 0, below the minimum of 10.
        assertFalse(mbus.Interpret(new byte[300], 5, 256, false));
        byte[] buffer = new byte[20];
        // L-field 0x18 (24) fits within MaxLength, but Start + L + 1 = 30 exceeds the 20-byte
        // buffer.
        buffer[5] = 0x18;
        assertFalse(mbus.Interpret(buffer, 5, 256, false));
        // Both refusals return before IsValid is set.
        assertFalse(mbus.IsValid);
    }
}
