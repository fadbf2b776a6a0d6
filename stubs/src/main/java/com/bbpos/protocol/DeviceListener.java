// Stand-in for the card-reader vendor SDK's reader listener that DeviceResponseHandler reports to,
// with the shared state of a command waiting for its reply.
package com.bbpos.protocol;

import java.util.Hashtable;
import java.util.List;

/**
 * Its fields are static, so the reply state is shared by every listener instance at once. The
 * callbacks are abstract with no bodies, so any behaviour comes from subclasses.
 */
abstract class DeviceListener {
    /** Set when the reader's replies carry no sequence number. */
    static boolean omitSequenceNumber = false;
    /** The reply handed to the thread waiting on responseLock. */
    static byte[] pendingResponse = null;
    /**
     * This lock is final, so every thread that exchanges pendingResponse synchronizes on the same
     * object.
     */
    static final Object responseLock = new Object();

    /**
     * Decodes the track block of a format 0x61 card read. Its layout is the vendor's and not known
     * here, so it is refused.
     */
    static Hashtable<String, String> decodeTrackData(String hex) {
        throw new UnsupportedOperationException("format 0x61 track data");
    }

    abstract void onCommandHandled(byte command);
    abstract void onCommandError(byte command);
    abstract void onCardDetected(ResultCodes.CardSource source);
    abstract void onCardDataReceived(ResultCodes.CardSource source, Hashtable<String, String> data);
    abstract void onError(ResultCodes.ErrorCode error, String message);
    abstract void onStatusReceived(ResultCodes.StatusCode status);
    abstract void onStatusDataReceived(ResultCodes.StatusCode status, String data);
    abstract void onDeviceInfoReceived(Hashtable<String, String> info);
    abstract void onKsnReceived(Hashtable<String, String> ksn);
    abstract void onFirmwareInfoReceived(Hashtable<String, String> info);
    abstract void onAuthResult(ResultCodes.AuthResult result, Hashtable<String, String> data);
    abstract void onDisplayMessage(ResultCodes.DisplayMessage message);
    abstract void onPinBlockReceived(boolean isSuccess, Hashtable<String, String> data);
    abstract void onEncryptedDataReceived(boolean isSuccess, Hashtable<String, String> data);
    abstract void onTlvStatus(ResultCodes.TlvStatus status);
    abstract void onTlvValue(ResultCodes.TlvStatus status, String value);
    abstract void onPowerResult(ResultCodes.PowerStatus status, String data, int sequenceNumber);
    abstract void onPowerResultNoSequence(ResultCodes.PowerStatus status, String data);
    abstract void onAppConfigsReceived(List<AppConfig> configs);
    abstract void onAppConfigReceived(AppConfig config);
    abstract void onTag21Data(String tlv);
    abstract void onTag1BData(String tlv);
    abstract void onCommand05Response();
    abstract void onCommand07Data(List<String> chunks);
    abstract void onCommand0BResponse();
    abstract void onCommand0DResponse();
    abstract void onCommand0FData(String data);
    abstract void onCommand15Data(String data);
    abstract void onCommand17Data(String data);
    abstract void onCommand19Data(String data);
    abstract void onCommand1BData(String data);
    abstract void onCommand1DData(String data);
    abstract void onCommand23Response();
    abstract void onCommand25Response();
    abstract void onCommand27Result(boolean isSuccess, String header, String body, int sequenceNumber);
    abstract void onCommand29Result(boolean isSuccess);
    abstract void onCommand2DResult(boolean isSuccess, String tlv);
    abstract void onCommand37Result(boolean isSuccess, String serverData, int serialNumber);
    abstract void onCommand39Result(boolean isSuccess);
    abstract void onCommand43Data(Hashtable<String, String> data);
    abstract void onCommand45Data(String data);
    abstract void onCommand4EResponse();
    abstract void onCommand51Data(byte[] data);
    abstract void onCommand67Data(String serialNumber);
    abstract void onCommand69Result(boolean isSuccess);
    abstract void onCommand6BData(Hashtable<String, String> data);
    abstract void onCommand6DData(String tlv);
    abstract void onCommand77Data(String data);
    abstract void onCommand79Result(boolean isSuccess, String tlv, int sequenceNumber);
    abstract void onCommand79ResultNoSequence(boolean isSuccess, String tlv);
    abstract void onCommand81Response();
}
