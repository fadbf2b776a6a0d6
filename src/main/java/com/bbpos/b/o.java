/*
 * Adapts the listener interface from com.bbpos.bbdevice001.x to the controller held in one field:
 * each callback either does nothing or calls a controller method, first translating the listener's
 * values by a switch here or by a static x.a or x.b helper. Switch translations mostly copy
 * constant names, but some merge or rename values, and any value without a case hits a default
 * that returns without notifying the controller. Disconnection, the serial start failure and the
 * USB errors also clear the static fields a.o and a.n and pass a.j.NONE to the controller before
 * it hears of the event itself.
 */
package com.bbpos.b;

import android.bluetooth.BluetoothDevice;

import com.bbpos.bbdevice001.ab;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Forwards the device listener callbacks to the controller, converting the listener's types to the controller's own.
 */
class o implements com.bbpos.bbdevice001.x.s {
    /**
     * Set once by the constructor and dereferenced by every non-empty callback, so an instance
     * built with a null controller throws NullPointerException on the first forwarded event.
     */
    protected a controller;

    /**
     * Protected, so only classes in this package or subclasses can create the adapter; the
     * controller is stored as given.
     */
    protected o(a controller) {
        this.controller = controller;
    }

    @Override
    public void A() {
        controller.V();
    }

    @Override
    public void B() {
        controller.y();
    }

    @Override
    public void C() {
        controller.z();
    }

    @Override
    public void a() {
        controller.n();
    }

    /**
     * Empty: the amount is dropped and the controller gets no call for this event.
     */
    @Override
    public void a(double amount) {
    }

    @Override
    public void a(int vol) {
        controller.a(vol);
    }

    @Override
    public void a(int messageIndex, boolean isSuccess) {
        controller.a(messageIndex, isSuccess);
    }

    @Override
    public void a(BluetoothDevice bluetoothDevice) {
        // The device argument is ignored; the controller receives the fixed value g.g_3 whichever
        // device triggered the callback.
        controller.a(g.g_3);
    }

    @Override
    public void a(ab data) {
        // Conversion of the listener's data object is delegated to the static helper x.a, whose
        // result goes straight to the controller.
        controller.a(x.a(data));
    }

    @Override
    public void a(com.bbpos.bbdevice001.x.a result, int messageBlock) {
        controller.a(x.a(result), messageBlock);
    }

    @Override
    public void a(com.bbpos.bbdevice001.x.ab error) {
        controller.a(x.a(error));
    }

