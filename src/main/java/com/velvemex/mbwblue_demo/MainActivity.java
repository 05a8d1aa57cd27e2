/*
 * Lets the user pick a Bluetooth receiver from a spinner, read its device data, stream received
 * wireless M-Bus telegrams into a table sorted by manufacturer and address, and update the
 * receiver firmware when the device reports a newer version is available. Button handlers set
 * BTWorkerThreadTask and the related flags, then start a BTWorkerThread, which makes the blocking
 * MBWBLUE calls off the UI thread. The worker reports back only through shared fields and by
 * posting timerRunnable to timerHandler, and timerRunnable updates the views and may chain a
 * follow-up task. A nonzero BTWorkerThreadTask blocks the refresh, read and settings buttons, and
 * the radio button then only sets BTWorkerThreadBreak. MBS.IsValid acts as a one-slot handoff: the
 * worker waits while it is true, and the timer clears it after showing the telegram.
 */
package com.velvemex.mbwblue_demo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.velvemex.mbusracxv2.MBWBLUE;
import com.velvemex.mbusracxv2.MBus;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Created in onCreate with an empty string; carries the selected device name, receive mode and
     * frequency, statistics and firmware progress between the UI thread and the worker.
     */
    private MBWBLUE MBL;
    private MBus MBS;
    private byte[] KeyFileKey;

    /**
     * Parallel arrays indexed by table position 0 to BTListEntriesMax-1, one TableRow and one
     * TextView per column (time, manufacturer, address, signal, value); rows exist from
     * BTList_Init on but are attached to BTListLayout only once filled.
     */
    private TableRow[] BTListRow;
    private TextView[] BTListRow1Txt;
    private TextView[] BTListRow2Txt;
    private TextView[] BTListRow3Txt;
    private TextView[] BTListRow4Txt;
    private TextView[] BTListRow5Txt;
    private TableLayout BTListLayout;
    private int BTListEntriesMax;
    /**
     * Number of rows attached to BTListLayout; positions below it hold entries kept in ascending
     * manufacturer, then address, order.
     */
    private int BTListCurRowCount;

    /**
     * Incremented by the worker for each telegram MBS accepts and reset only by the device read
     * button; shown as the frame total for receivers whose BTGen3 is not 1.
     */
    private int BTTelegramCount;
    /**
     * 0 means idle, 1 device data read, 2 radio reading, 3 firmware update; both doInBackground
     * and timerRunnable switch on it, and the timer sets it back to 0 when a task ends.
     */
    private int BTWorkerThreadTask;
    /**
     * Meaning depends on the task: for 1 it is true after a successful read; for 2 it stays true
     * while reading and turns false when setup or five reads in a row fail; for 3 it is false
     * while the update call runs and true once the worker has finished.
     */
    private boolean BTWorkerThreadTaskResult;
    /**
     * Set by the radio button while a task runs and by onDestroy; only the task 2 receive loop and
     * the task 2 timer branch read it.
     */
    private boolean BTWorkerThreadBreak;

    /**
     * The orientation requested before onCreate locks it, restored in onDestroy.
     */
    private int BTPrevOrientation;
    private TextView BTDeviceTypeTV;
    private TextView BTFWVersionTV;
    private TextView BTSerialNumberTV;
    private TextView BTMACAddressTV;
    private TextView BTFramesTotalTV;
    private TextView BTDevicesTotalTV;
    private TextView BTError36TV;
    private TextView BTModeTSTV;
    private TextView BTModeCTV;
    private TextView BTErrorCRCTV;
    private TextView BTRadioReadingButtonTV;
    private TextView BTModeTSStaticTV;
    private TextView BTModeCStaticTV;

    /**
     * Created with the no-argument constructor while the activity is constructed on the main
     * thread, so every runnable posted here, including those from the worker, runs on the UI
     * thread where views may be changed.
     */
    private Handler timerHandler = new Handler();
    /**
     * One tick of UI follow-up for the current task; the worker posts it with zero delay after
     * each telegram and at task end, and it reposts itself only when BTPostAgain is set.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // These flags are only collected inside the switch and acted on after it, so a new
            // task is started after the finished task has been reset to 0.
            boolean BTStartFWUpdate = false;
            boolean BTStartReading = false;
            // Delay in milliseconds before the next tick; 0 means no repost.
            int BTPostAgain = 0;

            // timer handling: drops the ticks queued so far, but not one that the worker posts
            // while this tick runs, for example right after IsValid is cleared below
            timerHandler.removeCallbacks(timerRunnable);

            switch (BTWorkerThreadTask)
            {
                case 1: // read device data
                    if (BTWorkerThreadTaskResult)
                    {
                        BTDeviceTypeTV.setText(MBL.BTDevType);
                        BTFWVersionTV.setText(MBL.BTFWVersion);
                        BTSerialNumberTV.setText(MBL.BTSerialNumber);
                        BTMACAddressTV.setText(MBL.BTMACAddress);
                        Spinner BTModeSpinner = findViewById(R.id.BTModeList);
                        int ModePosition = BTModeSpinner.getSelectedItemPosition();
                        // Spinner positions 0 and 1 are 868 MHz modes and 2 and 3 their 434 MHz
                        // counterparts, so shifting by 2 keeps the mode and matches the frequency
                        // the device reports; for example position 3 with BTFreq 868 becomes
                        // position 1.
                        if ((ModePosition > 1) && (MBL.BTFreq == 868))
                            BTModeSpinner.setSelection(ModePosition - 2);
                        else if ((ModePosition < 2) && (MBL.BTFreq == 434))
                            BTModeSpinner.setSelection(ModePosition + 2);

                        if (MBL.BTGen3 == 1)
                        {
                            // An update starts only when the offered version exceeds the device
                            // version by more than 0.0000001; for example device 1.2 and update
                            // 1.2 gives 1.2 > 1.2000001, false, while update 1.3 starts one.
                            Double DVerDevice = Double.parseDouble(MBL.BTFWVersion);
                            DVerDevice += 0.0000001;
                            Double DVerUpdate = Double.parseDouble(MBL.BTUpdateFWVersion);
                            if (DVerUpdate > DVerDevice)
                                BTStartFWUpdate = true;
                        }
                    }
                    else
                        BTDeviceTypeTV.setText("Error");

                    // The task ends whether or not the read worked; BTStartFWUpdate may then start
                    // task 3 below.
                    BTWorkerThreadTask = 0;
                    break;

                case 2: // read radio data
                    // The worker does not interpret another telegram while IsValid is true, so the
                    // MBS telegram fields read here stay stable until this branch clears the flag.
                    if (MBS.IsValid)
                    {
                        // The row gets the receive time, manufacturer, address, signal percentage
                        // and the first entries of DRValueStr and DRVIFTxt joined by a space; an
                        // entry with a known manufacturer and address replaces its row.
                        BTList_SortIn(BTFormatMBSTime(), MBS.ManFieldTPL, MBS.AdrFieldTPL, MBL.BTTelgRSSI + " %", MBS.DRValueStr[0] + " " + MBS.DRVIFTxt[0]);
                        MBS.IsValid = false;

                    }
                    // Receivers with BTGen3 equal to 1 supply their own frame and error counters;
                    // for others only the local telegram count and the row count are shown.
                    if (MBL.BTGen3 == 1)
                    {
                        BTFramesTotalTV.setText(String.valueOf(MBL.BTStatisticsGoodFrameTS + MBL.BTStatisticsGoodFrameCB));
                        BTDevicesTotalTV.setText(String.valueOf(BTListCurRowCount));
                        BTModeTSTV.setText(String.valueOf(MBL.BTStatisticsGoodFrameTS));
                        BTModeCTV.setText(String.valueOf(MBL.BTStatisticsGoodFrameCB));
                        BTError36TV.setText(String.valueOf(MBL.BTStatisticsError36));
                        BTErrorCRCTV.setText(String.valueOf(MBL.BTStatisticsErrorCRC));
                    }
                   else
                    {
                        BTFramesTotalTV.setText(String.valueOf(BTTelegramCount));
                        BTDevicesTotalTV.setText(String.valueOf(BTListCurRowCount));
                        BTModeTSTV.setText("na");
                        BTModeCTV.setText("na");
                        BTError36TV.setText("na");
                        BTErrorCRCTV.setText("na");
                    }

                    // Task 2 stays active until a stop is requested or the worker reports failure;
                    // until then the tick just waits for the worker's next post.
                    if (!BTWorkerThreadBreak && BTWorkerThreadTaskResult)
                        break;
                    BTRadioReadingButtonTV.setText("Reading");
                    BTWorkerThreadTask = 0;
                    break;

                case 3: // firmware update

                    // For task 3 a true result means the worker's update call has returned, and
                    // BTProgress tells how it ended.
                    if (BTWorkerThreadTaskResult)
                    {
                        switch (MBL.BTProgress)
                        {
                            case 100: // we get 100 if the last operation was successful
                                ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                                toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                                timerHandler.postDelayed(toneG::release, 200); // frees the tone's audio track once it has played
                                Toast.makeText(getApplicationContext(), "Switch MBWBLUE on!", Toast.LENGTH_LONG).show();
                                // Advancing BTProgress before the 12-second repost makes the next
                                // tick take case 101, then case 102 after another 10 seconds, so
                                // the device read starts about 22 seconds after the update ended.
                                MBL.BTProgress = 101;
                                BTPostAgain = 12000;
                                break;
                            case 101: // second try
                                ToneGenerator toneG2 = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                                toneG2.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                                timerHandler.postDelayed(toneG2::release, 200); // frees the tone's audio track once it has played
                                Toast.makeText(getApplicationContext(), "Switch MBWBLUE on, again!", Toast.LENGTH_LONG).show();
                                MBL.BTProgress = 102;
                                BTPostAgain = 10000;
                                break;
                            case 102: // final reading
                                // Ends task 3 and starts a task 1 device read below, which shows
                                // the new firmware version and compares versions again.
                                BTStartReading = true;
                                BTWorkerThreadTask = 0;
                                break;
                            // Any progress value other than 100, 101 or 102 counts as failure and
                            // ends the task without further ticks.
                            default:
                                Toast.makeText(getApplicationContext(), "Firmware update failed!", Toast.LENGTH_SHORT).show();
                                BTWorkerThreadTask = 0;
                                break;
                        }
                    }
                    else // update still running, show progress on screen
                    {
                        // BTProgress was reset to 0 by the worker before the update began, so the
                        // first toasts can show 0 until MBL advances it.
                        String PStr = "Firmware update in progress: " +  MBL.BTProgress +  " %";
                        Toast.makeText(getApplicationContext(), PStr, Toast.LENGTH_SHORT).show();
                        BTPostAgain = 2500; // check again every 2.5 sec with a toast msg
                    }
                    break;
            }

            // The flags and task number are set before execute because doInBackground reads
            // BTWorkerThreadTask to choose its branch.
            if (BTStartFWUpdate)
            {
                ToneGenerator toneG3 = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                toneG3.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                timerHandler.postDelayed(toneG3::release, 200); // frees the tone's audio track once it has played

                BTWorkerThreadTaskResult = false;
                BTWorkerThreadBreak = false;
                BTWorkerThreadTask = 3;
                // Locks the screen against sensor rotation while the worker runs.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                new BTWorkerThread().execute();
            }

            if (BTStartReading)
            {
                // Cleared first so that on a failed read only the "Error" text from case 1 is
                // shown, not the old values.
                BTDeviceTypeTV.setText("");
                BTFWVersionTV.setText("");
                BTSerialNumberTV.setText("");
                BTMACAddressTV.setText("");

                BTWorkerThreadTaskResult = false;
                BTWorkerThreadBreak = false;
                BTWorkerThreadTask = 1;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                new BTWorkerThread().execute();
            }

            // Only the task 3 branches set a delay, so ticks for tasks 1 and 2 come solely from
            // worker posts.
            if (BTPostAgain > 0) // schedule the next check
                timerHandler.postDelayed(timerRunnable, BTPostAgain);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The table must be built before any entry is sorted in; Clear detaches all rows and Fill
        // then attaches none, since every text is still empty.
        BTList_Init();
        BTList_Clear();
        BTList_Fill();

        // initialise variables
        BTWorkerThreadTask = 0;
        BTWorkerThreadTaskResult = false;
        BTWorkerThreadBreak = false;
        BTTelegramCount = 0;
        // MBL must exist before the device spinner is filled, because BTDeviceSpinnerFill asks it
        // for the available devices.
        MBL = new MBWBLUE("");

        KeyFileKey = new byte[16]; // filekey for encrypted keys file
        KeyFileKey[0] = 0x00;
        KeyFileKey[1] = 0x00;
        KeyFileKey[2] = 0x00;
        KeyFileKey[3] = 0x00;
        KeyFileKey[4] = 0x00;
        KeyFileKey[5] = 0x00;
        KeyFileKey[6] = 0x00;
        KeyFileKey[7] = 0x00;
        KeyFileKey[8] = 0x00;
        KeyFileKey[9] = 0x00;
        KeyFileKey[10] = 0x00;
        KeyFileKey[11] = 0x00;
        KeyFileKey[12] = 0x00;
        KeyFileKey[13] = 0x00;
        KeyFileKey[14] = 0x00;
        KeyFileKey[15] = 0x00;
        // MBS receives the application context and the key array; the settings dialog uses it to
        // read and store radio keys and the worker uses it to interpret telegrams.
        MBS = new MBus(getApplicationContext(), KeyFileKey);

        // Only reports the adapter state; the buttons do not check BTAdapterOK.
        if (!MBL.BTAdapterOK)
            Toast.makeText(getApplicationContext(), "Your device does not support Bluetooth", Toast.LENGTH_LONG).show();
        else
            Toast.makeText(getApplicationContext(), "Bluetooth adapter initialised", Toast.LENGTH_LONG).show();

        // set default for spinners
        BTDeviceSpinnerFill();
        // Positions 0 to 3 fixed here are the ones BTRadioReading and the timer's case 1 rely on.
        BTModeSpinnerFill();

        // get text views
        BTDeviceTypeTV = findViewById(R.id.BTDeviceType);
        // These views are written by timerRunnable, so each is looked up once here, after
        // setContentView.
        BTDeviceTypeTV.setText("");

        BTFWVersionTV = findViewById(R.id.BTFWVersion);
        BTFWVersionTV.setText("");

        BTSerialNumberTV = findViewById(R.id.BTSerialNumber);
        BTSerialNumberTV.setText("");

        BTMACAddressTV = findViewById(R.id.BTMACAddress);
        BTMACAddressTV.setText("");

        BTFramesTotalTV = findViewById(R.id.BTFramesTotal);
        BTFramesTotalTV.setText("");

        BTDevicesTotalTV = findViewById(R.id.BTDevicesTotal);
        BTDevicesTotalTV.setText("");

        BTError36TV = findViewById(R.id.BTError36);
        BTError36TV.setText("");

        BTModeTSStaticTV = findViewById(R.id.BTModeTSStatic);
        BTModeTSStaticTV.setText("Mod T");

        BTModeTSTV = findViewById(R.id.BTModeTS);
        BTModeTSTV.setText("");

        BTModeCStaticTV = findViewById(R.id.BTModeCStatic);
        BTModeCStaticTV.setText("Mod C");

        BTModeCTV = findViewById(R.id.BTModeC);
        BTModeCTV.setText("");

        BTErrorCRCTV = findViewById(R.id.BTErrorCRC);
        BTErrorCRCTV.setText("");

        BTRadioReadingButtonTV = findViewById(R.id.BTRadioReading);
        BTRadioReadingButtonTV.setText("Reading");

        // Stores the previous request before locking it, so onDestroy can restore it.
        BTPrevOrientation = getRequestedOrientation();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    /**
     * Builds the bold header row in its own table, then creates all BTListEntriesMax data rows
     * once so later updates only change texts.
     */
    public void BTList_Init() // create data table
    {
        // Header
        TableLayout BTLHTLay = findViewById(R.id.BTListHeaderTable);
        TableRow BTLHTabRowh = new TableRow(this);
        TextView tvh0 = new TextView(this);
        tvh0.setText("Time");
        tvh0.setTypeface(null, Typeface.BOLD);
        tvh0.setWidth(200);
        BTLHTabRowh.addView(tvh0);
        TextView tvh1 = new TextView(this);
        tvh1.setText("Man");
        tvh1.setTypeface(null, Typeface.BOLD);
        tvh1.setWidth(120);
        BTLHTabRowh.addView(tvh1);
        TextView tvh2 = new TextView(this);
        tvh2.setText("Address");
        tvh2.setTypeface(null, Typeface.BOLD);
        tvh2.setWidth(240);
        BTLHTabRowh.addView(tvh2);
        TextView tvh3 = new TextView(this);
        tvh3.setText("Signal");
        tvh3.setTypeface(null, Typeface.BOLD);
        tvh3.setWidth(140);
        BTLHTabRowh.addView(tvh3);
        TextView tvh4 = new TextView(this);
        tvh4.setText("Value 1");
        tvh4.setTypeface(null, Typeface.BOLD);
        tvh4.setWidth(800);
        BTLHTabRowh.addView(tvh4);
        BTLHTLay.addView(BTLHTabRowh);

        // Data
        BTListEntriesMax = 250; // limit for displayed and stored radio telegrams
        // BTListEntriesMax also bounds the number of distinct manufacturer and address pairs the
        // table can hold.
        BTListRow1Txt = new TextView[BTListEntriesMax];
        BTListRow2Txt = new TextView[BTListEntriesMax];
        BTListRow3Txt = new TextView[BTListEntriesMax];
        BTListRow4Txt = new TextView[BTListEntriesMax];
        BTListRow5Txt = new TextView[BTListEntriesMax];
        BTListRow = new TableRow[BTListEntriesMax];
        BTListCurRowCount = 0;

        BTListLayout = findViewById(R.id.BTListTable);
        // Each row gets its five TextViews in column order: time, manufacturer, address, signal,
        // value.
        for (int i = 0; i < BTListEntriesMax; i++)
        {
            BTListRow[i] = new TableRow(this);
            BTListRow1Txt[i] = new TextView(this);
            BTListRow1Txt[i].setText("");
            BTListRow1Txt[i].setWidth(200);
            BTListRow[i].addView(BTListRow1Txt[i]);
            BTListRow2Txt[i] = new TextView(this);
            BTListRow2Txt[i].setText("");
            BTListRow2Txt[i].setWidth(120);
            BTListRow[i].addView(BTListRow2Txt[i]);
            BTListRow3Txt[i] = new TextView(this);
            BTListRow3Txt[i].setText("");
            BTListRow3Txt[i].setWidth(260);
            BTListRow[i].addView(BTListRow3Txt[i]);
            BTListRow4Txt[i] = new TextView(this);
            BTListRow4Txt[i].setText("");
            BTListRow4Txt[i].setWidth(140);
            BTListRow[i].addView(BTListRow4Txt[i]);
            BTListRow5Txt[i] = new TextView(this);
            BTListRow5Txt[i].setText("");
            BTListRow5Txt[i].setWidth(800);
            BTListRow[i].addView(BTListRow5Txt[i]);
        }
    }

    /**
     * Texts must be emptied as well as rows detached, because BTList_Fill attaches a row only if
     * its time column is not empty.
     */
    public void BTList_Clear() // clear data table
    {
        for (int Counter = 0; Counter < BTListEntriesMax; Counter++)
        {
            BTListRow1Txt[Counter].setText("");
            BTListRow2Txt[Counter].setText("");
            BTListRow3Txt[Counter].setText("");
            BTListRow4Txt[Counter].setText("");
            BTListRow5Txt[Counter].setText("");
        }

        BTListLayout.removeAllViews();
        BTListCurRowCount = 0;
    }

    public void BTList_Fill() // add filled rows to the table
    {
        for (int i = 0; i < BTListEntriesMax; i++)
        {
            // Attaches nonempty rows at or past the current count in index order and raises the
            // count to cover them; for example with 3 rows shown, a new entry written at index 3
            // attaches row 3 and makes the count 4. Rows below the count are already attached and
            // show new text in place.
            if ((!BTListRow1Txt[i].getText().equals("")) && (i  >= BTListCurRowCount))
            {
                BTListLayout.addView(BTListRow[i]);
                BTListCurRowCount = i + 1;
            }
        }
    }

    /**
     * Shifts the texts of rows SIndx to BTListEntriesMax-2 one position toward the end, freeing
     * SIndx for the caller.
     */
    public void BTList_MoveUp(int SIndx) // internal list handling
    {
        // Runs from the end backwards so each row is copied before it is overwritten; for SIndx 1
        // it copies 248 to 249, then 247 to 248, down to 1 to 2, and whatever row 249 held is
        // dropped.
        for (int Counter = BTListEntriesMax-2; Counter >= SIndx; Counter--)
        {
            BTListRow1Txt[Counter+1].setText(BTListRow1Txt[Counter].getText());
            BTListRow2Txt[Counter+1].setText(BTListRow2Txt[Counter].getText());
            BTListRow3Txt[Counter+1].setText(BTListRow3Txt[Counter].getText());
            BTListRow4Txt[Counter+1].setText(BTListRow4Txt[Counter].getText());
            BTListRow5Txt[Counter+1].setText(BTListRow5Txt[Counter].getText());
        }
    }

    /**
     * Scans the shown rows for the first one whose manufacturer is greater, or whose manufacturer
     * matches and address is greater, and inserts there after shifting; an equal manufacturer and
     * address overwrites that row. Comparison is String.compareTo, ordering by character code, so
     * address "10" sorts before "9". For example with rows (A,2) and (B,1), a new (A,3) goes to
     * position 1.
     */
    public void BTList_SortIn(String Row1, String Row2, String Row3, String Row4, String Row5) // sort a new entry in, sorting takes place on manufacturer (Row2) and address (Row3)
    {
        int Counter;
        for (Counter = 0; Counter < BTListCurRowCount; Counter++)
        {
            String RowManufacturer = (String) BTListRow2Txt[Counter].getText();
            if (RowManufacturer.compareTo(Row2) > 0)
            {
                BTList_MoveUp(Counter);
                BTListRow1Txt[Counter].setText(Row1);
                BTListRow2Txt[Counter].setText(Row2);
                BTListRow3Txt[Counter].setText(Row3);
                BTListRow4Txt[Counter].setText(Row4);
                BTListRow5Txt[Counter].setText(Row5);
                // Setting the counter past the loop bound both ends the scan and marks the entry
                // as placed for the test below.
                Counter = BTListEntriesMax + 1000;
            }
            else if (RowManufacturer.compareTo(Row2) == 0)
            {
                String RowAddress = (String) BTListRow3Txt[Counter].getText();
                if (RowAddress.compareTo(Row3) > 0)
                {
                    BTList_MoveUp(Counter);
                    BTListRow1Txt[Counter].setText(Row1);
                    BTListRow2Txt[Counter].setText(Row2);
                    BTListRow3Txt[Counter].setText(Row3);
                    BTListRow4Txt[Counter].setText(Row4);
                    BTListRow5Txt[Counter].setText(Row5);
                    Counter = BTListEntriesMax + 1000;
                }
                else if (RowAddress.compareTo(Row3) == 0)
                {
                    BTListRow1Txt[Counter].setText(Row1);
                    BTListRow2Txt[Counter].setText(Row2);
                    BTListRow3Txt[Counter].setText(Row3);
                    BTListRow4Txt[Counter].setText(Row4);
                    BTListRow5Txt[Counter].setText(Row5);
                    Counter = BTListEntriesMax + 1000;
                }
            }
        }

        // Appends at the end only when nothing matched and room remains; on a full table an
        // unmatched entry is dropped.
        if ((Counter < BTListEntriesMax + 1000) && (BTListCurRowCount < BTListEntriesMax))
        {
            BTListRow1Txt[BTListCurRowCount].setText(Row1);
            BTListRow2Txt[BTListCurRowCount].setText(Row2);
            BTListRow3Txt[BTListCurRowCount].setText(Row3);
            BTListRow4Txt[BTListCurRowCount].setText(Row4);
            BTListRow5Txt[BTListCurRowCount].setText(Row5);
        }
        // Attaches the row that received new text at position BTListCurRowCount, either by this
        // append or by the shift.
        BTList_Fill();
    }

    public void BTDeviceSpinnerFill() // fill all available MBWBLUE into spinner
    {
        // Refreshes MBL's device list first, since the count and names read below come from it.
        MBL.AvailableDevicesList(); // get all available MBWBLUE

        List<String> BTDevicesSpinnerArray = new ArrayList<String>(); // create spinner drop-down elements
        for (int DSCounter = 0; DSCounter < MBL.AvailableDevicesCount(); DSCounter++)
            BTDevicesSpinnerArray.add(MBL.AvailableDevicesName(DSCounter));
        // The placeholder does not start with "MB", so the read and radio buttons ignore it.
        if (MBL.AvailableDevicesCount() <= 0)
            BTDevicesSpinnerArray.add("No devices available");

        ArrayAdapter<String> BTDevicesSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, BTDevicesSpinnerArray);
        BTDevicesSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner BTDevicesSpinner = findViewById(R.id.BTDeviceList);
        BTDevicesSpinner.setAdapter(BTDevicesSpinnerAdapter);
    }

    public void BTModeSpinnerFill() // radio mode spinner
    {
        List<String> BTModeSpinnerArray = new ArrayList<String>(); // create spinner drop-down elements
        // Even positions are mode C + T and odd ones mode S; 0 and 1 are at 868 MHz, 2 and 3 at
        // 434 MHz.
        BTModeSpinnerArray.add("Mode C + T / 868 MHz");
        BTModeSpinnerArray.add("Mode S / 868 MHz");
        BTModeSpinnerArray.add("Mode C + T / 434 MHz");
        BTModeSpinnerArray.add("Mode S / 434 MHz");

        ArrayAdapter<String> BTModeSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, BTModeSpinnerArray);
        BTModeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner BTModeSpinner = findViewById(R.id.BTModeList);
        BTModeSpinner.setAdapter(BTModeSpinnerAdapter);
    }

    public void BTDeviceRefreshClicked(View view) // Refresh MBWBLUE list button click handler
    {
        // Ignored while any worker task is running.
        if (BTWorkerThreadTask == 0)
            BTDeviceSpinnerFill();
    }

    public void BTMBWBLUERead(View view) // Read MBWBLUE data button click handler
    {
        if (BTWorkerThreadTask == 0)
        {
            BTDeviceTypeTV.setText("");
            BTFWVersionTV.setText("");
            BTSerialNumberTV.setText("");
            BTMACAddressTV.setText("");

            Spinner BTDevicesSpinner = findViewById(R.id.BTDeviceList);
            MBL.BTDeviceName = (String) BTDevicesSpinner.getSelectedItem();
            // Only spinner entries whose name starts with "MB" start a read.
            if (MBL.BTDeviceName.substring(0, 2).equals("MB"))
            {
                // The telegram count is reset here, not when radio reading starts.
                BTTelegramCount = 0;
                BTWorkerThreadTaskResult = false;
                BTWorkerThreadBreak = false;
                BTWorkerThreadTask = 1; // here for reading data
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                new BTWorkerThread().execute();
            }
        }
    }

    public void BTRadioReading(View view) // radio read start/stop button click handler
    {
        // While any task runs this only requests a stop; only the radio loop reads the flag, so
        // device reads and firmware updates run to their end.
        if (BTWorkerThreadTask != 0)
            BTWorkerThreadBreak = true;
        else
        {
            Spinner BTDevicesSpinner = findViewById(R.id.BTDeviceList);
            MBL.BTDeviceName = (String) BTDevicesSpinner.getSelectedItem();
            if (MBL.BTDeviceName.substring(0, 2).equals("MB"))
            {
                Spinner BTModeSpinner = findViewById(R.id.BTModeList);
                int ModePosition = BTModeSpinner.getSelectedItemPosition();
                // Maps the spinner position to receive mode 0 for C + T or 1 for S and to the
                // frequency, and renames the two statistic columns to match; mode S leaves the
                // second column without a label.
                switch (ModePosition) {
                    case 1:
                        MBL.BTCurReceiveMode = 1;
                        MBL.BTCurReceiverFreq = 868;
                        BTModeTSStaticTV.setText("Mode S");
                        BTModeCStaticTV.setText("");
                        break;
                    case 2:
                        MBL.BTCurReceiveMode = 0;
                        MBL.BTCurReceiverFreq = 434;
                        BTModeTSStaticTV.setText("Mode T");
                        BTModeCStaticTV.setText("Mode C");
                        break;
                    case 3:
                        MBL.BTCurReceiveMode = 1;
                        MBL.BTCurReceiverFreq = 434;
                        BTModeTSStaticTV.setText("Mode S");
                        BTModeCStaticTV.setText("");
                        break;
                    default:
                        MBL.BTCurReceiveMode = 0;
                        MBL.BTCurReceiverFreq = 868;
                        BTModeTSStaticTV.setText("Mode T");
                        BTModeCStaticTV.setText("Mode C");
                        break;

                }
                // Clears the table and statistics so each reading session starts with empty
                // results.
                BTList_Clear(); // clear list view

                BTFramesTotalTV.setText("");
                BTDevicesTotalTV.setText("");
                BTError36TV.setText("");
                BTModeTSTV.setText("");
                BTModeCTV.setText("");
                BTErrorCRCTV.setText("");

                // The same button now acts as stop until the timer sets its text back.
                BTRadioReadingButtonTV.setText("Stop");
                BTWorkerThreadTaskResult = false;
                BTWorkerThreadBreak = false;
                BTWorkerThreadTask = 2;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                new BTWorkerThread().execute();
            }
        }
    }

    public void BTSettings(View view) // settings button click handler
    {
        if (BTWorkerThreadTask == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.settings_dialog, null);
            builder.setView(dialogView);
            final EditText edt = dialogView.findViewById(R.id.settingsedit);

            // Prefilled with the key that MBS returns for arguments 0 and 0.
            edt.setText(MBS.CryptoKeysGetKey(0, 0));
            builder.setMessage("Enter 32 characters HEX radio key");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String KeyInput = edt.getText().toString();
                    String KeyHex = "";
                    char DChar;
                    for (int Counter = 0; Counter < KeyInput.length(); Counter++) {
                        DChar = KeyInput.charAt(Counter);
                        // Subtracting 32 turns a lowercase hex letter into its uppercase form in
                        // ASCII.
                        if ((DChar >= 'a') && (DChar <= 'f'))
                            DChar = (char) (DChar - 32);
                        // Any character that is not 0 to 9 or A to F becomes '0', so the length is
                        // kept; for example "ab-1" becomes "AB01".
                        if ((DChar < '0') || ((DChar > '9') && (DChar < 'A')) || (DChar > 'F'))
                            DChar = '0';
                        KeyHex += DChar;
                    }
                    // Padding with 32 zeros and then cutting to 32 characters makes any input
                    // exactly 32 characters long; "AB01" gives "AB01" followed by 28 zeros.
                    KeyHex = KeyHex + "00000000000000000000000000000000";
                    // The existing entries at index 0 of sets 0 and 1 are deleted before the new
                    // ones are added.
                    MBS.CryptoKeysDelete(0, 0);
                    MBS.CryptoKeysDelete(1, 0);
                    KeyHex = KeyHex.substring(0, 32);
                    MBS.CryptoKeysAddOrModify(0, -1, KeyHex, "");
                    // The second entry receives only the first 16 characters of the same key.
                    KeyHex = KeyHex.substring(0, 16);
                    MBS.CryptoKeysAddOrModify(1, -1, KeyHex, "");
                    // Written only when OK is pressed; Cancel leaves the stored keys unchanged.
                    MBS.CryptoKeysWrite();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Nothing
                }
            });
            AlertDialog b = builder.create();
            b.show();
        }
    }

    public String BTFormatMBSTime() { // formats telegram receive time HH:MM:SS as string
        String RetString = "";
        // Pads each of hour, minute and second with a leading zero below 10; for example 9, 5 and
        // 30 give "09:05:30".
        if (MBS.RecHour < 10)
            RetString += "0";
        RetString += String.valueOf(MBS.RecHour);
        RetString += ":";
        if (MBS.RecMinute < 10)
            RetString += "0";
        RetString += String.valueOf(MBS.RecMinute);
        RetString += ":";
        if (MBS.RecSecond < 10)
            RetString += "0";
        RetString += String.valueOf(MBS.RecSecond);

        return RetString;
    }

    @Override
    protected void onDestroy() { // main routine finalisation
        BTWorkerThreadBreak = true; // ends a radio reading, whose ticks would reach this closed screen
        // Pending ticks are dropped so none runs after the views are gone.
        timerHandler.removeCallbacks(timerRunnable);
        setRequestedOrientation(BTPrevOrientation);
        // Both helper objects are released last, after the flags and orientation are restored.
        MBL.Destroy();
        MBS.Destroy();

        super.onDestroy();
    }

    /**
     * A non-static inner AsyncTask, so it reads and writes the activity's fields directly; it has
     * no onPostExecute and reports only through those fields and timerHandler posts.
     */
    public class BTWorkerThread extends AsyncTask<Void, Void, Void> {

        @Override
        protected  Void doInBackground(Void... Params)
        {
            int ErrorCounter;

            // Reads the task number the caller set just before execute.
            switch (BTWorkerThreadTask)
            {

                case 1: // read device data
                    BTWorkerThreadTaskResult = false;

                    // The address is looked up from the selected name; disconnect happens only
                    // after a successful connect, and the result needs both commands to succeed.
                    if (MBL.BTConnect(MBL.AvailableDevicesGetAddressFromName(MBL.BTDeviceName)))
                    {
                        if ((MBL.BTCMDRequestFirmwareVersionLeg()) && (MBL.BTCMDReadROMLeg()))
                            BTWorkerThreadTaskResult = true;
                        MBL.BTDisConnect();
                    }
                    timerHandler.postDelayed(timerRunnable, 0);
                    break;

                case 2: // receiver data
                    // Starting at 5 means a failed connect or failed setup leaves the task marked
                    // as failed below; inside the loop each successful read resets it, and five
                    // failed reads in a row end the loop.
                    ErrorCounter = 5; // between 0 (ok) and 5 (error)
                    // True while the loop runs, so the timer keeps task 2 alive on each tick.
                    BTWorkerThreadTaskResult = true;
                    if (MBL.BTConnect(MBL.AvailableDevicesGetAddressFromName(MBL.BTDeviceName)))
                    {
                        if ((MBL.BTCMDRequestFirmwareVersionLeg()) && (MBL.BTCMDReceiverModeLeg()))
                        {
                            ErrorCounter = 0;
                            while ((!BTWorkerThreadBreak) && (ErrorCounter < 5))
                            {
                                if (MBL.BTGen3 == 1)
                                {
                                    if (MBL.BTCMDReadRadio())
                                    {
                                        // Polls every 10 ms until the UI thread has shown the
                                        // previous telegram and cleared IsValid.
                                        while (MBS.IsValid)
                                            SystemClock.sleep(10);
                                        // Both receiver generations pass BTInBuffer to Interpret,
                                        // each with its own pair of numeric arguments; a rejected
                                        // telegram only adds a 100 ms pause, and the tick is
                                        // posted either way so statistics refresh.
                                        if (MBS.Interpret(MBL.BTInBuffer, 5, 256,false)) // Gen3 receiver
                                            BTTelegramCount++;
                                        else
                                            SystemClock.sleep(100);
                                        ErrorCounter = 0;
                                        // Posting from this thread is allowed by Handler; the
                                        // runnable itself runs on the UI thread.
                                        timerHandler.postDelayed(timerRunnable, 0);
                                    }
                                    else
                                        ErrorCounter++;
                                }
                                else
                                {
                                    if (MBL.BTCMDReadRadioLeg())
                                    {
                                        while (MBS.IsValid)
                                            SystemClock.sleep(10);
                                        if (MBS.Interpret(MBL.BTInBuffer, 12, 241,false)) // older receivers
                                            BTTelegramCount++;
                                        else
                                            SystemClock.sleep(100);
                                        ErrorCounter = 0;
                                        timerHandler.postDelayed(timerRunnable, 0);
                                    }
                                    else
                                        ErrorCounter++;
                                }
                            } // while
                        }
                        MBL.BTDisConnect();
                    }
                    // Only a failure count of 5 marks the task failed; a stop request leaves the
                    // result true.
                    if (ErrorCounter > 4)
                        BTWorkerThreadTaskResult = false;
                    // This final tick ends task 2, since either the stop flag is set or the result
                    // is false.
                    timerHandler.postDelayed(timerRunnable, 0);
                    break;

                case 3: // FW update, progress is shown by the timer
                    // Posted before the blocking update so progress toasts appear while it runs;
                    // each toast tick reposts itself every 2.5 seconds until the result turns
                    // true.
                    timerHandler.postDelayed(timerRunnable, 1000);
                    // Reset before the update so a stale 100 from an earlier run cannot be read as
                    // success.
                    MBL.BTProgress = 0;
                    BTWorkerThreadTaskResult = false;
                    if (MBL.BTConnect(MBL.AvailableDevicesGetAddressFromName(MBL.BTDeviceName)))
                    {
                        // The switch-off command is sent only after a successful update; the timer
                        // then asks the user to switch the receiver back on.
                        if (MBL.BTCMDMBWBLUEFirmwareUpdate())
                            MBL.BTCMDSwitchOff();
                        MBL.BTDisConnect();
                    }
                    // Set even if connecting or updating failed; the timer decides success from
                    // BTProgress alone.
                    BTWorkerThreadTaskResult = true;
                    timerHandler.postDelayed(timerRunnable, 0);
                    break;
            }

            return null;
        }
    }
}
