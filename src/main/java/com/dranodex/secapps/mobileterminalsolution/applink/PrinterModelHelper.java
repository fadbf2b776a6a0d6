/*
 * Derives a numeric printer type and turns it into the strings other code needs: two native
 * parameters, a combined model code, display and short names, and the preferences key for pairing
 * info. getPrinterType takes the type from the payment link dongle setting when linking is
 * enabled, and otherwise from the terminal's MSR setting. Every other method calls it afresh, so a
 * settings change shows up on the next call.
 */
package com.dranodex.secapps.mobileterminalsolution.applink;

import android.app.Activity;
import android.content.SharedPreferences;

import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.terminal.CommNative;

public class PrinterModelHelper {
    /**
     * Name of the SharedPreferences file that getPairingInfo reads.
     */
    private static String pairingPrefsName = "M150ParingInfo";

    public static int getPrinterType(Activity context) {
        // With linking enabled the terminal settings are ignored, even when the dongle value
        // matches none of the cases below.
        if (true == PaymentLinkParams.isEnabled()) {    // 연동 설정이 있으면 동글 종류로 결정
            int dongleType = 0;
            // The mapping is not in order: "1" gives 13, "2" gives 15 and "3" gives 14, then "4"
            // to "6" give 16 to 18; any other string leaves 0.
            if (true == PaymentLinkParams.getDongleType().equals("1")) {
                dongleType = 13;
            }
            else if (true == PaymentLinkParams.getDongleType().equals("2")) {
                dongleType = 15;
            }
            else if (true == PaymentLinkParams.getDongleType().equals("3")) {
                dongleType = 14;
            }
            else if (true == PaymentLinkParams.getDongleType().equals("4")) {
                dongleType = 16;
            }
            else if (true == PaymentLinkParams.getDongleType().equals("5")) {
                dongleType = 17;
            }
            else if (true == PaymentLinkParams.getDongleType().equals("6")) {
                dongleType = 18;
            }
            return dongleType;

        } else {    // 그 외에는 단말 설정으로 결정
            if (true == TerminalSettings.isUsingMSR(context)) {
                return TerminalSettings.getUsingMSRType(context);
            } else {
                // 0 is also the type reached when no dongle value matches, and every switch below
                // handles it through its default case.
                return 0;
            }
        }
    }

    /**
     * 프린터 설정. printerType을 companyCode, modelCode로 변환해서 설정
     */
    public static int applyPrinterParams(Activity context) {
        int printerType = PrinterModelHelper.getPrinterType(context);

        String companyCode;
        String modelCode;

        // The default branch covers 0, 13 and any MSR type outside 14 to 18, so they all get the
        // same codes. The same table is repeated in getPrinterModelCode, and the two must change
        // together.
        switch (printerType) {
            case 14:
                companyCode = "####SMT-M220";	modelCode = "1101";	break;
            case 15:
                companyCode = "####SMT-M230";	modelCode = "1001";	break;
            case 16:
                companyCode = "####SMT-M240";	modelCode = "1001";	break;
            case 17:
                companyCode = "####SMT-M241";	modelCode = "0101";	break;
            case 18:
                companyCode = "####SMT-M250";	modelCode = "1001";	break;
            default:
                companyCode = "####SMT-M220";	modelCode = "1001";	break;
        }
        // Both native parameters are written on every call; the type is returned so callers need
        // not compute it again.
        CommNative.putDataParam(2005, companyCode);
        CommNative.putDataParam(2006, modelCode);
        return printerType;
    }

    public static String getPrinterModelCode(Activity context) {
        String companyCode;
        String modelCode;
        switch (PrinterModelHelper.getPrinterType(context)) {
            case 14:
                companyCode = "####SMT-M220";	modelCode = "1101";	break;
            case 15:
                companyCode = "####SMT-M230";	modelCode = "1001";	break;
            case 16:
                companyCode = "####SMT-M240";	modelCode = "1001";	break;
            case 17:
                companyCode = "####SMT-M241";	modelCode = "0101";	break;
            case 18:
                companyCode = "####SMT-M250";	modelCode = "1001";	break;
            default:
                companyCode = "####SMT-M220";	modelCode = "1001";	break;
        }
        // For example, dongle setting "5" gives type 17, so the result is that model's company
        // string followed by "0101".
        String printerModelCode = companyCode + modelCode;
        return printerModelCode;
    }

    public static String getPrinterDisplayName(Activity context) {
        String printerName;
        switch (PrinterModelHelper.getPrinterType(context)) {
            // Only type 14 carries the suffixed label, and 0, 13 and any unlisted type share the
            // default label.
            case 14:	printerName = "SMT-M220(B)";	break;
            case 15:	printerName = "SMT-M230";	break;
            case 16:	printerName = "SMT-M240";	break;
            case 17:	printerName = "SMT-M241";	break;
            case 18:	printerName = "SMT-M250";	break;
            default:	printerName = "SMT-M220";	break;
        }
        return printerName;
    }


    public static String getPrinterShortName(Activity context) {
        String shortName = null;
        // Types 0, 13 and 16 have no case here, so callers get null for them and must handle it.
        switch (PrinterModelHelper.getPrinterType(context)) {
            case 14:	shortName = "SMT";		break;
            case 15:	shortName = "SMT-M230";	break;
            case 17:	shortName = "FC";		break;
            case 18:	shortName = "SJ";		break;
        }
        return shortName;
    }

    // 페어링 정보 저장에 쓰는 키. 해당 없는 타입은 null
    public static String getPrinterPrefKey(Activity context) {
        String key = null;
        // Types 13 and 16 get no key, so getPairingInfo also returns null for them.
        switch (PrinterModelHelper.getPrinterType(context)) {
            case 14:	key = "####SMT-M220B";	break;
            case 15:	key = "####SMT-M230";	break;
            case 17:	key = "####SMT-M241";	break;
            case 18:	key = "####SMT-M250";	break;
        }
        return key;
    }

    public static String getPairingInfo(Activity context) {
        String key = PrinterModelHelper.getPrinterPrefKey(context);
        // null means the type has no pairing slot, while the empty string below means a slot
        // exists but nothing has been stored in it.
        if (key == null) {
            return null;
        } else {
            SharedPreferences prefs = context.getSharedPreferences(pairingPrefsName, Activity.MODE_PRIVATE);
            String value = prefs.getString(key, "");
            return value;
        }
    }

    public static boolean isLegacyModel(Activity context) {
        int type = PrinterModelHelper.getPrinterType(context);
        // Types 15 and 18, 0 and any other MSR type count as not legacy.
        if (13 == type || 14 == type || 16 == type || 17 == type) {
            return true;
        } else {
            return false;
        }
    }



}