    @Override
    public void a(com.bbpos.bbdevice001.x.ac messageType) {
        // Stays unassigned only on the default path, which returns before the controller call, so
        // the controller never receives a null display message.
        a.q ret;
        switch(messageType) {
            case APPROVED:
                ret = a.q.APPROVED;
                break;
            case CALL_YOUR_BANK:
                ret = a.q.CALL_YOUR_BANK;
                break;
            case DECLINED:
                ret = a.q.DECLINED;
                break;
            case ENTER_PIN:
                ret = a.q.ENTER_PIN;
                break;
            case INCORRECT_PIN:
                ret = a.q.INCORRECT_PIN;
                break;
            case INSERT_CARD:
                ret = a.q.INSERT_CARD;
                break;
            case LAST_PIN_TRY:
                ret = a.q.LAST_PIN_TRY;
                break;
            case NOT_ACCEPTED:
                ret = a.q.NOT_ACCEPTED;
                break;
            case PIN_OK:
                ret = a.q.PIN_OK;
                break;
            case PLEASE_WAIT:
                ret = a.q.PLEASE_WAIT;
                break;
            case PROCESSING:
                ret = a.q.PROCESSING;
                break;
            case REFER_TO_YOUR_PAYMENT_DEVICE:
                ret = a.q.REFER_TO_YOUR_PAYMENT_DEVICE;
                break;
            case REMOVE_CARD:
                ret = a.q.REMOVE_CARD;
                break;
            case TRANSACTION_TERMINATED:
                ret = a.q.TRANSACTION_TERMINATED;
                break;
            case TRY_AGAIN:
                ret = a.q.TRY_AGAIN;
                break;
            case USE_MAG_STRIPE:
                ret = a.q.USE_MAG_STRIPE;
                break;
            // One of two renamed cases: the listener's insert-or-tap prompt becomes PRESENT_CARD,
            // and TAP_CARD_AGAIN below becomes PRESENT_CARD_AGAIN; every other case keeps its
            // name.
            case INSERT_OR_TAP_CARD:
                ret = a.q.PRESENT_CARD;
                break;
            case SELECT_ACCOUNT:
                ret = a.q.SELECT_ACCOUNT;
                break;
            case APPROVED_PLEASE_SIGN:
                ret = a.q.APPROVED_PLEASE_SIGN;
                break;
            case TAP_CARD_AGAIN:
                ret = a.q.PRESENT_CARD_AGAIN;
                break;
            case AUTHORISING:
                ret = a.q.AUTHORISING;
                break;
            case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
                ret = a.q.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
                break;
            case INSERT_OR_SWIPE_CARD:
                ret = a.q.INSERT_OR_SWIPE_CARD;
                break;
            case MULTIPLE_CARDS_DETECTED:
                ret = a.q.MULTIPLE_CARDS_DETECTED;
                break;
            case TIMEOUT:
                ret = a.q.TIMEOUT;
                break;
            case APPLICATION_EXPIRED:
                ret = a.q.APPLICATION_EXPIRED;
                break;
            case FINAL_CONFIRM:
                ret = a.q.FINAL_CONFIRM;
                break;
            case SHOW_THANK_YOU:
                ret = a.q.SHOW_THANK_YOU;
                break;
            case PIN_TRY_LIMIT_EXCEEDED:
                ret = a.q.PIN_TRY_LIMIT_EXCEEDED;
                break;
            case NOT_ICC_CARD:
                ret = a.q.NOT_ICC_CARD;
                break;
            case CARD_INSERTED:
                ret = a.q.CARD_INSERTED;
                break;
            case CARD_REMOVED:
                ret = a.q.CARD_REMOVED;
                break;
            case NO_EMV_APPS:
                ret = a.q.NO_EMV_APPS;
                break;
            // Any listener message not listed above is dropped silently, so a new constant on the
            // listener side needs its own case here to reach the controller.
            default:
                return;
        }
        controller.a(ret);
    }

    @Override
    public void a(com.bbpos.bbdevice001.x.ai error, String message) {
        a.w ret;
        // Several listener errors collapse into one controller error: CMD_NOT_SUPPORT joins
        // CMD_NOT_AVAILABLE, WAITING_FOR_DEVICE joins DEVICE_BUSY, and ILLEGAL_STATE joins
        // FAIL_TO_START_BT, so the controller cannot tell these apart.
        switch(error) {
            case CMD_NOT_AVAILABLE:
            case CMD_NOT_SUPPORT:
                ret = a.w.CMD_NOT_AVAILABLE;
                break;
            case COMM_ERROR:
                ret = a.w.COMM_ERROR;
                break;
            case COMM_LINK_UNINITIALIZED:
                ret = a.w.COMM_LINK_UNINITIALIZED;
                break;
            case CRC_ERROR:
                ret = a.w.CRC_ERROR;
                break;
            case DEVICE_BUSY:
            case WAITING_FOR_DEVICE:
                ret = a.w.DEVICE_BUSY;
                break;
            case FAIL_TO_START_BTV2:
            case ILLEGAL_STATE:
                ret = a.w.FAIL_TO_START_BT;
                break;
            case INPUT_INVALID:
                ret = a.w.INPUT_INVALID;
                break;
            case CASHBACK_NOT_SUPPORTED:
                ret = a.w.CASHBACK_NOT_SUPPORTED;
                break;
            // Renamed case: the listener's current-mode error becomes the controller's longer
            // current-connection-mode constant.
            case INVALID_FUNCTION_IN_CURRENT_MODE:
                ret = a.w.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE;
                break;
            case TIMEOUT:
                ret = a.w.TIMEOUT;
                break;
            case UNKNOWN:
                ret = a.w.UNKNOWN;
                break;
            case VOLUME_WARNING_NOT_ACCEPTED:
                ret = a.w.VOLUME_WARNING_NOT_ACCEPTED;
                break;
            // Clears a.o and a.n and passes a.j.NONE before the error is reported; unlike the
            // three USB cases below, it does not call controller.b().
            case FAIL_TO_START_SERIAL:
                a.o = false;
                a.n = null;
                controller.a(a.j.NONE);
                ret = a.w.FAIL_TO_START_SERIAL;
                break;
            // The USB failures repeat the reset that f() performs on disconnection, minus the
            // final controller.x() call, and do it before the error reaches the controller, so its
            // error handler already sees the cleared state.
            case USB_DEVICE_NOT_FOUND:
                a.o = false;
                a.n = null;
                controller.a(a.j.NONE);
                controller.b();
                ret = a.w.USB_DEVICE_NOT_FOUND;
                break;
            case USB_DEVICE_PERMISSION_DENIED:
                a.o = false;
                a.n = null;
                controller.a(a.j.NONE);
                controller.b();
                ret = a.w.USB_DEVICE_PERMISSION_DENIED;
                break;
            case USB_NOT_SUPPORTED:
                a.o = false;
                a.n = null;
                controller.a(a.j.NONE);
                controller.b();
                ret = a.w.USB_NOT_SUPPORTED;
                break;
            case CHANNEL_BUFFER_FULL:
                ret = a.w.CHANNEL_BUFFER_FULL;
                break;
            case BLUETOOTH_PERMISSION_DENIED:
                ret = a.w.BLUETOOTH_PERMISSION_DENIED;
                break;
            case HARDWARE_NOT_SUPPORTED:
                ret = a.w.HARDWARE_NOT_SUPPORTED;
                break;
            case TAMPER:
                ret = a.w.TAMPER;
                break;
            case PCI_ERROR:
                ret = a.w.PCI_ERROR;
                break;
            default:
                return;
        }
        // The message string is passed through unchanged, including null.
        controller.a(ret, message);
    }

