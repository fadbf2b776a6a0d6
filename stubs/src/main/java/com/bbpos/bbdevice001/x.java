// Stand-in for the card-reader vendor SDK's core type (com.bbpos.bbdevice001.x): the listener
// interface s that com.bbpos.b.o implements, and the result types its callbacks carry. Only what
// com.bbpos.b.o names is here; the check-card result v keeps the positions o.java maps by ordinal.
package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothDevice;

import java.util.Hashtable;
import java.util.List;

/**
 * Declarations only: s lists callbacks with no bodies, and the nested enums hold just constant
 * names. Enums a, an, e, f, i, m, r, x_2 and y declare no constants, so callbacks taking those
 * types can only ever be passed null.
 */
public class x {
    public interface s {
        void A();
        void B();
        void C();
        void a();
        void a(double amount);
        void a(int vol);
        void a(int messageIndex, boolean isSuccess);
        void a(BluetoothDevice bluetoothDevice);
        void a(com.bbpos.bbdevice001.ab data);
        void a(a result, int messageBlock);
        void a(ab error);
        void a(ac messageType);
        void a(ai error, String message);
        void a(an messageType, Hashtable<String, Object> info);
        void a(ao result, String data);
        void a(b messageType, Hashtable<String, String> data);
        void a(c messageType);
        void a(d error);
        void a(e operation, f keyType, String keyCheckValue);
        void a(e operation, String errorMessage);
        void a(e operation, boolean isSuccess);
        void a(i input, String errorMessage);
        void a(j notification);
        void a(j notification, String message);
        void a(k result);
        void a(m messageType, Hashtable<String, Object> info);
        void a(r transactionResult);
        void a(t messageType);
        void a(u messageType);
        void a(v messageType, String data);
        void a(v messageType, Hashtable<String, String> data);
        void a(x_2 result);
        void a(y dataSource);
        void a(String data);
        void a(Hashtable<String, String> decodeData);
        void a(List<BluetoothDevice> bluetoothDeviceList);
        void a(List<String> aidList, boolean isSuccess);
        void a(boolean status);
        void a(boolean isSuccess, String data);
        void a(boolean isSuccess, Hashtable<String, String> info);
        void a(String[] data);
        void b();
        void b(int vol);
        void b(BluetoothDevice bluetoothDevice);
        void b(String data);
        void b(Hashtable<String, String> data);
        void b(List<com.bbpos.bbdevice001.ab> pulseDataList);
        void b(boolean isSuccess);
        void b(boolean isSuccess, String data);
        void b(boolean isSuccess, Hashtable<String, String> info);
        void b(String[] data);
        void c();
        void c(String message);
        void c(Hashtable<String, String> data);
        void c(boolean isSuccess);
        void c(boolean isSuccess, String data);
        void c(boolean isSuccess, Hashtable<String, String> info);
        void d();
        void d(String message);
        void d(Hashtable<String, String> data);
        void d(boolean isSuccess);
        void d(boolean isSuccess, String data);
        void d(boolean isSuccess, Hashtable<String, String> info);
        void e();
        void e(String message);
        void e(Hashtable<String, Object> data);
        void e(boolean isSuccess);
        void e(boolean isSuccess, String data);
        void e(boolean isSuccess, Hashtable<String, String> info);
        void f();
        void f(String message);
        void f(Hashtable<Integer, String> data);
        void f(boolean isSuccess);
        void f(boolean isSuccess, Hashtable<String, String> info);
        void g();
        void g(String message);
        void g(Hashtable<String, String> data);
        void g(boolean isSuccess);
        void g(boolean isSuccess, Hashtable<String, String> info);
        void h();
        void h(String message);
        void h(Hashtable<String, Object> data);
        void h(boolean isSuccess);
        void h(boolean isSuccess, Hashtable<String, Object> info);
        void i();
        void i(String message);
        void i(Hashtable<String, j> data);
        void i(boolean isSuccess);
        void i(boolean isSuccess, Hashtable<String, Object> info);
        void j();
        void j(boolean isSuccess);
        void j(boolean isSuccess, Hashtable<String, j> data);
        void k();
        void k(boolean isSuccess);
        void k(boolean isSuccess, Hashtable<String, j> data);
        void l();
        void l(boolean isSuccess);
        void l(boolean isSuccess, Hashtable<String, String> info);
        void m();
        void m(boolean isSuccess);
        void n();
        void n(boolean isSuccess);
        void o();
        void o(boolean isSuccess);
        void p();
        void q();
        void r();
        void s();
        void t();
        void u();
        void v();
        void w();
        void x();
        void y();
        void z();
    }

