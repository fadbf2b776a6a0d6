// Stand-in for the card-reader wrapper SDK's facade (com.bbpos.b.c) that PayfunControl drives, with
// the app listener interface c.a. No reader stands behind it: commands go nowhere, a reader is
// never ready, a transaction never starts, and so no callback ever comes from here. s() decodes
// the BER-TLV hex the reader's results carry into tag -> value.
package com.bbpos.b;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import com.bbpos.protocol.TlvNode;
import com.bbpos.protocol.TlvParser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class c extends com.bbpos.b.a {
    public interface a {
        void a();
        void b();
        void c();
        void a(com.bbpos.b.a.m errorState);
        void a(com.bbpos.b.a.aa resultType, String data);
        void a(com.bbpos.b.a.ak keyType, Hashtable<String, Object> keyValues);
        void a(com.bbpos.b.a.ab type, Hashtable<String, String> data);
        void a(com.bbpos.b.a.h cardStatus, Hashtable<String, String> cardData);
        void a(Hashtable<String, String> info);
        void c(String param);
        void a(com.bbpos.b.a.ac status);
        void a(boolean isSuccess, String responseData, String aid, int index);
        void b(List<com.bbpos.b.b> paramList);
        void i(boolean isSuccess, Hashtable<String, String> tlv);
        void a(com.bbpos.b.a.a_2 arg0, int arg1);
        void j(boolean arg0, Hashtable<String, String> arg1);
        void k(boolean isSuccess, Hashtable<String, String> clearingData);
        void e();
        void e(String ksn);
        void b(String arg0);
        void a(ArrayList<String> candidateList);
        void a(com.bbpos.b.a.ah result);
        void a(com.bbpos.b.a.ag result);
        void g();
        void f();
        void b(boolean arg0, String arg1);
        void a(com.bbpos.b.a.q displayMsg);
        void a(com.bbpos.b.a.g state);
        void a(com.bbpos.b.a.e batteryLevel);
        void a(com.bbpos.b.a.y type, Hashtable<String, Object> decodeData);
        void a(String ksn);
        void a(com.bbpos.b.b paramPulseTable);
        void b(Hashtable<String, String> displayData);
        void c(boolean isSuccess, String responseData);
        void d();
        void d(String arg0);
        void c(boolean status);
        void d(boolean isSuccess, String arg1);
        void e(boolean arg0);
        void b(boolean isSuccess);
        void f(boolean isSuccess);
        void a(boolean isSuccess);
        void a(boolean isSuccess, Hashtable<String, com.bbpos.b.a.ag> responseTlv);
        void b(boolean isSuccess, Hashtable<String, com.bbpos.b.a.ag> responseTlv);
        void l();
        void c(boolean status, Hashtable<String, Object> tlv);
        void h(boolean isSuccess, Hashtable<String, Object> responseValues);
        void h(boolean isSuccess);
        void d(boolean isSuccess, Hashtable<String, Object> responseValues);
        void g(boolean isSuccess);
        void f(boolean isSuccess, Hashtable<String, String> responseData);
        void i(boolean isSuccess);
        void g(boolean isSuccess, Hashtable<String, String> responseValues);
        void i();
        void j();
        void k();
        void n();
        void m();
        void o();
        void p();
        void q();
        void r();
        void a(com.bbpos.b.a.c error);
        void a(double paramDouble);
        void a(int value);
        void a(BluetoothDevice bluetoothDevice);
        void s();
        void a(com.bbpos.b.a.af opType, String data);
        void h();
        void a(List<BluetoothDevice> paramList);
        void a(int arg0, boolean arg1);
        void t();
        void a(com.bbpos.b.a.ad errorCode);
        void a(com.bbpos.b.a.p arg0);
        void a(com.bbpos.b.a.w error, String errorMessage);
        void u();
        void j(boolean paramBoolean);
        void k(boolean paramBoolean);
        void d(boolean arg0);
        void x();
        void a(com.bbpos.b.a.l arg0);
        void e(boolean paramboolean, Hashtable<String, String> paramHashtable);
        void c(Hashtable<String, com.bbpos.b.a.ag> arg0);
        void f(Hashtable<String, String> paramHashtable);
        void d(Hashtable<String, Object> paramHashtable);
        void y();
        void v();
        void w();
        void e(Hashtable<String, Object> paramHashtable);
        void a(boolean acknowledgement, String data);
    }

    private static com.bbpos.b.c instance = null;
    private static boolean debug = false;

    public static void q(boolean enabled) {
        debug = enabled;
    }

    public static com.bbpos.b.c a(Activity activity, a callback) {
        if (instance == null) {
            instance = new com.bbpos.b.c();
        }
        instance.listener = callback;
        return instance;
    }

    public static Hashtable<String, String> s(String tlv) {
        Hashtable<String, String> ret = new Hashtable<String, String>();
        put(ret, TlvParser.parse(tlv));
        return ret;
    }

    private static void put(Hashtable<String, String> ret, List<TlvNode> nodes) {
        for (TlvNode node : nodes) {
            ret.put(node.tag, node.value);
            put(ret, node.children);
        }
    }

    /** Releases the SDK: the next c.a() makes a new controller. */
    public void aH() {
        listener = null;
        instance = null;
    }

    /** Whether an audio reader is attached: none is. */
    public boolean aj() {
        return false;
    }

    /** Starts a transaction with the attached reader; with none, nothing starts. */
    public boolean a(String amount, String cashbackAmount, String currencyCode, ai transactionType, n_2[] currencies) {
        return false;
    }

    // Commands to the reader; with no reader they go nowhere.
    public void a(String[] names, int timeout) { }
    public void as() { }
    public void c(BluetoothDevice device) { }
    public void b(int index) { }
    public void r(String setting) { }
    public void n(String message) { }
    public void o(String tip) { }
    public void p(String data) { }
    public void q(String response) { }
    public void o(boolean enabled) { }
    public void p(boolean enabled) { }
    public void h(Hashtable<String, Object> data) { }
    public void i(Hashtable<String, Object> data) { }
    public void j(Hashtable<String, Object> data) { }
    public void k(Hashtable<String, Object> data) { }
    public void l(Hashtable<String, Object> data) { }
    public void aa() { }
    public void ac() { }
    public void ad() { }
    public void ae() { }
    public void af() { }
    public void ag() { }
    public void ah() { }
    public void ai() { }
    public void ap() { }
    public void aq() { }
    public void at() { }
    public void cancelCardAction() { }
    public void stopEmvProcess() { }
    public void finalConfirm() { }
}