    @Override
    public void a(com.bbpos.bbdevice001.x.an messageType, Hashtable<String, Object> info) {
        controller.a(x.a(messageType), info);
    }

    @Override
    public void a(com.bbpos.bbdevice001.x.ao result, String data) {
        a.aa ret;
        // One-to-one name copy; the entered data string goes along with the result unchanged.
        switch(result) {
            case ENTERED:
                ret = a.aa.ENTERED;
                break;
            case TIMEOUT:
                ret = a.aa.TIMEOUT;
                break;
            case CANCEL:
                ret = a.aa.CANCEL;
                break;
            case WRONG_LENGTH:
                ret = a.aa.WRONG_LENGTH;
                break;
            case BYPASS:
                ret = a.aa.BYPASS;
                break;
            default:
                return;
        }
        controller.a(ret, data);
    }

    @Override
    public void a(com.bbpos.bbdevice001.x.b messageType, Hashtable<String, String> data) {
        a.ab ret;
        switch(messageType) {
            case BYPASS:
                ret = a.ab.BYPASS;
                break;
            case CANCEL:
                ret = a.ab.CANCEL;
                break;
            case ENTERED:
                ret = a.ab.ENTERED;
                break;
            case INCORRECT_PIN:
                ret = a.ab.INCORRECT_PIN;
                break;
            // A key error is not reported as a PIN result: it becomes an INPUT_INVALID error with
            // an empty message, the data table is discarded, and the return skips the PIN result
            // call.
            case KEY_ERROR:
                controller.a(a.w.INPUT_INVALID, "");
                return;
            case TIMEOUT:
                ret = a.ab.TIMEOUT;
                break;
            case WRONG_PIN_LENGTH:
                ret = a.ab.WRONG_PIN_LENGTH;
                break;
            default:
                return;
        }
        controller.a(ret, data);
    }

    @Override
    public void a(com.bbpos.bbdevice001.x.c messageType) {
        a.ac ret;
        switch(messageType) {
            // Only the keypad and phone sources are mapped; anything else is dropped.
            case KEYPAD:
                ret = a.ac.KEYPAD;
                break;
            case PHONE:
                ret = a.ac.PHONE;
                break;
            default:
                return;
        }
        controller.a(ret);
    }

    @Override
    public void a(com.bbpos.bbdevice001.x.d error) {
        a.ad ret;
        switch(error) {
            // SUCCESS is carried as one more value of the same type, so the controller gets
            // success and printer faults through one method.
            case NO_PAPER_OR_COVER_OPENED:
                ret = a.ad.NO_PAPER_OR_COVER_OPENED;
                break;
            case OVERHEAT:
                ret = a.ad.OVERHEAT;
                break;
            case SUCCESS:
                ret = a.ad.SUCCESS;
                break;
            case WRONG_PRINTER_COMMAND:
                ret = a.ad.WRONG_PRINTER_COMMAND;
                break;
            case PRINTER_ERROR:
                ret = a.ad.PRINTER_ERROR;
                break;
            default:
                return;
        }
        controller.a(ret);
    }

