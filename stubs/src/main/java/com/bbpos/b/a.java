// Stand-in for the card-reader wrapper SDK's controller (com.bbpos.b.a): the receiving end of
// com.bbpos.b.o, and the result types the app's listener (com.bbpos.b.c.a) gets. A callback whose
// type has one counterpart in the listener goes on to it; the others only arrive here. The wrapper
// names a static field and a nested type both "n"; the type is n_2 here.
package com.bbpos.b;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class a {
    /** Whether a reader is connected. */
    static boolean o = false;
    /** The connected reader, or null. */
    static Object n = null;

    protected com.bbpos.b.c.a listener;
    protected j connectionMode = j.NONE;

    public enum q {
        APPROVED, CALL_YOUR_BANK, DECLINED, ENTER_PIN, INCORRECT_PIN, INSERT_CARD, LAST_PIN_TRY, NOT_ACCEPTED,
        PIN_OK, PLEASE_WAIT, PROCESSING, REFER_TO_YOUR_PAYMENT_DEVICE, REMOVE_CARD, TRANSACTION_TERMINATED,
        TRY_AGAIN, USE_MAG_STRIPE, PRESENT_CARD, SELECT_ACCOUNT, APPROVED_PLEASE_SIGN, PRESENT_CARD_AGAIN,
        AUTHORISING, INSERT_SWIPE_OR_TRY_ANOTHER_CARD, INSERT_OR_SWIPE_CARD, MULTIPLE_CARDS_DETECTED, TIMEOUT,
        APPLICATION_EXPIRED, FINAL_CONFIRM, SHOW_THANK_YOU, PIN_TRY_LIMIT_EXCEEDED, NOT_ICC_CARD, CARD_INSERTED,
        CARD_REMOVED, NO_EMV_APPS
    }
    public enum w {
        CMD_NOT_AVAILABLE, COMM_ERROR, COMM_LINK_UNINITIALIZED, CRC_ERROR, DEVICE_BUSY, FAIL_TO_START_BT,
        INPUT_INVALID, CASHBACK_NOT_SUPPORTED, INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, TIMEOUT, UNKNOWN,
        VOLUME_WARNING_NOT_ACCEPTED, FAIL_TO_START_SERIAL, USB_DEVICE_NOT_FOUND, USB_DEVICE_PERMISSION_DENIED,
        USB_NOT_SUPPORTED, CHANNEL_BUFFER_FULL, BLUETOOTH_PERMISSION_DENIED, HARDWARE_NOT_SUPPORTED, TAMPER,
        PCI_ERROR, FAIL_TO_START_AUDIO, INPUT_INVALID_FORMAT, INPUT_OUT_OF_RANGE
    }
    public enum aa { ENTERED, TIMEOUT, CANCEL, WRONG_LENGTH, BYPASS }
    public enum ab { BYPASS, CANCEL, ENTERED, INCORRECT_PIN, TIMEOUT, WRONG_PIN_LENGTH }
    public enum ac { KEYPAD, PHONE }
    public enum ad { NO_PAPER_OR_COVER_OPENED, OVERHEAT, SUCCESS, WRONG_PRINTER_COMMAND, PRINTER_ERROR }
    public enum ah {
        APPLICATION_BLOCKED, APPROVED, CANCELED_OR_TIMEOUT, CAPK_FAIL, CARD_BLOCKED, CARD_NOT_SUPPORTED,
        CONDITION_NOT_SATISFIED, DECLINED, DEVICE_ERROR, ICC_CARD_REMOVED, INVALID_ICC_DATA,
        MISSING_MANDATORY_DATA, NOT_ICC, NO_EMV_APPS, TERMINATED, CANCELED, TIMEOUT
    }
    public enum e { CRITICALLY_LOW, LOW }
    public enum g { INSERT, SWIPE, SWIPE_OR_INSERT, TAP, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP }
    public enum h {
        NO_CARD, INSERTED_CARD, NOT_ICC, BAD_SWIPE, MSR, MAG_HEAD_FAIL, TAP_CARD_DETECTED, USE_ICC_CARD,
        MANUAL_PAN_ENTRY
    }
    public enum j { NONE }
    public enum ag {
        SUCCESS, TAG_NOT_FOUND, LENGTH_INCORRECT, TLV_INCORRECT, TAG_NOT_ALLOWED_TO_ACCESS,
        TAG_NOT_WRITTEN_CORRECTLY, BOOTLOADER_NOT_SUPPORT, USER_DEFINED_DATA_NOT_ENALBLED
    }
    public enum c { INTERRUPTED, PHONE_NOT_SUPPORTED }
    public enum ai { PAYMENT }
    public enum n_2 { WON }
    public enum u { AES_CBC }
    public enum s { BY_DEVICE_16_BYTES_RANDOM_NUMBER }
    public enum v { PKCS7 }
    public enum a_2 { }
    public enum af { }
    public enum ak { }
    public enum l { }
    public enum m { }
    public enum p { }
    public enum y { }

    void a(j mode) {
        connectionMode = mode;
    }

    void a(q message) {
        if (listener != null) listener.a(message);
    }

    void a(w error, String message) {
        if (listener != null) listener.a(error, message);
    }

    void a(aa result, String data) {
        if (listener != null) listener.a(result, data);
    }

    void a(ab result, Hashtable<String, String> data) {
        if (listener != null) listener.a(result, data);
    }

    void a(ac source) {
        if (listener != null) listener.a(source);
    }

    void a(ad result) {
        if (listener != null) listener.a(result);
    }

    void a(ah result, Hashtable<String, String> data) {
        if (listener != null) listener.a(result);
    }

    void a(e level) {
        if (listener != null) listener.a(level);
    }

    void a(g mode) {
        if (listener != null) listener.a(mode);
    }

    void a(h result, Hashtable<String, String> data) {
        if (listener != null) listener.a(result, data);
    }

    void a(b pulse) {
        if (listener != null) listener.a(pulse);
    }

    void b(List<b> pulses) {
        if (listener != null) listener.b(pulses);
    }

    void a(c error) {
        if (listener != null) listener.a(error);
    }

    void a(a_2 result, int block) {
        if (listener != null) listener.a(result, block);
    }

    void a(af input, String message) {
        if (listener != null) listener.a(input, message);
    }

    void a(ak type, Hashtable<String, Object> info) {
        if (listener != null) listener.a(type, info);
    }

    void a(y type, Hashtable<String, Object> info) {
        if (listener != null) listener.a(type, info);
    }

    void a(ag result) {
        if (listener != null) listener.a(result);
    }

    void a(l result) {
        if (listener != null) listener.a(result);
    }

    void a(p source) {
        if (listener != null) listener.a(source);
    }

    void e(Hashtable<String, ag> data) {
        if (listener != null) listener.c(data);
    }

    void a(ArrayList<String> aidList) {
        if (listener != null) listener.a(aidList);
    }

    // The callbacks below have no single counterpart in the app's listener.
    void a(h result, String data) { }
    void a(ag result, String message) { }
    void a(com.bbpos.b.g connection) { }
    void b(com.bbpos.b.g connection) { }
    void a(int value) { }
    void a(int index, boolean isSuccess) { }
    void a(String[] data) { }
    void b(String[] data) { }
    void a(Hashtable<String, String> data) { }
    void b(Hashtable<String, String> data) { }
    void c(Hashtable<Integer, String> data) { }
    void d(Hashtable<String, String> data) { }
    void f(Hashtable<String, Object> data) { }
    void g(Hashtable<String, Object> data) { }
    void a(boolean isSuccess, String ksn, String atr, int atrLength) { }
    void a(boolean isSuccess) { }
    void b(boolean isSuccess) { }
    void c(boolean isSuccess) { }
    void e(boolean isSuccess) { }
    void f(boolean isSuccess) { }
    void g(boolean isSuccess) { }
    void h(boolean isSuccess) { }
    void i(boolean isSuccess) { }
    void j(boolean isSuccess) { }
    void k(boolean isSuccess) { }
    void l(boolean isSuccess) { }
    void m(boolean isSuccess) { }
    void a(boolean isSuccess, String data) { }
    void b(boolean isSuccess, String data) { }
    void c(boolean isSuccess, String data) { }
    void e(boolean isSuccess, String data) { }
    void a(boolean isSuccess, Hashtable<String, String> data) { }
    void b(boolean isSuccess, Hashtable<String, String> data) { }
    void c(boolean isSuccess, Hashtable<String, String> data) { }
    void i(boolean isSuccess, Hashtable<String, String> data) { }
    void j(boolean isSuccess, Hashtable<String, String> data) { }
    void k(boolean isSuccess, Hashtable<String, String> data) { }
    void d(boolean isSuccess, Hashtable<String, Object> data) { }
    void g(boolean isSuccess, Hashtable<String, Object> data) { }
    void h(boolean isSuccess, Hashtable<String, Object> data) { }
    void e(boolean isSuccess, Hashtable<String, ag> data) { }
    void f(boolean isSuccess, Hashtable<String, ag> data) { }
    void d(String message) { }
    void e(String message) { }
    void f(String message) { }
    void g(String message) { }
    void h(String message) { }
    void i(String message) { }
    void l(String message) { }
    void b() { }
    void n() { }
    void u() { }
    void v() { }
    void w() { }
    void x() { }
    void y() { }
    void z() { }
    void A() { }
    void B() { }
    void C() { }
    void D() { }
    void F() { }
    void G() { }
    void H() { }
    void I() { }
    void L() { }
    void M() { }
    void N() { }
    void Q() { }
    void R() { }
    void S() { }
    void T() { }
    void U() { }
    void V() { }
}
