/*
 * Pairs a receiver named by a file through the shadowed Bluetooth adapter, builds MainActivity,
 * then replays comma-separated taps, printing the screen after each. Its pair, tap, run and screen
 * helpers are shared with MainActivityTest. UI work posted by the app runs only when the test
 * idles the main looper, while the app's worker thread runs in real time. That is why taps idle
 * the looper after acting, and why run alternates looper idling with real sleeps.
 */
package com.velvemex.mbwblue_demo;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: pairs the stand-in receiver of the receiver file, starts MainActivity, prints
 * its screen, then takes the taps of -Dtaps, letting the app run -Dseconds of app time after each.
 * Run as: mvn -q test -Dtest=Start [-Dmbwblue.receiver=FILE] [-Dtaps=Read,...] [-Dseconds=40]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception
    {
        pair(System.getProperty("mbwblue.receiver", "stubs/receiver.txt"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.print(screen(activity));
        // An unset taps property splits into one empty string, which the check below skips, so
        // only the first screen is printed.
        for (String tap : System.getProperty("taps", "").split(","))
        {
            if (tap.isEmpty())
                continue;
            tap(activity, tap);
            // Every tap gets the same wait, parsed once per tap; a value that is not a number
            // throws NumberFormatException.
            run(Integer.parseInt(System.getProperty("seconds", "40")));
            System.out.print("\n> " + tap + "\n" + screen(activity));
        }
    }

    /** Pairs a device with the name and address of the receiver file. */
    static void pair(String file) throws Exception
    {
        String name = "", address = "";
        for (String line : Files.readAllLines(Paths.get(file)))
        {
            // Each line is split into its key word and the rest, so a name may contain spaces. A
            // blank line yields [""] and matches neither key. A key word alone on its line has no
            // words[1] and throws.
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].equals("name"))
                name = words[1];
            else if (words[0].equals("address"))
                address = words[1];
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The device object for the address is given the file's name through its shadow, and that
        // name is what the app lists.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Devices paired by earlier calls are kept, so pairing a second receiver adds to the set.
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null)
            bonded.addAll(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** A button's or a dialog button's label taps it, a spinner entry selects it, =TEXT types into the dialog. */
    static void tap(MainActivity activity, String tap)
    {
        // An open dialog takes the tap first, so labels such as OK and Cancel are looked up there
        // before the activity's own views.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if ((dialog != null) && dialog.isShowing())
        {
            if (tap.startsWith("="))
            {
                ((EditText) dialog.findViewById(R.id.settingsedit)).setText(tap.substring(1));
                return;
            }
            // Only the positive and negative buttons are compared; a tap that matches neither
            // falls through to the activity's views.
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE})
                if (dialog.getButton(which).getText().toString().equals(tap))
                {
                    dialog.getButton(which).performClick();
                    // Idling runs the work posted by the click before the next tap.
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
        }
        // The search starts at the decor view, so it covers every view in the window. A label that
        // matches nothing throws instead of being ignored.
        if (!tap(activity.getWindow().getDecorView(), tap))
            throw new IllegalArgumentException("Nothing to tap: " + tap);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks the view tree depth first and acts on the first match in layout order. An AdapterView
     * is matched only by its entries, never searched inside. performClick returns false when no
     * click listener is set, so such a button counts as no match and the search goes on.
     */
    private static boolean tap(View view, String tap)
    {
        if (view instanceof AdapterView)
        {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++)
                if (String.valueOf(list.getItemAtPosition(i)).equals(tap))
                {
                    list.setSelection(i);
                    return true;
                }
        }
        else if ((view instanceof Button) && ((Button) view).getText().toString().equals(tap))
            return view.performClick();
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (tap(((ViewGroup) view).getChildAt(i), tap))
                    return true;
        return false;
    }

    /** Lets the app run for that many seconds of app time, idling the main looper while the worker thread works. */
    static void run(int seconds) throws InterruptedException
    {
        // Each second is ten steps. Each step advances the looper clock 100 ms and runs what
        // became due, then sleeps 25 ms of real time so the worker thread can progress. For
        // example, run(40) moves app time 40 s in about 10 s of sleeping.
        for (int step = 0; step < seconds * 10; step++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    /** Each visible text in layout order, a table row a line, then the latest toast. */
    static String screen(MainActivity activity)
    {
        StringBuilder text = new StringBuilder();
        screen(activity.getWindow().getDecorView(), text);
        // An open dialog is added after the window's text, with its message and the settings
        // field's text in brackets.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if ((dialog != null) && dialog.isShowing())
            text.append("dialog: ").append(shadowOf(dialog).getMessage()).append(" [")
                    .append(((TextView) dialog.findViewById(R.id.settingsedit)).getText()).append("]\n");
        // Robolectric keeps the shown toasts, so the latest one is printed even after it would
        // have vanished from a real screen.
        if (ShadowToast.getLatestToast() != null)
            text.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return text.toString();
    }

    private static void screen(View view, StringBuilder text)
    {
        // A hidden or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof AdapterView)
            text.append(((AdapterView<?>) view).getSelectedItem()).append('\n');
        else if (view instanceof TableRow)
        {
            // A row's cells are joined with " | " after the first four, and a newline follows
            // every later cell. A five-cell row prints as a | b | c | d | e.
            for (int i = 0; i < ((TableRow) view).getChildCount(); i++)
                text.append(((TextView) ((TableRow) view).getChildAt(i)).getText()).append(i < 4 ? " | " : "\n");
        }
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                screen(((ViewGroup) view).getChildAt(i), text);
        else if ((view instanceof TextView) && (((TextView) view).getText().length() > 0))
            text.append(view instanceof Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()).append('\n');
    }
}