    /**
     * This and the next two operation-result overloads are empty, so none of these results reaches
     * the controller.
     */
    @Override
    public void a(com.bbpos.bbdevice001.x.e operation, com.bbpos.bbdevice001.x.f keyType, String keyCheckValue) {
    }

    @Override
    public void a(com.bbpos.bbdevice001.x.e operation, String errorMessage) {
    }

    @Override
    public void a(com.bbpos.bbdevice001.x.e operation, boolean isSuccess) {
    }

    @Override
    public void a(com.bbpos.bbdevice001.x.i input, String errorMessage) {
        controller.a(x.a(input), errorMessage);
    }

    @Override
    public void a(com.bbpos.bbdevice001.x.j notification) {
        controller.a(x.a(notification));
    }

    @Override
    public void a(com.bbpos.bbdevice001.x.j notification, String message) {
        controller.a(x.a(notification), message);
    }

    @Override
    public void a(com.bbpos.bbdevice001.x.k result) {
        a.ah ret;
        // NOT_ACCEPTED maps to TERMINATED, the same target as the TERMINATED case, so the
        // controller cannot distinguish the two outcomes.
        switch(result) {
            case APPLICATION_BLOCKED:
                ret = a.ah.APPLICATION_BLOCKED;
                break;
            case APPROVED:
                ret = a.ah.APPROVED;
                break;
            case CANCELED_OR_TIMEOUT:
                ret = a.ah.CANCELED_OR_TIMEOUT;
                break;
            case CAPK_FAIL:
                ret = a.ah.CAPK_FAIL;
                break;
            case CARD_BLOCKED:
                ret = a.ah.CARD_BLOCKED;
                break;
            case CARD_NOT_SUPPORTED:
                ret = a.ah.CARD_NOT_SUPPORTED;
                break;
            case CONDITION_NOT_SATISFIED:
                ret = a.ah.CONDITION_NOT_SATISFIED;
                break;
            case DECLINED:
                ret = a.ah.DECLINED;
                break;
            case DEVICE_ERROR:
                ret = a.ah.DEVICE_ERROR;
                break;
            case ICC_CARD_REMOVED:
                ret = a.ah.ICC_CARD_REMOVED;
                break;
            case INVALID_ICC_DATA:
                ret = a.ah.INVALID_ICC_DATA;
                break;
            case MISSING_MANDATORY_DATA:
                ret = a.ah.MISSING_MANDATORY_DATA;
                break;
            case NOT_ACCEPTED:
                ret = a.ah.TERMINATED;
                break;
            case NOT_ICC:
                ret = a.ah.NOT_ICC;
                break;
            case NO_EMV_APPS:
                ret = a.ah.NO_EMV_APPS;
                break;
            case TERMINATED:
                ret = a.ah.TERMINATED;
                break;
            case CANCELED:
                ret = a.ah.CANCELED;
                break;
            case TIMEOUT:
                ret = a.ah.TIMEOUT;
                break;
            default:
                return;
        }
        // The listener supplies no data for this result, so a fresh empty table is passed and the
        // controller never receives null here.
        controller.a(ret, new Hashtable<String, String>());
    }

    @Override
    public void a(com.bbpos.bbdevice001.x.m messageType, Hashtable<String, Object> info) {
        controller.a(x.a(messageType), info);
    }

    /**
     * Empty: the transaction result is not forwarded.
     */
    @Override
    public void a(com.bbpos.bbdevice001.x.r transactionResult) {
    }

    @Override
    public void a(com.bbpos.bbdevice001.x.t messageType) {
        a.e ret;
        switch(messageType) {
            // Only two levels are mapped; any other value returns without a call.
            case CRITICALLY_LOW:
                ret = a.e.CRITICALLY_LOW;
                break;
            case LOW:
                ret = a.e.LOW;
                break;
            default:
                return;
        }
        controller.a(ret);
    }