    public enum a { }
    public enum ab { INTERRUPTED, PHONE_NOT_SUPPORTED }
    public enum ac { APPROVED, CALL_YOUR_BANK, DECLINED, ENTER_PIN, INCORRECT_PIN, INSERT_CARD, LAST_PIN_TRY, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT, PROCESSING, REFER_TO_YOUR_PAYMENT_DEVICE, REMOVE_CARD, TRANSACTION_TERMINATED, TRY_AGAIN, USE_MAG_STRIPE, INSERT_OR_TAP_CARD, SELECT_ACCOUNT, APPROVED_PLEASE_SIGN, TAP_CARD_AGAIN, AUTHORISING, INSERT_SWIPE_OR_TRY_ANOTHER_CARD, INSERT_OR_SWIPE_CARD, MULTIPLE_CARDS_DETECTED, TIMEOUT, APPLICATION_EXPIRED, FINAL_CONFIRM, SHOW_THANK_YOU, PIN_TRY_LIMIT_EXCEEDED, NOT_ICC_CARD, CARD_INSERTED, CARD_REMOVED, NO_EMV_APPS }
    public enum ai { CMD_NOT_AVAILABLE, CMD_NOT_SUPPORT, COMM_ERROR, COMM_LINK_UNINITIALIZED, CRC_ERROR, DEVICE_BUSY, WAITING_FOR_DEVICE, FAIL_TO_START_BTV2, ILLEGAL_STATE, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, INVALID_FUNCTION_IN_CURRENT_MODE, TIMEOUT, UNKNOWN, VOLUME_WARNING_NOT_ACCEPTED, FAIL_TO_START_SERIAL, USB_DEVICE_NOT_FOUND, USB_DEVICE_PERMISSION_DENIED, USB_NOT_SUPPORTED, CHANNEL_BUFFER_FULL, BLUETOOTH_PERMISSION_DENIED, HARDWARE_NOT_SUPPORTED, TAMPER, PCI_ERROR }
    public enum an { }
    public enum ao { ENTERED, TIMEOUT, CANCEL, WRONG_LENGTH, BYPASS }
    public enum b { BYPASS, CANCEL, ENTERED, INCORRECT_PIN, KEY_ERROR, TIMEOUT, WRONG_PIN_LENGTH }
    public enum c { KEYPAD, PHONE }
    public enum d { NO_PAPER_OR_COVER_OPENED, OVERHEAT, SUCCESS, WRONG_PRINTER_COMMAND, PRINTER_ERROR }
    public enum e { }
    public enum f { }
    public enum i { }
    public enum j { SUCCESS, TAG_NOT_FOUND, LENGTH_INCORRECT, TLV_INCORRECT, TAG_NOT_ALLOWED_TO_ACCESS, TAG_NOT_WRITTEN_CORRECTLY, BOOTLOADER_NOT_SUPPORT, USER_DEFINED_DATA_NOT_ENALBLED }
    public enum k { APPLICATION_BLOCKED, APPROVED, CANCELED_OR_TIMEOUT, CAPK_FAIL, CARD_BLOCKED, CARD_NOT_SUPPORTED, CONDITION_NOT_SATISFIED, DECLINED, DEVICE_ERROR, ICC_CARD_REMOVED, INVALID_ICC_DATA, MISSING_MANDATORY_DATA, NOT_ACCEPTED, NOT_ICC, NO_EMV_APPS, TERMINATED, CANCELED, TIMEOUT }
    public enum m { }
    public enum r { }
    public enum t { CRITICALLY_LOW, LOW }
    public enum u { INSERT, SWIPE, SWIPE_OR_INSERT, TAP, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP }
    public enum v { NO_CARD, INSERTED_CARD, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, TAP_CARD_DETECTED, USE_ICC_CARD, KEY_ERROR, MANUAL_PAN_ENTRY }
    public enum x_2 { }
    public enum y { }
}
