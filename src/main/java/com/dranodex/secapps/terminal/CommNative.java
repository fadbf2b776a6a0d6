package com.dranodex.secapps.terminal;

import com.dranodex.secapps.util.Logger;

/**
 * The static block loads the native library on first use of the class. If it is missing, that
 * first use fails with UnsatisfiedLinkError, and later uses fail with NoClassDefFoundError.
 */
public class CommNative
{
    static{
        System.loadLibrary("CommNative"); // "libCommNative.so"
    }

    public static native int setTranParam(int reqIndex);
    public static native int initTranParam(int reqKind);
    public static native int putTranParam(int index, String var);
    public static native int putIntTranParam(int index, int var);
    public static native String getTranParam(int index);
    public static native int getIntTranParam(int index);
    public static native int getRTranLength();
    public static native int clearTranParam();
    public static native int getTranParamCount();
    public static native int getTranParamIndexForID(int varID);

    public static native int putDataParam(int index, String var);
    public static native String getDataParam(int index);
    public static native int clearDataParam();

    public static native String MakeSendPacket();
    public static native boolean CheckValidPacket(byte[] buffer, int iRead);
    public static native int ParseReceviedPacket(byte[] buffer);

    public static native int getDealCode();
    public static native int getMakePacketLastError();
    public static native int EmvQrParser(String data);
    public static native String RandomKeyEncryptPIN(String cardNo,String terminalNo, String cardPassword, String bizNo);
    
    /** NPE 방지용 헬퍼 (native getter NULL 반환 대비) */
    public static String getTranParamOrEmpty(int index) {
        String v = getTranParam(index);
        // A null from the native getter is replaced by Logger.defaultText(), so callers of this
        // helper get that text instead of null.
        return (v != null) ? v : Logger.defaultText();
    }
    public static String getDataParamOrEmpty(int index) {
        String v = getDataParam(index);
        return (v != null) ? v : Logger.defaultText();
    }
}