    @Override
    public void a(com.bbpos.bbdevice001.x.u messageType) {
        a.g ret;
        // One-to-one copy of the seven card entry modes; any other value is dropped.
        switch(messageType) {
            case INSERT:
                ret = a.g.INSERT;
                break;
            case SWIPE:
                ret = a.g.SWIPE;
                break;
            case SWIPE_OR_INSERT:
                ret = a.g.SWIPE_OR_INSERT;
                break;
            case TAP:
                ret = a.g.TAP;
                break;
            case SWIPE_OR_TAP:
                ret = a.g.SWIPE_OR_TAP;
                break;
            case INSERT_OR_TAP:
                ret = a.g.INSERT_OR_TAP;
                break;
            case SWIPE_OR_INSERT_OR_TAP:
                ret = a.g.SWIPE_OR_INSERT_OR_TAP;
                break;
            default:
                return;
        }
        controller.a(ret);
    }

    @Override
    public void a(com.bbpos.bbdevice001.x.v messageType, String data) {
        a.h ret;
        // mapped by the position of the check card result in its enum
        switch(messageType.ordinal()) {
            case 9:
                ret = a.h.MANUAL_PAN_ENTRY;
                break;
            case 3:
                ret = a.h.BAD_SWIPE;
                break;
            case 1:
                ret = a.h.INSERTED_CARD;
                break;
            case 5:
                ret = a.h.MAG_HEAD_FAIL;
                break;
            case 4:
                ret = a.h.MSR;
                break;
            case 2:
                ret = a.h.NOT_ICC;
                break;
            case 0:
                ret = a.h.NO_CARD;
                break;
            default:
                return;
        }
        controller.a(ret, data);
    }

    @Override
    public void a(com.bbpos.bbdevice001.x.v messageType, Hashtable<String, String> data) {
        a.h ret;
        // Matches by constant name, unlike the string overload above; MCR is renamed to MSR, and
        // this overload also handles TAP_CARD_DETECTED and USE_ICC_CARD.
        switch(messageType) {
            case BAD_SWIPE:
                ret = a.h.BAD_SWIPE;
                break;
            case INSERTED_CARD:
                ret = a.h.INSERTED_CARD;
                break;
            case MAG_HEAD_FAIL:
                ret = a.h.MAG_HEAD_FAIL;
                break;
            case MCR:
                ret = a.h.MSR;
                break;
            case NOT_ICC:
                ret = a.h.NOT_ICC;
                break;
            case NO_CARD:
                ret = a.h.NO_CARD;
                break;
            case TAP_CARD_DETECTED:
                ret = a.h.TAP_CARD_DETECTED;
                break;
            case USE_ICC_CARD:
                ret = a.h.USE_ICC_CARD;
                break;
            // As for PIN entry, a key error is reported as INPUT_INVALID with an empty message,
            // and the data table is not forwarded.
            case KEY_ERROR:
                controller.a(a.w.INPUT_INVALID, "");
                return;
            case MANUAL_PAN_ENTRY:
                ret = a.h.MANUAL_PAN_ENTRY;
                break;
            default:
                return;
        }
        controller.a(ret, data);
    }

    @Override
    public void a(com.bbpos.bbdevice001.x.x_2 result) {
        controller.a(x.a(result));
    }

    @Override
    public void a(com.bbpos.bbdevice001.x.y dataSource) {
        controller.a(x.a(dataSource));
    }

    @Override
    public void a(String data) {
        controller.i(data);
    }

    @Override
    public void a(Hashtable<String, String> decodeData) {
        controller.d(decodeData);
    }

    /**
     * Empty: the discovered device list is dropped.
     */
    @Override
    public void a(List<BluetoothDevice> bluetoothDeviceList) {
    }

    @Override
    public void a(List<String> aidList, boolean isSuccess) {
    	// The cast requires the list to be an ArrayList, otherwise it throws ClassCastException; a
    	// null list passes through. The success flag is not forwarded.
    	controller.a((ArrayList<String>) aidList);
    }

    @Override
    public void a(boolean status) {
        controller.b(status);
    }

    @Override
    public void a(boolean isSuccess, String data) {
        controller.a(isSuccess, data);
    }

