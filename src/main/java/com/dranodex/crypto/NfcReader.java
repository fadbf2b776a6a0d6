package com.dranodex.crypto;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Handler;

public class NfcReader {

    public NfcReader(Handler handler) {
        MifareReader mifareReader = new MifareReader(handler);
        this.manager = mifareReader;
        initManager();
    }

    private MifareReader manager;
    private NfcAdapter adapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] filters;
    private String[][] techLists;

    private void initManager() {
        MifareReader.resetState();
    }

    public void Lib_disableForeground(Activity activity) {
        NfcAdapter nfcAdapter = this.adapter;
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(activity);
        }
    }

    public void Lib_enableForeground(Activity activity) {
        NfcAdapter nfcAdapter = this.adapter;
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(activity, this.pendingIntent, this.filters, this.techLists);
        }
    }

    public String Lib_getVersion() {
        return MifareReader.getVersion();
    }

    public void Lib_resolveIntent(Intent intent) {
        if (ReaderState.busy) {
            if (!ReaderState.tagPresent) {
                ReaderState.tag = (Tag) intent.getParcelableExtra("android.nfc.extra.TAG");
                this.manager.onTagDiscovered();
            }
        }
    }

    public void Lib_setFilter(Context context) {
        this.pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, context.getClass()).addFlags(536870912), PendingIntent.FLAG_MUTABLE);
        IntentFilter intentFilter = new IntentFilter("android.nfc.action.TECH_DISCOVERED");
        try {
            intentFilter.addDataType("*/*");
            this.filters = new IntentFilter[]{intentFilter};
            this.techLists = new String[][]{new String[]{IsoDep.class.getName()}, new String[]{Ndef.class.getName()}, new String[]{MifareUltralight.class.getName()}, new String[]{NdefFormatable.class.getName()}, new String[]{NfcA.class.getName()}, new String[]{NfcB.class.getName()}, new String[]{NfcF.class.getName()}, new String[]{NfcV.class.getName()}, new String[]{MifareClassic.class.getName()}};
            this.adapter = NfcAdapter.getDefaultAdapter(context);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
    }

    public void Lib_startRead(String host, int port) {
        ReaderState.busy = true;
        ReaderState.tagPresent = false;
        this.manager.sendStatus(host, port);
    }

    public void Lib_stopRead() {
        initManager();
    }
}
