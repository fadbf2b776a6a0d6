package com.dranodex.crypto;

import android.nfc.Tag;

public final class ReaderState
{
    protected static Tag tag;					// 카드정보
    protected static byte[] tagId;              // 태그 ID bytes
    protected static boolean tagPresent;       // 현재 읽어낸 카드여부
    protected static boolean busy;              // 현재 리더기 동작여부
    protected static boolean debugEnabled;      // 디버그 로그 출력여부
}