    @Override
    public void a(boolean isSuccess, Hashtable<String, String> info) {
        // A null info table yields an empty result table, with no "apdu" key at all.
        if (info == null) {
            controller.d(isSuccess, new Hashtable<String, Object>());
        } else {
            // A missing "apdu" entry becomes the empty string, so the result still carries the
            // key.
            String apdu = info.get("apdu");
            if (apdu == null) {
                apdu = "";
            }
            int apduLength = apdu.length();
            boolean hasApduLength = true;
            // Integer.parseInt throws NumberFormatException for a missing (null) or non-numeric
            // value, and the broad catch turns any failure into "no length". Example: "apduLength"
            // "12" puts Integer 12 in the result, while "abc" or an absent key leaves only "apdu".
            try {
                apduLength = Integer.parseInt(info.get("apduLength"));
            } catch (Exception e) {
                hasApduLength = false;
            }

            // Rebuilt as an Object-valued table so the length can be stored as a boxed Integer
            // rather than a string.
            Hashtable<String, Object> decodeData = new Hashtable<String, Object>();
            decodeData.put("apdu", apdu);
            if (hasApduLength) {
                decodeData.put("apduLength", apduLength);
            }

            controller.d(isSuccess, decodeData);
        }
    }

    @Override
    public void a(String[] data) {
        controller.b(data);
    }

    @Override
    public void b() {
    }

    @Override
    public void b(int vol) {
    }

    @Override
    public void b(BluetoothDevice bluetoothDevice) {
        // As with the other device callback, the device argument is ignored and the fixed value
        // g.g_3 is passed instead.
        controller.b(g.g_3);
    }

    @Override
    public void b(String data) {
        controller.l(data);
    }

    @Override
    public void b(Hashtable<String, String> data) {
        controller.a(data);
    }

    @Override
    public void b(List<ab> pulseDataList) {
        // Each pulse entry is converted in order by x.a, so the output list keeps the input order
        // and size; an empty input gives an empty list, and a null input throws at size().
        List<b> ret = new ArrayList<b>();
        for (int i = 0; i < pulseDataList.size(); i++) {
            ret.add(x.a(pulseDataList.get(i)));
        }
        controller.b(ret);
    }

    @Override
    public void b(boolean isSuccess) {
        controller.a(isSuccess);
    }

    @Override
    public void b(boolean isSuccess, String data) {
        controller.b(isSuccess, data);
    }

    @Override
    public void b(boolean isSuccess, Hashtable<String, String> info) {
        controller.b(isSuccess, info);
    }

    @Override
    public void b(String[] data) {
        // The String array overloads cross over: this one calls controller.a, while a(String[])
        // above calls controller.b.
        controller.a(data);
    }

    @Override
    public void c() {
        controller.u();
    }

    @Override
    public void c(String message) {
        controller.d(message);
    }

    @Override
    public void c(Hashtable<String, String> data) {
        controller.b(data);
    }

    @Override
    public void c(boolean isSuccess) {
        controller.i(isSuccess);
    }

    @Override
    public void c(boolean isSuccess, String data) {
        controller.c(isSuccess, data);
    }

    @Override
    public void c(boolean isSuccess, Hashtable<String, String> info) {
        controller.a(isSuccess, info);
    }

    @Override
    public void d() {
        controller.v();
    }

    @Override
    public void d(String message) {
        controller.f(message);
    }

    @Override
    public void d(Hashtable<String, String> data) {
    }

    @Override
    public void d(boolean isSuccess) {
    }

    @Override
    public void d(boolean isSuccess, String data) {
    }

    @Override
    public void d(boolean isSuccess, Hashtable<String, String> info) {
        controller.j(isSuccess, info);
    }

    @Override
    public void e() {
        controller.w();
    }

    @Override
    public void e(String message) {
        controller.g(message);
    }

    @Override
    public void e(Hashtable<String, Object> data) {
        controller.g(x.b(data));
    }

    @Override
    public void e(boolean isSuccess) {
        controller.h(isSuccess);
    }

    @Override
    public void e(boolean isSuccess, String data) {
        controller.e(isSuccess, data);
    }

    @Override
    public void e(boolean isSuccess, Hashtable<String, String> info) {
        controller.i(isSuccess, info);
    }

    @Override
    public void f() {
        // the connection is gone: reset the shared connection state before notifying
        a.o = false;
        a.n = null;
        // Runs after a.o and a.n are cleared and before controller.b(); controller.x() comes last,
        // so it sees fully reset state.
        controller.a(a.j.NONE);
        controller.b();
        controller.x();
    }

    @Override
    public void f(String message) {
        controller.e(message);
    }

    @Override
    public void f(Hashtable<Integer, String> data) {
        controller.c(data);
    }

    @Override
    public void f(boolean isSuccess) {
        controller.e(isSuccess);
    }

