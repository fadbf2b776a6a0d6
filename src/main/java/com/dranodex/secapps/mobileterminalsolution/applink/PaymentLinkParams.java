/*
 * Keeps the query parameters of an incoming app-link URI in one static map, checks them, and adds
 * the outcome of a transaction to the same map for the caller. parseIntent and parseParams fill
 * the map from the Intent's data URI. checkMandatory and the typed getters read it. Once enable()
 * has been called, the notify methods merge values read from CommNative into the map.
 * buildSummaryIntent or buildReturnUrl then emit every entry, either as Intent extras or as a
 * query string. All state is static and shared by every caller, so the expected order is parse,
 * enable, notify, build, with reset() between links.
 */
package com.dranodex.secapps.mobileterminalsolution.applink;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dranodex.secapps.dongle.BluetoothConnection;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.terminal.CommNative;
import com.dranodex.secapps.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

@SuppressLint("DefaultLocale")
public class PaymentLinkParams {
    /**
     * Keys are lowercased query names. The map is null until parseParams or buildSummaryIntent
     * creates it, and a parse failure sets it back to null, which every getter treats as having no
     * link.
     */
    private static HashMap<String, String> params = null;

    /**
     * Starts at -1, reset() sets it to 5 and notifyResult sets it to 0 or 1. It is sent back to
     * the caller under the key "resultval".
     */
    private static int resultVal = -1; // default : -1
    private static String linkUri = null; // 링크로 부터 받은 원본 URI
    static String linkScheme = null;
    static String linkData = null;
    static boolean paramsReady = false;
    private static boolean initialized = false;
    /**
     * Gates every notify method. Only enable() sets it and only reset() clears it.
     */
    private static boolean enabled = false;
    private static boolean linkFlag = false;

    /**
     * Sets resultVal to 5 rather than the -1 default and drops the map and URI. Because enabled
     * becomes false, notify calls do nothing until enable() is called again.
     */
    public static void reset() {
        resultVal = 5;
        enabled = false;
        params = null;
        linkUri = null;
    }

    public static void setResultVal(int i) {
        resultVal = i;
    }

    /**
     * Derives the result from transaction parameter 23033: "00" gives 0 and anything else gives 1.
     * It then passes that value with the update flag set, so the same value is stored twice.
     */
    public static void notifyResult(final Context context) {
        if (isEnabled()) {
            if (CommNative.getTranParamOrEmpty(23033).equals("00")) {
                resultVal = 0;
            } else {
                resultVal = 1;
            }
            notifyResultWithCode(context, true, resultVal);
        }
    }

    /**
     * Passes false for the update flag, so resultVal keeps its current value and only the map is
     * refreshed.
     */
    public static void notifyResultNoUpdate(final Context context, boolean bUpdateData) {
        notifyResultWithCode(context, false, -1);
    }

    /**
     * Writes transaction values into params under fixed keys, overwriting any link parameter with
     * the same name. Does nothing unless enable() has been called.
     */
    public static void notifyResultWithCode(Context context, boolean bUpdateFlag, int iResultCode) {
        if (isEnabled()) {
            if (true == bUpdateFlag) {
                resultVal = iResultCode;
            }
            // The approval fields are written only when parameter 23033 equals "00"; the amount
            // fields below are written in every case.
            if (CommNative.getTranParamOrEmpty(23033).equals("00")) {
                // Prepends the literal "20" to the raw value of parameter 23011.
                params.put("approvaldate", "20" + CommNative.getTranParamOrEmpty(23011));

                params.put("approvalno", CommNative.getTranParamOrEmpty(23034));
                params.put("printmessage", CommNative.getTranParamOrEmpty(23043));

                // Only deal codes 16, 17, 96 and 100 add the installment, issuer, acquirer,
                // merchant and card fields.
                switch (CommNative.getDealCode()) {
                    case 16:
                    case 17:
                    case 96:
                    case 100:
                        params.put("installment", CommNative.getTranParamOrEmpty(23002));

                        // Splits the value into a 4-character code and the rest as the name. For
                        // example, "1234Name" gives issuercode "1234" and issuername "Name";
                        // parameter 23039 is split the same way below.
                        params.put("issuercode", CommNative.getTranParamOrEmpty(23038).substring(0, 4));
                        params.put("issuername", CommNative.getTranParamOrEmpty(23038).substring(4));
                        params.put("acquiercode", CommNative.getTranParamOrEmpty(23039).substring(0, 4));
                        params.put("acquiername", CommNative.getTranParamOrEmpty(23039).substring(4));

                        params.put("merchantno", CommNative.getTranParamOrEmpty(23035));
                        params.put("tranuniqe", CommNative.getTranParamOrEmpty(23026));
                        params.put("cardno", CommNative.getTranParamOrEmpty(23054));
                        break;

                    default:
                        break;
                }
            }

            params.put("totalamount", CommNative.getTranParamOrEmpty(23003));
            params.put("servicetip", CommNative.getTranParamOrEmpty(23006));
            params.put("surtax", CommNative.getTranParamOrEmpty(23005));
            params.put("outmessage", CommNative.getTranParamOrEmpty(23041));
            params.put("serverres", CommNative.getTranParamOrEmpty(23033));

            // For deal codes 1 and 2, the card number comes from parameter 23049. If that is
            // empty, it falls back to parameter 23013 passed through Logger.formatCardNumber. If
            // both are empty, the method returns without touching "cardno", so any earlier value
            // stays.
            if (1 == CommNative.getDealCode() || 2 == CommNative.getDealCode()) {
                String sCardNo = CommNative.getTranParamOrEmpty(23049);
                if (null == sCardNo || 0 >= sCardNo.length()) {
                    sCardNo = CommNative.getTranParamOrEmpty(23013);
                    if (null == sCardNo || 0 >= sCardNo.length()) {
                        return;
                    }
                    sCardNo = Logger.formatCardNumber(sCardNo);
                }
                params.put("cardno", sCardNo);
            }
        }
    }

