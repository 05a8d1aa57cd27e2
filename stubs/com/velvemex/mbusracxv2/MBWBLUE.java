/*
 * Stand-in for the MBWBLUE receiver and its library, which can't be had here. The phone's part
 * (Bluetooth adapter, paired devices) is real, through android.bluetooth; what the receiver
 * reports and hears comes from the receiver file: stubs/receiver.txt, or the file named by the
 * system property mbwblue.receiver. See README.md for its lines.
 */
package com.velvemex.mbusracxv2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MBWBLUE {

    public boolean BTAdapterOK;
    public String BTDeviceName;
    public String BTDevType = "";
    public String BTFWVersion = "";
    public String BTUpdateFWVersion;
    public String BTSerialNumber = "";
    public String BTMACAddress = "";
    public int BTFreq;
    public int BTGen3;
    public int BTCurReceiveMode;
    public int BTCurReceiverFreq;
    public volatile int BTProgress;
    public int BTTelgRSSI;
    public int BTStatisticsGoodFrameTS;
    public int BTStatisticsGoodFrameCB;
    public int BTStatisticsError36;
    public int BTStatisticsErrorCRC;
    public byte[] BTInBuffer = new byte[12 + 256];

    private final Map<String, String> Receiver = new HashMap<String, String>(); // name, address, type, ...
    private final List<String[]> Telegrams = new ArrayList<String[]>(); // MODE, RSSI, HEX
    private int TelegramNext;
    private String ConnectedAddress = "";
    private final List<String> DevicesName = new ArrayList<String>();
    private final List<String> DevicesAddress = new ArrayList<String>();

    public MBWBLUE(String DeviceName)
    {
        BTDeviceName = DeviceName;
        BTAdapterOK = BluetoothAdapter.getDefaultAdapter() != null;
        try
        {
            for (String Text : Files.readAllLines(Paths.get(System.getProperty("mbwblue.receiver", "stubs/receiver.txt"))))
            {
                String Line = Text.replaceAll("#.*", "").trim();
                String[] Words = Line.split("\\s+", 3);
                if (Words[0].matches("[TSC]") && (Words.length == 3))
                    Telegrams.add(Words);
                else if (Words.length > 1)
                    Receiver.put(Words[0], Line.split("\\s+", 2)[1]);
            }
        }
        catch (IOException e)
        {
            // no receiver file: no receiver in range
        }
        BTUpdateFWVersion = Receiver.getOrDefault("update", "");
    }

    public void AvailableDevicesList() // bonded devices, in name order
    {
        DevicesName.clear();
        DevicesAddress.clear();
        BluetoothAdapter Adapter = BluetoothAdapter.getDefaultAdapter();
        if ((Adapter == null) || (Adapter.getBondedDevices() == null))
            return;
        List<BluetoothDevice> Devices = new ArrayList<BluetoothDevice>(Adapter.getBondedDevices());
        Devices.sort((a, b) -> String.valueOf(a.getName()).compareTo(String.valueOf(b.getName())));
        for (BluetoothDevice Device : Devices)
        {
            DevicesName.add(String.valueOf(Device.getName()));
            DevicesAddress.add(Device.getAddress());
        }
    }

    public int AvailableDevicesCount()
    {
        return DevicesName.size();
    }

    public String AvailableDevicesName(int Index)
    {
        return DevicesName.get(Index);
    }

    public String AvailableDevicesGetAddressFromName(String Name)
    {
        int Index = DevicesName.indexOf(Name);
        return (Index < 0) ? "" : DevicesAddress.get(Index);
    }

    public boolean BTConnect(String Address) // only the receiver of the file is in range
    {
        ConnectedAddress = Address.equals(Receiver.get("address")) ? Address : "";
        return !ConnectedAddress.isEmpty();
    }

    public void BTDisConnect()
    {
        ConnectedAddress = "";
    }

    public boolean BTCMDRequestFirmwareVersionLeg()
    {
        if (ConnectedAddress.isEmpty())
            return false;
        BTFWVersion = Receiver.getOrDefault("firmware", "");
        BTGen3 = Integer.parseInt(Receiver.getOrDefault("gen3", "0"));
        return true;
    }

    public boolean BTCMDReadROMLeg()
    {
        if (ConnectedAddress.isEmpty())
            return false;
        BTDevType = Receiver.getOrDefault("type", "");
        BTSerialNumber = Receiver.getOrDefault("serial", "");
        BTFreq = Integer.parseInt(Receiver.getOrDefault("frequency", "868"));
        BTMACAddress = ConnectedAddress;
        return true;
    }

    public boolean BTCMDReceiverModeLeg() // tunes in and starts a new reading
    {
        if (ConnectedAddress.isEmpty() || !String.valueOf(BTCurReceiverFreq).equals(Receiver.get("frequency")))
            return false;
        BTStatisticsGoodFrameTS = 0;
        BTStatisticsGoodFrameCB = 0;
        BTStatisticsError36 = 0;
        BTStatisticsErrorCRC = 0;
        TelegramNext = 0;
        return true;
    }

    public boolean BTCMDReadRadio() // Gen3: telegram from BTInBuffer[5]
    {
        return ReadRadio(5);
    }

    public boolean BTCMDReadRadioLeg() // older receivers: telegram from BTInBuffer[12]
    {
        return ReadRadio(12);
    }

    private boolean ReadRadio(int Start) // the next telegram heard in the current mode, L-field 0 when none is left
    {
        if (ConnectedAddress.isEmpty())
            return false;
        while (TelegramNext < Telegrams.size())
        {
            String[] Telegram = Telegrams.get(TelegramNext++);
            if (Telegram[0].equals("S") != (BTCurReceiveMode == 1))
                continue;
            Pause(250); // air time: meters send one after another
            String Hex = Telegram[2].replaceAll("\\s", "");
            if (!Hex.matches("([0-9A-Fa-f]{2})+"))
            {
                BTStatisticsError36++;
                continue;
            }
            if (Integer.parseInt(Hex.substring(0, 2), 16) != Hex.length() / 2 - 1)
            {
                BTStatisticsErrorCRC++;
                continue;
            }
            for (int i = 0; i < Hex.length() / 2; i++)
                BTInBuffer[Start + i] = (byte) Integer.parseInt(Hex.substring(2 * i, 2 * i + 2), 16);
            BTTelgRSSI = Integer.parseInt(Telegram[1]);
            if (Telegram[0].equals("C"))
                BTStatisticsGoodFrameCB++;
            else
                BTStatisticsGoodFrameTS++;
            return true;
        }
        BTInBuffer[Start] = 0;
        Pause(1000);
        return true;
    }

    public boolean BTCMDMBWBLUEFirmwareUpdate()
    {
        if (ConnectedAddress.isEmpty())
            return false;
        for (BTProgress = 0; BTProgress < 100; BTProgress += 10)
            Pause(250);
        Receiver.put("firmware", BTUpdateFWVersion);
        return true;
    }

    public void BTCMDSwitchOff()
    {
        ConnectedAddress = "";
    }

    public void Destroy()
    {
        ConnectedAddress = "";
    }

    private static void Pause(long Millis) // a real pause: under Robolectric SystemClock.sleep does not wait
    {
        try
        {
            Thread.sleep(Millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