    @Override
    public void f(boolean isSuccess, Hashtable<String, String> info) {
        // A null info table gives null atr and ksn and a length of 0, so the controller is still
        // called.
        String atr = info == null ? null : info.get("atr");
        int atrLength = 0;
        if (info != null) {
            try {
                // Integer.parseInt(null) also throws NumberFormatException, so a missing
                // "atrLength" ends as 0, the same as a non-numeric value such as "abc". Only that
                // exception is caught here.
                atrLength = Integer.parseInt(info.get("atrLength"));
            } catch (NumberFormatException e) {
                atrLength = 0;
            }
        }
        String ksn = info == null ? null : info.get("ksn");
        // The controller takes ksn before atr and its length, which is a different order from the
        // lookups above.
        controller.a(isSuccess, ksn, atr, atrLength);
    }

    @Override
    public void g() {
        controller.I();
    }

    @Override
    public void g(String message) {
        controller.h(message);
    }

    @Override
    public void g(Hashtable<String, String> data) {
    }

    @Override
    public void g(boolean isSuccess) {
        controller.c(isSuccess);
    }

    @Override
    public void g(boolean isSuccess, Hashtable<String, String> info) {
        controller.c(isSuccess, info);
    }

    /**
     * Empty: this event has no controller counterpart and is ignored, as with h(String), i() and
     * i(String) below.
     */
    @Override
    public void h() {
    }

    @Override
    public void h(String message) {
    }

    @Override
    public void h(Hashtable<String, Object> data) {
        // The Object-valued table is converted by x.b before it reaches the controller, as in
        // e(Hashtable) above.
        controller.f(x.b(data));
    }

    @Override
    public void h(boolean isSuccess) {
        controller.m(isSuccess);
    }

    @Override
    public void h(boolean isSuccess, Hashtable<String, Object> info) {
        controller.g(isSuccess, info);
    }

    @Override
    public void i() {
    }

    @Override
    public void i(String message) {
    }

    @Override
    public void i(Hashtable<String, com.bbpos.bbdevice001.x.j> data) {
        // A table keyed by strings with listener notification values is converted by x.a, the same
        // helper the two boolean overloads below use with their success flag.
        controller.e(x.a(data));
    }

    @Override
    public void i(boolean isSuccess) {
        controller.l(isSuccess);
    }

    @Override
    public void i(boolean isSuccess, Hashtable<String, Object> info) {
        controller.h(isSuccess, info);
    }

    @Override
    public void j() {
    }

    @Override
    public void j(boolean isSuccess) {
        controller.j(isSuccess);
    }

    @Override
    public void j(boolean isSuccess, Hashtable<String, com.bbpos.bbdevice001.x.j> data) {
        controller.e(isSuccess, x.a(data));
    }

    @Override
    public void k() {
        controller.G();
    }

    @Override
    public void k(boolean isSuccess) {
        controller.k(isSuccess);
    }

    @Override
    public void k(boolean isSuccess, Hashtable<String, com.bbpos.bbdevice001.x.j> data) {
        controller.f(isSuccess, x.a(data));
    }

    @Override
    public void l() {
        controller.H();
    }

    /**
     * Empty, like m(boolean) below: the success flag is dropped.
     */
    @Override
    public void l(boolean isSuccess) {
    }

    @Override
    public void l(boolean isSuccess, Hashtable<String, String> info) {
        controller.k(isSuccess, info);
    }

    @Override
    public void m() {
        controller.D();
    }

    @Override
    public void m(boolean isSuccess) {
    }

    @Override
    public void n() {
        controller.F();
    }

    @Override
    public void n(boolean isSuccess) {
        controller.g(isSuccess);
    }

    @Override
    public void o() {
        controller.A();
    }

    @Override
    public void o(boolean isSuccess) {
        controller.f(isSuccess);
    }

    @Override
    public void p() {
        controller.B();
    }

    /**
     * Empty: this no-argument event is not forwarded.
     */
    @Override
    public void q() {
    }

    /**
     * The remaining no-argument callbacks each call a single controller method with no
     * translation.
     */
    @Override
    public void r() {
        controller.L();
    }

    @Override
    public void s() {
        controller.M();
    }

    @Override
    public void t() {
        controller.Q();
    }

    @Override
    public void u() {
        controller.C();
    }

    @Override
    public void v() {
        controller.N();
    }

    @Override
    public void w() {
        controller.R();
    }

    @Override
    public void x() {
        controller.S();
    }

    @Override
    public void y() {
        controller.U();
    }

    @Override
    public void z() {
        controller.T();
    }
}
