/*
 * Drives MainActivity end to end under Robolectric, using Start's helpers to pair a receiver, tap
 * views and let app time pass. Results are read back from the screen's views and from
 * Robolectric's record of toasts and dialogs. Each test that needs a different receiver copies the
 * shipped receiver file with one piece of text replaced. It points the mbwblue.receiver property
 * at that copy before the activity is built, and the property is cleared after each test.
 */
package com.velvemex.mbwblue_demo;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's jobs, through MainActivity as Start runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A relative path, resolved against the working directory the tests run in.
     */
    private static final String SHIPPED = "stubs/receiver.txt";

    @After
    public void shippedReceiver()
    {
        // System properties outlive a test, so without this a changed file from one test would
        // still be read by the next.
        System.clearProperty("mbwblue.receiver");
    }

    private static MainActivity start(String receiver) throws Exception
    {
        // The property is set before the activity is built, so whatever reads it while the
        // activity starts sees this file.
        System.setProperty("mbwblue.receiver", receiver);
        Start.pair(receiver);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be found and tapped.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The shipped receiver file with one piece changed. */
    private static String receiver(String from, String to) throws Exception
    {
        // Each call writes a fresh temporary file, so tests that change different lines don't
        // interfere.
        Path file = Files.createTempFile("receiver", ".txt");
        String shipped = Files.readString(Paths.get(SHIPPED));
        // The test fails here if the shipped file no longer contains the text to replace, instead
        // of running on an unchanged file.
        assertTrue(shipped.contains(from));
        Files.writeString(file, shipped.replace(from, to));
        return file.toString();
    }

    private static String text(MainActivity activity, int id)
    {
        View view = activity.findViewById(id);
        // A spinner gives its selected entry and any other view its text. A view that is neither
        // an AdapterView nor a TextView throws ClassCastException.
        return (view instanceof AdapterView) ? String.valueOf(((AdapterView<?>) view).getSelectedItem()) : ((TextView) view).getText().toString();
    }

    private static List<String> statistics(MainActivity activity)
    {
        // The views are read in a fixed order (BTFramesTotal, BTDevicesTotal, BTModeTS, BTModeC,
        // BTError36, BTErrorCRC), which the expected lists in the tests follow.
        return Arrays.asList(text(activity, R.id.BTFramesTotal), text(activity, R.id.BTDevicesTotal), text(activity, R.id.BTModeTS),
                text(activity, R.id.BTModeC), text(activity, R.id.BTError36), text(activity, R.id.BTErrorCRC));
    }

    /** The table's rows without their time. */
    private static List<String> rows(MainActivity activity)
    {
        TableLayout table = activity.findViewById(R.id.BTListTable);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++)
        {
            // Column 0 is skipped. Columns 1 to 4 are joined with single spaces, so empty cells
            // leave trailing spaces in the expected strings.
            TableRow row = (TableRow) table.getChildAt(i);
            rows.add(((TextView) row.getChildAt(1)).getText() + " " + ((TextView) row.getChildAt(2)).getText() + " "
                    + ((TextView) row.getChildAt(3)).getText() + " " + ((TextView) row.getChildAt(4)).getText());
        }
        return rows;
    }

    /** Reads radio telegrams for that many seconds of app time, then stops. */
    private static void readRadio(MainActivity activity, int seconds) throws Exception
    {
        Start.tap(activity, "Reading");
        Start.run(seconds);
        // The button reads Stop while a reading is running.
        assertEquals("Stop", text(activity, R.id.BTRadioReading));
        Start.tap(activity, "Stop");
        // Eight seconds give the reading loop time to end after the stop, before the button is
        // expected to offer Reading again.
        Start.run(8);
        assertEquals("Reading", text(activity, R.id.BTRadioReading));
    }

    @Test
    public void startShowsPairedReceiverModesAndTableHeader() throws Exception
    {
        MainActivity activity = start(SHIPPED);

        assertEquals("MBWBLUE 01", text(activity, R.id.BTDeviceList));
        AdapterView<?> modes = activity.findViewById(R.id.BTModeList);
        assertEquals(Arrays.asList("Mode C + T / 868 MHz", "Mode S / 868 MHz", "Mode C + T / 434 MHz", "Mode S / 434 MHz"),
                Arrays.asList(modes.getItemAtPosition(0), modes.getItemAtPosition(1), modes.getItemAtPosition(2), modes.getItemAtPosition(3)));
        // The header lives in its own table, BTListHeaderTable, so rows() never sees it in
        // BTListTable.
        TableRow header = (TableRow) ((TableLayout) activity.findViewById(R.id.BTListHeaderTable)).getChildAt(0);
        assertEquals("Value 1", ((TextView) header.getChildAt(4)).getText());
        assertEquals("Bluetooth adapter initialised", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsReceiverPairedLater() throws Exception
    {
        MainActivity activity = start(SHIPPED);
        // pair adds to the set of bonded devices rather than replacing it, so the first device
        // stays paired beside the second.
        Start.pair(receiver("name MBWBLUE 01\naddress 00:1A:7D:DA:71:13", "name MBWBLUE 02\naddress 00:1A:7D:DA:71:14"));

        Start.tap(activity, "Refresh");

        assertEquals(2, ((AdapterView<?>) activity.findViewById(R.id.BTDeviceList)).getCount());
        Start.tap(activity, "MBWBLUE 02");
        assertEquals("MBWBLUE 02", text(activity, R.id.BTDeviceList));
    }

    @Test
    public void readShowsReceiverMovesModeToItsFrequencyAndErrorOutOfRange() throws Exception
    {
        // The copied file reports the update version as the firmware version, and 434 MHz as the
        // frequency.
        MainActivity activity = start(receiver("firmware 1.4\nupdate 1.5\nserial 19010042\nfrequency 868",
                "firmware 1.5\nupdate 1.5\nserial 19010042\nfrequency 434"));

        Start.tap(activity, "Read");
        Start.run(4);

        // The mode list has moved to the 434 MHz entry because the receiver reported that
        // frequency.
        assertEquals(Arrays.asList("MBWBLUE Gen3", "1.5", "19010042", "00:1A:7D:DA:71:13", "Mode C + T / 434 MHz"),
                Arrays.asList(text(activity, R.id.BTDeviceType), text(activity, R.id.BTFWVersion), text(activity, R.id.BTSerialNumber),
                        text(activity, R.id.BTMACAddress), text(activity, R.id.BTModeList)));
        assertEquals(1, ShadowToast.shownToastCount()); // no update at the same version

        // Only pairing reads this second file. The receiver property still names the first file,
        // whose address differs, so connecting to the second device fails and the read shows
        // Error.
        Start.pair(receiver("name MBWBLUE 01\naddress 00:1A:7D:DA:71:13", "name MBWBLUE 02\naddress 00:1A:7D:DA:71:14"));
        Start.tap(activity, "Refresh");
        Start.tap(activity, "MBWBLUE 02");
        Start.tap(activity, "Read");
        Start.run(4);
        assertEquals("Error", text(activity, R.id.BTDeviceType));
    }

    @Test
    public void readUpdatesOlderFirmwareAndReadsAgain() throws Exception
    {
        MainActivity activity = start(SHIPPED);

        Start.tap(activity, "Read");
        // Forty seconds of app time cover the update, the prompts to switch the receiver on, and
        // the second read.
        Start.run(40);

        boolean progress = false;
        // Any one of the ten progress steps is enough, so the test does not depend on how often
        // the screen samples the progress.
        for (int percent = 0; percent < 100; percent += 10)
            progress |= ShadowToast.showedToast("Firmware update in progress: " + percent + " %");
        assertTrue(progress);
        assertTrue(ShadowToast.showedToast("Switch MBWBLUE on!"));
        assertTrue(ShadowToast.showedToast("Switch MBWBLUE on, again!"));
        // After the update, the version read again is the file's update version.
        assertEquals("1.5", text(activity, R.id.BTFWVersion));
    }

    @Test
    public void radioReadingSortsMetersCountsFramesAndStops() throws Exception
    {
        MainActivity activity = start(SHIPPED);

        readRadio(activity, 10);
        // Rows are expected in manufacturer order. An encrypted meter with no key still gets a
        // row, with empty value cells.
        assertEquals(Arrays.asList("DEV 12345678 70 % 12345.701 m3", "ENC 11223344 58 %  ", "HTM 87654321 64 % 1234000 Wh"), rows(activity));
        // The expected frame total of 4 equals the T/S count plus the C count (3 + 1). Refused
        // telegrams show only in the two error counts.
        assertEquals(Arrays.asList("4", "3", "3", "1", "1", "1"), statistics(activity));

        // Mode S hears only the S telegrams of the file, and the table holds only the new
        // reading's rows.
        Start.tap(activity, "Mode S / 868 MHz");
        readRadio(activity, 6);
        assertEquals(Arrays.asList("SMR 55667788 81 % 21.5 °C"), rows(activity));

        Start.tap(activity, "Mode C + T / 434 MHz"); // the receiver has 868 MHz only
        // The receiver cannot tune to 434 MHz, so the reading ends at once: the button stays at
        // Reading and no rows arrive.
        Start.tap(activity, "Reading");
        Start.run(1);
        assertEquals("Reading", text(activity, R.id.BTRadioReading));
        assertTrue(rows(activity).isEmpty());
    }

    @Test
    public void olderReceiverCountsOneFramePerTelegram() throws Exception
    {
        // With gen3 set to 0, the per-mode and error statistics are expected as na, while the
        // frame and device totals still count.
        MainActivity activity = start(receiver("gen3 1", "gen3 0"));

        readRadio(activity, 12);
        assertEquals(Arrays.asList("4", "3", "na", "na", "na", "na"), statistics(activity));
    }

    @Test
    public void radioKeyIsKeptAndDecryptsTelegrams() throws Exception
    {
        MainActivity activity = start(SHIPPED);
        readRadio(activity, 10);
        assertTrue(rows(activity).contains("ENC 11223344 58 %  "));

        Start.tap(activity, "Settings");
        // A leading = tells Start.tap to type the rest into the settings field rather than tap a
        // label.
        Start.tap(activity, "=x00102030405060708090a0b0c0d0e0f");
        Start.tap(activity, "OK");

        // The new activity can only show the key if the key was stored, not just held by the first
        // activity.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.tap(again, "Settings");
        // The field shows the key in the form the app stored it: upper case, 32 hex digits.
        assertEquals("000102030405060708090A0B0C0D0E0F", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.settingsedit)).getText().toString());
        // Cancel closes the dialog without changing the stored key.
        Start.tap(again, "Cancel");
        readRadio(again, 10);
        // The rebuilt activity now decodes the telegram that had empty value cells before.
        assertTrue(rows(again).contains("ENC 11223344 58 % 54.321 m3"));
    }
}