    /**
     * Stores the data URI string in linkUri and parses it. A missing Intent or missing data, or
     * any exception, clears params and returns false.
     */
    public static boolean parseIntent(Activity act) {
        try {
            if (act.getIntent() != null && act.getIntent().getData() != null && act.getIntent().getData().toString() != null) {
                linkUri = act.getIntent().getData().toString();
                if (linkUri == null) {
                    params = null;
                    return false;
                } else {
                    return parseParams(linkUri);
                }
            } else {
                params = null;
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            params = null;
            return false;
        }
    }

    public static boolean parseParams(String strUri) {
        try {
            String strMeta = "";
            if (strUri != null) {
                if (strUri.length() > 0) {
                    String[] spParam;
                    if (params == null) {
                        params = new HashMap<String, String>();
                    } else {
                        params.clear();
                    }

                    // split schemes
                    String[] spSchemes = strUri.split("\\?");

                    // Reads only the text between the first and second '?'. A URI with no '?'
                    // makes index 1 throw; the catch below then nulls params and returns false.
                    spParam = spSchemes[1].split("&"); // parameters
                    for (String strTemp : spParam) {
                        // The limit of 2 keeps later '=' signs inside the value, so "data=a=b"
                        // stores "a=b".
                        String[] data = strTemp.split("=", 2);
                        if (1 == data.length) // null 값 허용
                        {
                            Logger.log("**** Name [" + data[0] + ": 데이터 없음]");
                            String strName = data[0].toLowerCase();
                            params.put(strName, ""); // 빈 값으로 저장
                        } else {
                            Logger.log("**** Name [" + data[0] + ":" + data[1] + "]");
                            // Names are lowercased so the getters' lowercase keys also match
                            // "MODE" or "Mode". When a name repeats, the last occurrence wins.
                            String strName = data[0].toLowerCase();
                            params.put(strName, Uri.decode(data[1]));
                        }
                    }
                    return true;
                } else {
                    strMeta = "[ERROR] Param String 문자열의 길이가 0 입니다!";
                }
            } else {
                strMeta = "[ERROR] Param String이 NULL 입니다!";
            }
            Logger.log(strMeta);
        } catch (Exception ex) {
            ex.printStackTrace();
            params = null;
        }
        return false;
    }

    /**
     * Returns the no-CVM amount from TerminalSettings, not an elapsed time.
     */
    public static long getElapsed(Activity act) {
        return TerminalSettings.getNoCVMAmount(act);
    }

    /**
     * Returns "" only when there is no map. A name that is absent returns null.
     */
    public static String getParam(String strName) {
        if (params == null) {
            return "";
        }
        String value = params.get(strName);
        return value;
    }

    public static void enable() {
        enabled = true;
    }


    /**
     * Returns "" when there is no map or the name is null or empty. An absent name still returns
     * null from the map lookup.
     */
    public static String getParamOrEmpty(String strName) {
        final String strEmpty = "";
        if (params != null) {
            if (strName != null) {
                if (strName.length() > 0) {
                    String strValue = params.get(strName);
                    return strValue;
                }
            }
        }
        return strEmpty;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the bracketed tag of the first rule that fails, or "" when all pass. It also returns
     * "" when no link was parsed. Checks run in a fixed order: mode, trantype, businessno, catid,
     * dongletype, amounts, then the authorization fields for cancels.
     */
    public static String checkMandatory() {
        // Debug mode drops the catid length check for every command except "0001".
        boolean bTest = Logger.isDebugMode();
        if (params != null) {
            String sMode = getMode();
            String sTranType = getTranType();
            if (sMode.length() <= 0) {
                Logger.log("[ERROR] CheckMandatory() Nope - MODE");
                return "[MODE]";
            }
            // Mode must be exactly one of normal, web, pg or pg_web, and the match is
            // case-sensitive.
            if (!sMode.equals("normal") && !sMode.equals("web") && !sMode.equals("pg") && !sMode.equals("pg_web"))
            {
                Logger.log("[ERROR] CheckMandatory() MODE : " + sMode);
                return "[MODE]";
            }
            if (false == getDongleCmd().equals("0001")) // 0001 명령 처리시에는 TranType 이 필요없으므로 검증 제외
            {
                if (null == sTranType || 0 >= sTranType.length()) {
                    Logger.log("[ERROR] CheckMandatory() Nope - TRANTYPE");
                    return "[TRANTYPE]";
                }
            }
            if (10 != getBusinessNo().length()) {
                Logger.log("[ERROR] CheckMandatory() Nope - BUSINESSNO");
                return "[BUSINESSNO]";
            }
            // && binds tighter than ||. So catid must be 10 characters when donglecmd is "0001",
            // or when not in debug mode and trantype is not "store_verify".
            if (true == getDongleCmd().equals("0001") || false == bTest && false == sTranType.equals("store_verify"))
            {
                if (10 != getCatId().length()) {
                    Logger.log("[ERROR] CheckMandatory() Nope - CAT ID");
                    return "[CAT ID]";
                }
            }
            // Dongletype is required for command "0001" and for any trantype outside the cash,
            // lastquery, store_verify and qr group. For example, "card" with no dongletype fails,
            // while "cash" passes without one.
            if (0 == getDongleType().length() &&
                (
                    true == getDongleCmd().equals("0001") ||
                        (
                            sTranType.equals("cash") || sTranType.equals("cash_cancel") ||
                                sTranType.equals("lastquery") ||
                                sTranType.equals("store_verify") ||
                                sTranType.equals("qr") || sTranType.equals("qr_cancel")
                        ) == false
                )
            ) {
                Logger.log("[ERROR] CheckMandatory() Nope - DONGLE TYPE");
                return "[DONGLE TYPE]";
            }

            // The getters blank values that Logger.isNumeric rejects, so a non-numeric amount is
            // reported here as missing.
            if (!getDongleCmd().equals("0001") && !sTranType.equals("reprint") && !sTranType.equals("store_verify")) {
                if (getAmount().length() <= 0) {
                    Logger.log("[ERROR] CheckMandatory() Nope - AMOUNT");
                    return "[AMOUNT]";
                }

                if (getTotalAmount().length() <= 0) {
                    Logger.log("[ERROR] CheckMandatory() Nope - TOTALAMOUNT");
                    return "[TOTALAMOUNT]";
                }

                if (getTranType().equals("card_cancel") || getTranType().equals("cash_cancel") || getTranType().equals("qr_cancel")) {
                    if (getAuthedNo().length() <= 0) {
                        // A cash_cancel whose cashtype parses to 3 may omit authedno; the same
                        // exemption applies to autheddate below. For example, cashtype "3" passes
                        // and "1" fails.
                        if (false == getTranType().equals("cash_cancel") || getCashType().isEmpty() || 3 != Integer.parseInt(getCashType())) {
                            Logger.log("[ERROR] CheckMandatory() Nope - AUTHEDNO");
                            return "[AUTHEDNO]";
                        }
                    }

                    if (getAuthedDate().length() <= 0) {
                        if (false == getTranType().equals("cash_cancel") || getCashType().isEmpty() || 3 != Integer.parseInt(getCashType())) {
                            Logger.log("[ERROR] CheckMandatory() Nope - AUTHEDDATE");
                            return "[AUTHEDDATE]";
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Like every raw getter below, returns "" when there is no map or the key is absent, and logs
     * the value it read.
     */
    public static String getMode() {
        try {
            if (params == null) {
                return "";
            }
            String strValue = params.get("mode");
            Logger.log("** GetExMode() strValue = " + strValue);
            if (strValue == null) {
                strValue = "";
            }
            return strValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getTranNo() {
        try {
            if (params == null) {
                return "";
            }
            String strValue = params.get("tranno");
            Logger.log("** GetExTranNo() strValue = " + strValue);
            if (strValue == null) {
                strValue = "";
            }
            return strValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getDongleType() {
        try {
            if (params == null) {
                return "";
            }
            String strValue = params.get("dongletype");
            Logger.log("** GetExDongleType() strValue = " + strValue);
            if (strValue == null) {
                strValue = "";
            }
            return strValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getDongleCmd() {
        try {
            if (params == null) {
                return "";
            }
            String strValue = params.get("donglecmd");
            Logger.log("** GetExDongleCMD() strValue = " + strValue);
            if (strValue == null) {
                strValue = "";
            }
            return strValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Unlike the raw getters, this one logs the whole map when the key is absent and blanks any
     * value that Logger.isNumeric rejects. The amount, surtax, servicetip, installment, autheddate
     * and cashid getters blank values the same way.
     */
    public static String getTotalAmount() {
        try {
            if (params == null) {
                Logger.log("GetExTotalAmount : mhmParams IS NULL !!");
                return "";
            }
            String strValue = params.get("totalamount");
            Logger.log("** GetExTotalAmount() strValue = " + strValue);
            if (strValue == null) {
                Logger.log("GetExTotalAmount : " + params.toString());
                return "";
            }
            if (false == Logger.isNumeric(strValue)) {
                strValue = "";
            }
            return strValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getAmount() {
        try {
            if (params == null) {
                return "";
            }
            String strValue = params.get("amount");
            Logger.log("** GetExAmount() strValue = " + strValue);
            if (strValue == null || false == Logger.isNumeric(strValue)) {
                strValue = "";
            }
            return strValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getSurtax() {
        try {
            if (params == null) {
                return "";
            }
            String strValue = params.get("surtax");
            Logger.log("** GetExSurtax() strValue = " + strValue);
            if (strValue == null || false == Logger.isNumeric(strValue)) {
                strValue = "";
            }
            return strValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getServiceTip() {
        try {
            if (params == null) {
                return "";
            }
            String strValue = params.get("servicetip");
            Logger.log("** GetExServiceTip() strValue = " + strValue);
            if (strValue == null || false == Logger.isNumeric(strValue)) {
                strValue = "";
            }
            return strValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getInstallment() {
        try {
            if (params == null) {
                return "";
            }
            String strValue = params.get("installment");
            Logger.log("** GetExInstallment() strValue = " + strValue);
            if (strValue == null || false == Logger.isNumeric(strValue)) {
                strValue = "";
            }
            return strValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getCashType() {
        try {
            if (params == null) {
                return "";
            }
            String strValue = params.get("cashtype");
            Logger.log("** GetExCashType() strValue = " + strValue);
            if (strValue == null) {
                strValue = "";
            }
            return strValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getTranType() {
        try {
            if (params == null) {
                return "";
            }
            String strValue = params.get("trantype");
            Logger.log("** GetExTranType() strValue = " + strValue);
            if (strValue == null) {
                strValue = "";
            }
            return strValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getReturnUrl() {
        try {
            if (params == null) {
                return "";
            }
            String strValue = params.get("returnurl");
            Logger.log("** GetExReturnURL() strValue = " + strValue);
            if (strValue == null) {
                strValue = "";
            }
            return strValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getAuthedNo() {
        try {
            if (params == null) {
                return "";
            }
            String strValue = params.get("authedno");
            Logger.log("** GetExAuthedNo() strValue = " + strValue);
            if (strValue == null) {
                strValue = "";
            }
            return strValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getAuthedDate() {
        try {
            if (params == null) {
                return "";
            }
            String strValue = params.get("autheddate");
            Logger.log("** GetExAuthedDate() strValue = " + strValue);
            if (strValue == null || false == Logger.isNumeric(strValue)) {
                strValue = "";
            }
            return strValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getBusinessNo() {
        try {
            if (params == null) {
                return "";
            }
            String strValue = params.get("businessno");
            Logger.log("** GetExBusinessNo() strValue = " + strValue);
            if (strValue == null) {
                strValue = "";
            }
            return strValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getCatId() {
        try {
            if (params == null) {
                return "";
            }
            String strValue = params.get("catid");
            Logger.log("** GetExCATID() strValue = " + strValue);
            if (strValue == null) {
                strValue = "";
            }
            return strValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getCashId() {
        try {
            if (params == null) {
                return "";
            }
            String strValue = params.get("cashid");
            Logger.log("** GetExCashID() strValue = " + strValue);
            if (strValue == null || false == Logger.isNumeric(strValue)) {
                strValue = "";
            }
            return strValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Defaults to true, including when no link was parsed or when the value is "1" or any other
     * non-"0" text.
     */
    public static boolean isNoCvmUsing() {
        try {
            if (params == null) {
                return true;
            }
            String strValue = params.get("nocvm");
            Logger.log("** GetNoCVMUsing() strValue = " + strValue);
            if (strValue != null && true != strValue.isEmpty() && true == strValue.equals("0")) // "0" 인 경우에만 사용 안함
            {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * With no map this returns false. If "nfc" is absent or empty, the result follows dongletype:
     * true only for "0". Otherwise any value except "0" means true.
     */
    public static boolean isNfcUsing() {
        try {
            if (params == null) {
                return false;
            }
            String strValue = params.get("nfc");
            Logger.log("** GetUseNFC() strValue = " + strValue);
            if (strValue == null || true == strValue.isEmpty()) {
                return getDongleType().equals("0") == true;
            } else {
                if (true == strValue.equals("0")) {
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0, 1 or 2. With no paper_receipt, dongletype "2" gives 2 and anything else gives 0.
     * An empty dongletype gives 0. For example, paper_receipt "3" with dongletype "2" gives 2.
     */
    public static int getPaperReceiptMode() {
        int iVal = 0; // 실제 페이퍼 출력 사용 안함
        try {
            if (params == null) {
                return iVal;
            }
            String strPR = params.get("paper_receipt");
            String strDongleType = getDongleType();
            String strExtPrintName = params.get("ext_print_name");

            if (strPR == null || true == strPR.isEmpty()) {
                if (false == strDongleType.isEmpty() && true == strDongleType.equals("2")) {
                    iVal = 2; // 전문영수증 출력 사용
                }
            } else {
                if (true == strPR.equals("0")) { //  페이퍼 출력설정값이 있고, "0" 인 경우는 실제 페이퍼 출력 사용 안함
                    return iVal;
                }
                if (false == strDongleType.isEmpty()) {
                    if (true == strDongleType.equals("2")) {
                        if (true == strPR.equals("1")) { // "1" 인 경우는 전표 출력, "2" 인 경우는 전문 영수증 출력
                            iVal = 1;
                        } else {
                            iVal = 2;
                        }
                    } else {
                        // Any other dongletype needs ext_print_name longer than one character and
                        // paired through BluetoothConnection, or the result stays 0.
                        if (strExtPrintName != null && false == strExtPrintName.isEmpty() && strExtPrintName.length() > 1 &&
                            true == BluetoothConnection.isDevicePaired(strExtPrintName)) {
                            if (true == strPR.equals("1")) { // "1" 인 경우는 전표 출력, "2" 인 경우는 전문 영수증 출력
                                iVal = 1;
                            } else {
                                iVal = 2;
                            }
                        }
                    }
                }
            }
            return iVal;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iVal;
    }

    public static int getResultVal() {
        return resultVal;
    }

    /**
     * Creates an empty map if none exists, so the Intent always carries "resultval" and "receipt".
     * Adding those two keys changes the shared map. Entries with null keys or values are skipped.
     */
    public static Intent buildSummaryIntent() {
        Logger.log("AppLinkController", "CALL : GetSummaryData");

        if (params == null) {
            params = new HashMap<String, String>();
        }

        params.put("resultval", String.valueOf(resultVal));
        params.put("receipt", "on");

        Intent i = new Intent();
        Set<String> keys = params.keySet();
        String key = null;
        String value = null;

        for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
            key = it.next();
            if (key != null) {
                value = params.get(key);
                if (value != null) {
                    Logger.log("** FreePayLink.SummaryData : [" + key + "] = [" + params.get(key) + "]");
                    i.putExtra(key, value);
                }
            }
        }

        return i;
    }

    /**
     * Builds returnurl + "?" + key=value pairs, where values are encoded with Uri.encode and keys
     * are left as they are. The returnurl entry itself is included, and HashMap order is
     * unspecified. For example, returnurl "R" can give "R?receipt=on&resultval=0&returnurl=R".
     */
    public static String buildReturnUrl() {
        String strUrl = getReturnUrl() + "?";

        params.put("resultval", String.valueOf(resultVal));
        params.put("receipt", "on");

        Set<String> keys = params.keySet();
        String key = null;
        String value = null;

        for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
            key = it.next();
            value = key + "=" + Uri.encode(params.get(key)) + "&";
            strUrl += value;
        }
        int strLen = strUrl.length();
        // Drops the trailing "&" left by the loop. The map always holds at least the two entries
        // added above.
        strUrl = strUrl.substring(0, strLen - 1);
        return strUrl;
    }
}
