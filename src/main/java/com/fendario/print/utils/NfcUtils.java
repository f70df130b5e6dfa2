/*
 * Routes NFC tag events to a given activity while it is in the foreground, and reads a plain-text
 * NDEF record from a delivered intent. registerListener and unregisterListener pair up around the
 * activity's foreground time, and ndefText takes the intent that this dispatch delivers. On
 * devices without an NFC adapter, both listener methods do nothing.
 */
package com.fendario.print.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class NfcUtils {
    private static final String TAG = "NfcUtils";

    /**
     * 注册 NFC 监听
     */
    public static void registerListener(Activity activity) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter != null) {
            // The pending intent re-targets the same activity class with SINGLE_TOP, so a running
            // top instance receives the tag as a new intent instead of a fresh instance being
            // started.
            Intent intent = new Intent(activity, activity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
            IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            IntentFilter filter2 = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                filter2.addDataType("text/plain");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                e.printStackTrace();
            }
            // All three technologies sit in one inner array, so only a tag that supports all of
            // them matches the tech-discovered filter. The other filter matches NDEF messages
            // typed text/plain.
            String[][] TECHLIST = new String[][]{new String[]{Ndef.class.getName(), IsoDep.class.getName(), NfcA.class.getName()}};
            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, new IntentFilter[]{filter2, filter}, TECHLIST);
        }
    }

    /**
     * 移除 NFC 监听
     */
    public static void unregisterListener(Activity activity) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(activity);
        }
    }

    /**
     * 获取 NDEF 格式数据：文本
     */
    public static String ndefText(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        String result = "";
        if (tag != null) {
            // try-with-resources closes the Ndef connection on every path, including the early
            // return.
            try (Ndef ndef = Ndef.get(tag)) {
                if (ndef != null) {// NDEF格式的卡
                    ndef.connect();
                    NdefMessage ndefMessage = ndef.getNdefMessage();
                    if (ndefMessage != null) {
                        NdefRecord record = ndefMessage.getRecords()[0];
                        if (Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                            byte[] payload = record.getPayload();
                            // In the status byte, bit 7 selects UTF-16 over UTF-8 and the low six
                            // bits give the language code length. The check keeps that length
                            // inside the payload. E.g. the payload 0x02 'e' 'n' 'h' 'i' gives "hi"
                            // in UTF-8.
                            if (payload != null && payload.length > 0
                                    && (payload[0] & 0x3F) <= payload.length - 1) {
                                //解析编码格式
                                Charset textEncoding = (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16;
                                //解析 language code
                                int languageCodeLength = payload[0] & 0x3F;
                                String languageCode = new String(payload, 1, languageCodeLength);
                                //解析文本
                                return new String(payload, 1 + languageCodeLength, payload.length - languageCodeLength - 1, textEncoding);
                            }
                        }
                    }
                }
            } catch (IOException | FormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
