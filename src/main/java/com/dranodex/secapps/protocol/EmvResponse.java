package com.dranodex.secapps.protocol;

import com.dranodex.secapps.util.Logger;

import java.util.Arrays;

public class EmvResponse {

    /** 디버그용 로그태그. */
    static final String logTag = "";

    /**
     * 프레임 최소단위. (프레임 데이터 제외 : Length : 2, 넘버 : 2, EMV콘트롤 : 1, 콘트롤 : 1)
     * <p/>
     * <li>1. 전문길이 (2) = 6 + <br>
     * <li>2. 전문넘버 (2) : 수신된 프레임 번호 -> 송신 때만 의미있음<br>
     * <li>3. EMV콘트롤 (1) : 전문별 정의된 EMV 코드<br>
     * <li>4. 콘트롤 (1) : STX(0x02), ETX(0x03)<br>
     * <li>5. 데이터 (N)<br>
     * */
    private final int dataOffset = 6;

    /** Emv 콘트롤. */
    private byte control = 0;

    /** 이벤트. */
    private byte event;

    /** 현재 상태. */
    private byte status;

    /** 결과. */
    private byte result = 0;

    /** 전문길이. */
    private short length = 0;

    /** 전문넘버. */
    private short count = 0;

    /** 데이터. */
    private byte[] payload = null;

    /** 데이터길이. */
    private int dataLength = 0;

    /** 전문 데이터. */
    private byte[] raw;

    /** 응답전문 유형. */
    private int type;

    private byte mode = (byte) 0xFF;

    /**
     * 생성자.
     * 
     * @param type
     *            프레임, 이벤트, 세션 구분. 응답이 필요한 전문은 아님.
     * @param data
     *            전문데이터.
     */
    public EmvResponse(int type, byte[] data) {

        this.type = type;

        this.raw = data;

    }

    // 이벤트 타입
    // 카드탈착 : 0x01
    // 자기 : 0x02
    // 칩 : 0x04
    // 블루투스 : 0x08
    // 키패드 : 0x10
    // 액세서리 : 0x20
    // 배터리 : 0x40
    // 네트워크 : 0x80
    private void decodeEvent() {

        length = (short) ((((raw[1] << 8)) & 0xff00) + (raw[0] & 0xff));
        count = (short) ((((raw[3] << 8)) & 0xff00) + (raw[2] & 0xff));
        event = raw[5];
        status = raw[4];

        Logger.log(logTag, "decodeEmvControl : envent - [" + event + "], status - [" + status + "]");

        int checkMode;

        switch (event) {
        case (byte) 0x80:
            checkMode = 0x0010;
            setMode((byte) checkMode);

            break;

        case (byte) 0xB0:
            checkMode = 0x00B0;
            setMode((byte) checkMode);

            break;

        case (byte) 0x01: // 기판이 탈착되었을 때 0x01
            checkMode = 0x0007;
            setMode((byte) checkMode);

            break;
        case (byte) 0x02:
            checkMode = 0x0008;
            setMode((byte) checkMode);
            break;
        case (byte) 0x10: // 0x10 : 키패드 눌렸을때 이벤트
            checkMode = (byte) 0x000c;
            setMode((byte) checkMode);
            break;

        case (byte) 0x20: // 0x20 : 액세서리 이벤트
            checkMode = (byte) 0x000d;
            setMode((byte) checkMode);
            break;
        case (byte) 0x40: // 0x40 : 배터리 이벤트
            checkMode = (byte) 0x000f;
            setMode((byte) checkMode);
            break;
        case (byte) 0x09:
            checkMode = 0x0009;
            setMode((byte) checkMode);
            break;

        default:
            checkMode = 0x0002;
            setMode((byte) checkMode);

            break;
        }

        dataLength = raw.length;

        if (dataLength > 0) {

            payload = Arrays.copyOfRange(raw, dataOffset, dataLength);

        }

        setResult((byte) 0x10);

    }

    /**
     * 데이터 프레임 파싱 및 전문의 이벤트여부 판정.
     */
    private void decodeFrame() {

        length = (short) ((((raw[1] << 8)) & 0xff00) + (raw[0] & 0xff));
        count = (short) ((raw[2] + (raw[3] * 256)));
        event = raw[4];
        status = raw[5];
        count = (short) ((((raw[3] << 8)) & 0xff00) + (raw[2] & 0xff));

        dataLength = raw.length;

        if (dataLength > 0) {

            payload = Arrays.copyOfRange(raw, dataOffset, dataLength);

        }

        setResult((byte) 0x21);

    }

    /**
     * 결과.
     * 
     * @return result 결과, 0x00 은 무반응, 0x21 은 전문응답, 0x10 은 이벤트
     */
    public byte getResult() {

        return result;

    }

    public void setMode(byte value) {
        mode = value;
    }

    public byte getMode() {
        return mode;
    }

    /**
     * 결과.
     * 
     * @param result
     *            결과.
     */
    public void setResult(byte result) {

        this.result = result;

    }

    /**
     * 데이터 분석. <li> 처리 가능한 형태는 FRAME(0xC1) <li> EVENT(0xB0)
     * 
     * @param control
     *            처리유형
     */
    public void handleControl(byte control) {

        this.control = control;
        if (raw.length < dataOffset)
            return;

        switch (this.control) {
        case (byte) 0xC1:

            decodeFrame();

            break;

        case (byte) 0xB0:

            decodeEvent();

            break;

        default:

            break;

        }

    }

    /**
     * 전문 데이터.
     * 
     * @return 전문 데이터
     */
    public byte[] getPayload() {

        return payload;

    }

    /**
     * 전문넘버.
     * 
     * @return 전문넘버
     */
    public int getCount() {

        return count;

    }

}
