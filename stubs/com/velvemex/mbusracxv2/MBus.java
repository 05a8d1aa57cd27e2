/*
 * Working replacement for the wireless M-Bus telegram library, which can't be had here: it decodes
 * telegrams after EN 13757-3 and -4 as far as the app shows them (link layer, short and long
 * transport header, AES-128 encryption mode 5, data records) and keeps the radio keys in a file
 * of the app's files folder, encrypted with the file key. Only the members that MainActivity uses.
 */
package com.velvemex.mbusracxv2;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MBus {

    public volatile boolean IsValid; // set by Interpret on the worker, cleared by the UI
    public String ManFieldTPL = "";
    public String AdrFieldTPL = "";
    public String[] DRValueStr = {""};
    public String[] DRVIFTxt = {""};
    public int RecHour;
    public int RecMinute;
    public int RecSecond;

    private static final String[] TimeUnits = {"s", "min", "h", "d"};
    private static final int[] DataSizes = {0, 1, 2, 3, 4, 4, 6, 8, 0, 1, 2, 3, 4, -1, 6, 0}; // by DIF data field, -1 = LVAR

    private final File KeysFile;
    private final byte[] FileKey;
    private final List<String[]> Keys = new ArrayList<String[]>(); // type, key, address ("" for every meter)

    public MBus(Context context, byte[] fileKey)
    {
        KeysFile = new File(context.getFilesDir(), "cryptokeys.dat");
        FileKey = fileKey.clone();
        try
        {
            String Text = new String(FileCrypt(Cipher.DECRYPT_MODE, Files.readAllBytes(KeysFile.toPath())), StandardCharsets.UTF_8);
            for (String Line : Text.split("\n"))
                if (!Line.isEmpty())
                    Keys.add(Line.split(";", -1));
        }
        catch (IOException | GeneralSecurityException e)
        {
            // no key file: no keys
        }
    }

    /**
     * Decodes the telegram at Buffer[Start], L-field first. The app's receivers hand on telegrams
     * without their CRC bytes, so CRCIncluded is always false and only that case is handled.
     */
    public boolean Interpret(byte[] Buffer, int Start, int MaxLength, boolean CRCIncluded)
    {
        int L = Buffer[Start] & 0xFF;
        if ((L < 10) || (L + 1 > MaxLength) || (Start + L + 1 > Buffer.length))
            return false;
        byte[] T = Arrays.copyOf(Arrays.copyOfRange(Buffer, Start, Start + L + 1), L + 24); // zeros behind the telegram
        byte[] Meter = Arrays.copyOfRange(T, 2, 10); // M, ID, version, type
        int Acc = 0;
        int Cfg = 0;
        int Pos;
        switch (T[10] & 0xFF)
        {
            case 0x72: // long header: the meter behind the transmitter
                Meter = new byte[] {T[15], T[16], T[11], T[12], T[13], T[14], T[17], T[18]};
                Acc = T[19];
                Cfg = (T[21] & 0xFF) | ((T[22] & 0xFF) << 8);
                Pos = 23;
                break;
            case 0x7A: // short header
                Acc = T[11];
                Cfg = (T[13] & 0xFF) | ((T[14] & 0xFF) << 8);
                Pos = 15;
                break;
            case 0x78: // no header
                Pos = 11;
                break;
            default: // no data records that this library reads
                Pos = L + 1;
                break;
        }
        if (Pos > L + 1)
            return false;

        int M = (Meter[0] & 0xFF) | ((Meter[1] & 0xFF) << 8);
        ManFieldTPL = "" + (char) (((M >> 10) & 0x1F) + 64) + (char) (((M >> 5) & 0x1F) + 64) + (char) ((M & 0x1F) + 64);
        AdrFieldTPL = String.format("%02X%02X%02X%02X", Meter[5], Meter[4], Meter[3], Meter[2]);

        byte[] Data = Arrays.copyOfRange(T, Pos, L + 1);
        if (((Cfg >> 8) & 0x1F) == 5)
            Data = Decrypt(Data, Meter, (byte) Acc, (Cfg >> 4) & 0x0F);
        Records(Data);

        Calendar Now = Calendar.getInstance();
        RecHour = Now.get(Calendar.HOUR_OF_DAY);
        RecMinute = Now.get(Calendar.MINUTE);
        RecSecond = Now.get(Calendar.SECOND);
        IsValid = true;
        return true;
    }

    /**
     * Mode 5: AES-128-CBC over the first Blocks blocks, IV = M, ID, version, type, then ACC eight
     * times. Gives the data with those blocks in plain text, or none without a key that makes them
     * start with 2F 2F.
     */
    private byte[] Decrypt(byte[] Data, byte[] Meter, byte Acc, int Blocks)
    {
        byte[] Iv = Arrays.copyOf(Meter, 16);
        Arrays.fill(Iv, 8, 16, Acc);
        String Key = null;
        for (String[] Entry : Keys)
        {
            if (Entry[0].equals("0") && (Entry[2].isEmpty() || Entry[2].equals(AdrFieldTPL)))
            {
                Key = Entry[1];
                break;
            }
        }
        if ((Key == null) || (Blocks * 16 > Data.length))
            return new byte[0];
        try
        {
            Cipher AES = Cipher.getInstance("AES/CBC/NoPadding");
            AES.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexBytes(Key), "AES"), new IvParameterSpec(Iv));
            byte[] Plain = AES.doFinal(Data, 0, Blocks * 16);
            if ((Plain.length < 2) || (Plain[0] != 0x2F) || (Plain[1] != 0x2F))
                return new byte[0];
            System.arraycopy(Plain, 0, Data, 0, Plain.length);
            return Data;
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            return new byte[0];
        }
    }

    private void Records(byte[] D) // data records into DRValueStr and DRVIFTxt
    {
        List<String> Values = new ArrayList<String>();
        List<String> Units = new ArrayList<String>();
        int i = 0;
        while (i < D.length)
        {
            int Dif = D[i++] & 0xFF;
            if (Dif == 0x2F) // fill
                continue;
            if ((Dif & 0x0F) == 0x0F) // 0F, 1F: manufacturer data to the end
                break;
            for (int Ext = Dif; ((Ext & 0x80) != 0) && (i < D.length); ) // DIFEs
                Ext = D[i++] & 0xFF;
            if (i >= D.length)
                break;
            int Vif = D[i++] & 0xFF;
            for (int Ext = Vif; ((Ext & 0x80) != 0) && (i < D.length); ) // VIFEs
                Ext = D[i++] & 0xFF;
            int Size = DataSizes[Dif & 0x0F];
            if (Size < 0) // LVAR, stepped over
            {
                int Lvar = (i < D.length) ? D[i++] & 0xFF : 0;
                i += (Lvar < 0xC0) ? Lvar : (Lvar < 0xF0) ? Lvar & 0x0F : (Lvar < 0xF5) ? 4 * (Lvar - 0xEC) : (Lvar == 0xF5) ? 48 : 64;
                continue;
            }
            if (i + Size > D.length)
                break;
            if (Size > 0)
            {
                Record(D, i, Size, Dif & 0x0F, Vif & 0x7F, Values, Units);
                i += Size;
            }
        }
        if (Values.isEmpty())
        {
            Values.add("");
            Units.add("");
        }
        DRVIFTxt = Units.toArray(new String[0]);
        DRValueStr = Values.toArray(new String[0]);
    }

    private static void Record(byte[] D, int Pos, int Size, int Coding, int Vif, List<String> Values, List<String> Units) // one record
    {
        long Raw = 0;
        for (int k = Size - 1; k >= 0; k--)
            Raw = (Raw << 8) | (D[Pos + k] & 0xFF);

        int n = Vif & 0x07;
        int Exp = 0;
        String Unit = "";
        if (Vif < 0x08) { Unit = "Wh"; Exp = n - 3; }
        else if (Vif < 0x10) { Unit = "J"; Exp = n; }
        else if (Vif < 0x18) { Unit = "m3"; Exp = n - 6; }
        else if (Vif < 0x20) { Unit = "kg"; Exp = n - 3; }
        else if (Vif < 0x28) Unit = TimeUnits[n & 3]; // on time, operating time
        else if (Vif < 0x30) { Unit = "W"; Exp = n - 3; }
        else if (Vif < 0x38) { Unit = "J/h"; Exp = n; }
        else if (Vif < 0x40) { Unit = "m3/h"; Exp = n - 6; }
        else if (Vif < 0x48) { Unit = "m3/min"; Exp = n - 7; }
        else if (Vif < 0x50) { Unit = "m3/s"; Exp = n - 9; }
        else if (Vif < 0x58) { Unit = "kg/h"; Exp = n - 3; }
        else if (Vif < 0x60) { Unit = "°C"; Exp = (n & 3) - 3; } // flow, return temperature
        else if (Vif < 0x64) { Unit = "K"; Exp = (n & 3) - 3; } // temperature difference
        else if (Vif < 0x68) { Unit = "°C"; Exp = (n & 3) - 3; } // external temperature
        else if (Vif < 0x6C) { Unit = "bar"; Exp = (n & 3) - 3; }
        else if (Vif < 0x6E) Unit = (Vif == 0x6C) ? "Date" : "Time point";
        else if (Vif == 0x6E) Unit = "HCA";
        else if ((Vif >= 0x70) && (Vif < 0x78)) Unit = TimeUnits[n & 3]; // averaging, actuality duration
        else if (Vif == 0x78) Unit = "Fabrication no";
        else if (Vif == 0x79) Unit = "Enhanced identification";
        else if (Vif == 0x7A) Unit = "Bus address";

        String Value;
        if ((Vif == 0x6C) && (Size == 2)) // date, type G
            Value = String.format("%02d.%02d.%04d", Raw & 0x1F, (Raw >> 8) & 0x0F, 2000 + (((Raw >> 5) & 0x07) | ((Raw >> 9) & 0x78)));
        else if ((Vif == 0x6D) && (Size == 4)) // date and time, type F
            Value = String.format("%02d.%02d.%04d %02d:%02d", (Raw >> 16) & 0x1F, (Raw >> 24) & 0x0F,
                    2000 + (((Raw >> 21) & 0x07) | ((Raw >> 25) & 0x78)), (Raw >> 8) & 0x1F, Raw & 0x3F);
        else if (Coding == 5) // 32-bit real
        {
            float F = Float.intBitsToFloat((int) Raw);
            Value = Float.isFinite(F) ? new BigDecimal(Float.toString(F)).scaleByPowerOfTen(Exp).toPlainString() : String.valueOf(F);
        }
        else
        {
            long Number = Raw << (64 - 8 * Size) >> (64 - 8 * Size); // signed integer
            if (Coding >= 9) // BCD
            {
                Number = 0;
                for (int k = Size - 1; k >= 0; k--)
                    Number = Number * 100 + ((D[Pos + k] >> 4) & 0x0F) * 10 + (D[Pos + k] & 0x0F);
            }
            Value = BigDecimal.valueOf(Number).scaleByPowerOfTen(Exp).toPlainString();
        }
        Values.add(Value);
        Units.add(Unit);
    }

    public String CryptoKeysGetKey(int Type, int Index)
    {
        int i = CryptoKeysFind(Type, Index);
        return (i < 0) ? "" : Keys.get(i)[1];
    }

    public void CryptoKeysDelete(int Type, int Index)
    {
        int i = CryptoKeysFind(Type, Index);
        if (i >= 0)
            Keys.remove(i);
    }

    public void CryptoKeysAddOrModify(int Type, int Index, String Key, String Address) // Index -1 adds
    {
        String[] Entry = {String.valueOf(Type), Key, Address};
        int i = CryptoKeysFind(Type, Index);
        if (Index == -1)
            Keys.add(Entry);
        else if (i >= 0)
            Keys.set(i, Entry);
    }

    public boolean CryptoKeysWrite()
    {
        StringBuilder Text = new StringBuilder();
        for (String[] Entry : Keys)
            Text.append(String.join(";", Entry)).append('\n');
        try
        {
            Files.write(KeysFile.toPath(), FileCrypt(Cipher.ENCRYPT_MODE, Text.toString().getBytes(StandardCharsets.UTF_8)));
            return true;
        }
        catch (IOException | GeneralSecurityException e)
        {
            return false;
        }
    }

    public void Destroy()
    {
        Keys.clear();
    }

    private int CryptoKeysFind(int Type, int Index) // position in Keys of entry Index of that type, -1 where none
    {
        for (int i = 0; i < Keys.size(); i++)
            if (Keys.get(i)[0].equals(String.valueOf(Type)) && (Index-- == 0))
                return i;
        return -1;
    }

    private byte[] FileCrypt(int Mode, byte[] Data) throws GeneralSecurityException
    {
        Cipher AES = Cipher.getInstance("AES/CBC/PKCS5Padding");
        AES.init(Mode, new SecretKeySpec(FileKey, "AES"), new IvParameterSpec(new byte[16]));
        return AES.doFinal(Data);
    }

    private static byte[] HexBytes(String Hex)
    {
        byte[] Bytes = new byte[Hex.length() / 2];
        for (int i = 0; i < Bytes.length; i++)
            Bytes[i] = (byte) Integer.parseInt(Hex.substring(2 * i, 2 * i + 2), 16);
        return Bytes;
    }
}
