/*
 * Reads or writes a printer's network settings as one fixed-layout record over TCP port 3318.
 * start runs on the caller's thread: in set mode it copies the new system name and SSID into the
 * shared fields. It then starts a ConfigurationThread and waits for it with join, returning the
 * code the thread left in mConfigurationResult. The thread connects and sends either an 18-byte
 * GET tag plus checksum or the full 624-byte record built by setConfiguration. It reads the reply
 * and checks its leading 18-byte tag; a good GET reply is unpacked by getConfiguration into the
 * same fields setConfiguration writes. A later set therefore sends back what the last get loaded
 * (zeros if none), with only name and SSID replaced.
 */
package com.printer.bluetooth;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

public class NetworkConfigurator {

    private String TAG = "PRINTERSERVICE";

    /**
     * Receives the 18-byte tag at the head of a reply; its length also sets how many reply bytes
     * are compared with the tag strings.
     */
    private byte[] mConfigurationCurrentValue = new byte[18];
    /**
     * The fields from here on follow the record's order on the wire, and each array length is that
     * field's fixed width.
     */
    private byte[] mSystemName = new byte[64];
    private byte mNetworkMode;
    private byte mIpConfigMode;
    private byte[] mIpAddress = new byte[4];
    private byte[] mSubNetMask = new byte[4];
    private byte[] mGateway = new byte[4];
    private byte[] mSsid = new byte[32];
    private byte mAuthMode;
    private byte mCryptoMode;
    private byte[] mWebKey0 = new byte[26];
    private byte[] mWebKey1 = new byte[26];
    private byte[] mWebKey2 = new byte[26];
    private byte[] mWebKey3 = new byte[26];
    private byte[] mPskKey = new byte[64];
    private byte mAdhocChannel;
    private byte mEapMode;
    private byte[] mEapId = new byte[32];
    private byte[] mEapPassword = new byte[32];
    private byte[] mUserName = new byte[32];
    private byte[] mUserPassword = new byte[32];
    private byte[] mPrinterPort = new byte[2];
    private byte mDummy1;
    private byte[] mSysContact = new byte[64];
    private byte[] mSysLocation = new byte[64];
    private byte mIpDefaultTtl;
    private byte mDummy2;
    private byte mIsWebSsl;
    private byte mIsTelnet;
    private byte mIsFtp;
    private byte mIsSnmp;
    private byte mIsSnmpTrap;
    private byte[] mSnmpSetCommunity = new byte[16];
    private byte[] mSnmpGetCommunity = new byte[16];
    private byte[] mSnmpTrapCommunity = new byte[16];
    private byte[] mTrapIp = new byte[4];
    private byte[] mInactivityTime = new byte[3];
    /**
     * Only its length is read, to count the two checksum bytes that end the record.
     */
    private byte[] mCheckSum = new byte[2];
    private byte mRegion;
    /**
     * Result of the last exchange: 0 success, 201 missing name or SSID in set mode, 401 connect
     * failure, 402 send failure, 403 read failure or unexpected reply tag.
     */
    private int mConfigurationResult;

    private ConfigurationThread mConfigurationThread;

    /**
     * Carries out one exchange per instance; setAttribute must be called before start so run knows
     * the address and the direction.
     */
    private class ConfigurationThread extends Thread {

        /**
         * Each tag below is 18 ASCII bytes and forms the first 18 bytes of a request or reply.
         */
        private final int PRINTER_PORT = 3318;
        private final String GET_CONFIGURATION = "__[I_F]__[IF__GET]";
        private final String CURRENT_CONFIGURATION = "__[I_F]__[IF__CUR]";
        private final String SET_CONFIGURATION = "__[I_F]__[IF__SET]";
        private final String SUCCESS_MESSAGE = "__[I_F]__[IF__SUC]";
        private boolean mIsGetConfiguration = false;
        private String mConnectIpAddress;

        // 16-bit ones' complement checksum over big-endian words, returned byte-swapped
        private short Checksum(byte[] data, int nLen) {
            // Pairs bytes into big-endian words, adds them, folds the carries, swaps the bytes and
            // complements. For 01 02 03 04, 0x0102 + 0x0304 = 0x0406, swapped to 0x0604,
            // complemented to 0xF9FB; any exception gives 0.
            try {
                short wSum;
                short[] pwData = new short[nLen];
                for (int nIndex = 0; nIndex < nLen; nIndex++)
                    pwData[nIndex] = toUnsigned(data[nIndex]);
                int nNumber = nLen;
                if (nNumber % 2 == 1)
                    nNumber++;
                long lSum = 0;
                int nIndex2 = 0;
                while (nNumber > 1) {
                    // The even byte supplies the high half and the odd byte the low half of each
                    // 16-bit word.
                    lSum += toUnsigned((short)(pwData[nIndex2++] << 8)) | (long) pwData[nIndex2++];
                    nNumber -= 2;
                }

                if (nNumber > 0) {
                    lSum = lSum + (long) toUnsigned((short)(pwData[nIndex2] << 8));
                }

                // Adds the carry above bit 15 back into the low 16 bits, and does it again if that
                // addition carried.
                lSum = toUnsigned((int) ((lSum >> 16) + (lSum & 0xFFFF)));
                if ((lSum & -65536) != 0)
                    lSum = toUnsigned((int) ((lSum >> 16) + (lSum & 0xFFFF)));

                // Swaps the two bytes of the 16-bit sum.
                lSum = ((lSum & 0xFF) << 8) | ((lSum & 0xFF00L) >> 8);

                while ((lSum >> 16) != 0) {
                    lSum = (lSum & 0xFFFF) + (lSum >> 16);
                }
                wSum = (short)~lSum;
                return wSum;

            } catch (Exception e) {
                e.printStackTrace();
                Logger.ItemBase.log(TAG, e.toString());
                return 0;
            }
        }

        /**
         * Unpacks a reply in the same order setConfiguration packs fields, starting with the
         * 18-byte tag. It reads through mInactivityTime, 622 bytes in all, leaving the two
         * checksum bytes unread.
         */
        private void getConfiguration(ByteBuffer buffer) {
            buffer.get(mConfigurationCurrentValue);
            buffer.get(mSystemName);
            mRegion = buffer.get();
            mNetworkMode = buffer.get();
            mIpConfigMode = buffer.get();
            buffer.get(mIpAddress);
            buffer.get(mSubNetMask);
            buffer.get(mGateway);
            buffer.get(mSsid);
            mAuthMode = buffer.get();
            mCryptoMode = buffer.get();
            buffer.get(mWebKey0);
            buffer.get(mWebKey1);
            buffer.get(mWebKey2);
            buffer.get(mWebKey3);
            buffer.get(mPskKey);
            mAdhocChannel = buffer.get();
            mEapMode = buffer.get();
            buffer.get(mEapId);
            buffer.get(mEapPassword);
            buffer.get(mUserName);
            buffer.get(mUserPassword);
            buffer.get(mPrinterPort);
            mDummy1 = buffer.get();
            buffer.get(mSysContact);
            buffer.get(mSysLocation);
            mIpDefaultTtl = buffer.get();
            mDummy2 = buffer.get();
            mIsWebSsl = buffer.get();
            mIsTelnet = buffer.get();
            mIsFtp = buffer.get();
            mIsSnmp = buffer.get();
            mIsSnmpTrap = buffer.get();
            buffer.get(mSnmpSetCommunity);
            buffer.get(mSnmpGetCommunity);
            buffer.get(mSnmpTrapCommunity);
            buffer.get(mTrapIp);
            buffer.get(mInactivityTime);
        }

        private void setAttribute(String ipAddress, boolean getConfiguration) {
            mConnectIpAddress = ipAddress;
            mIsGetConfiguration = getConfiguration;
        }

        /**
         * The buffer must be exactly getConfigurationSize() long so the checksum fills the last
         * two bytes. The checksum runs over the whole capacity while those two bytes are still
         * zero, so they add nothing to the sum.
         */
        private void setConfiguration(ByteBuffer buffer) {
            buffer.put(SET_CONFIGURATION.getBytes());
            buffer.put(mSystemName);
            buffer.put(mRegion);
            buffer.put(mNetworkMode);
            buffer.put(mIpConfigMode);
            buffer.put(mIpAddress);
            buffer.put(mSubNetMask);
            buffer.put(mGateway);
            buffer.put(mSsid);
            buffer.put(mAuthMode);
            buffer.put(mCryptoMode);
            buffer.put(mWebKey0);
            buffer.put(mWebKey1);
            buffer.put(mWebKey2);
            buffer.put(mWebKey3);
            buffer.put(mPskKey);
            buffer.put(mAdhocChannel);
            buffer.put(mEapMode);
            buffer.put(mEapId);
            buffer.put(mEapPassword);
            buffer.put(mUserName);
            buffer.put(mUserPassword);
            buffer.put(mPrinterPort);
            buffer.put(mDummy1);
            buffer.put(mSysContact);
            buffer.put(mSysLocation);
            buffer.put(mIpDefaultTtl);
            buffer.put(mDummy2);
            buffer.put(mIsWebSsl);
            buffer.put(mIsTelnet);
            buffer.put(mIsFtp);
            buffer.put(mIsSnmp);
            buffer.put(mIsSnmpTrap);
            buffer.put(mSnmpSetCommunity);
            buffer.put(mSnmpGetCommunity);
            buffer.put(mSnmpTrapCommunity);
            buffer.put(mTrapIp);
            buffer.put(mInactivityTime);
            // reverseBytes undoes the swap inside Checksum, and putShort writes big-endian, so the
            // ones' complement sum goes out high byte first.
            buffer.putShort(Short.reverseBytes(Checksum(buffer.array(), buffer.capacity())));
        }

        /**
         * Widen signed values without sign extension, e.g. byte -1 becomes 255.
         */
        private int toUnsigned(short w) { return (int) w & 0xFFFF; }
        private long toUnsigned(int d) { return (long) d & 0xFFFFFFFFL; }
        private short toUnsigned(byte b) { return (short) (b & 0xFF); }

        @Override
        public void run() {
            Socket socket = null;

            try {
                InetAddress serverAddress;
                serverAddress = InetAddress.getByName(mConnectIpAddress);
                socket = new Socket(serverAddress, PRINTER_PORT);
            } catch (IOException e) {
                // The thread returns without sending anything, and start reports 401.
                mConfigurationResult = 401;
                Logger.ItemBase.log(TAG, e.toString());
                return;
            }

            try {
                ByteBuffer buffer;
                if (mIsGetConfiguration) {
                    // 18-byte GET tag followed by its two checksum bytes.
                    buffer = ByteBuffer.allocate(20);
                    buffer.put(GET_CONFIGURATION.getBytes());
                    buffer.putShort(Short.reverseBytes(Checksum(buffer.array(), buffer.capacity())));
                } else {
                    buffer = ByteBuffer.allocate(getConfigurationSize());
                    setConfiguration(buffer);
                }

                DataOutputStream outputSream = new DataOutputStream(socket.getOutputStream());

                outputSream.write(buffer.array());

            } catch (IOException e) {
                mConfigurationResult = 402;
                Logger.ItemBase.log(TAG, e.toString());
                return;
            }

            try {
                DataInputStream inputStream = new DataInputStream(socket.getInputStream());
                // Always sized for a full record; a set reply only fills its first 20 bytes.
                byte[] abyData = new byte[getConfigurationSize()];
                int nReadCount = 0;
                int nTotalByte;

                if (!mIsGetConfiguration) {
                    nTotalByte = 20;
                } else {
                    nTotalByte = getConfigurationSize();
                }

                // A read may return fewer bytes than asked, so it loops. End of stream stops it
                // early and leaves the rest of abyData zero, which then fails the tag check or
                // parses as zeros.
                while (nReadCount < nTotalByte) {
                    int nRead = inputStream.read(abyData, nReadCount, nTotalByte - nReadCount);
                    if (nRead < 0)
                        break;
                    nReadCount += nRead;
                }

                socket.close();

                // The reply's first 18 bytes decide the outcome: the success tag after a set, the
                // current-configuration tag after a get.
                String szFindCurPrnConfig = new String(abyData, 0, mConfigurationCurrentValue.length);

                if (!mIsGetConfiguration) { // Set configuration
                    if (szFindCurPrnConfig.equals(SUCCESS_MESSAGE)) {
                        mConfigurationResult = 0;
                    } else {
                        mConfigurationResult = 403;
                    }

                } else { // Get configuration
                    if (szFindCurPrnConfig.equals(CURRENT_CONFIGURATION)) {
                        ByteBuffer byteBuffer = ByteBuffer.wrap(abyData);
                        getConfiguration(byteBuffer);
                        mConfigurationResult = 0;
                    } else {
                        mConfigurationResult = 403;
                    }
                }

            } catch (IOException e) {
                mConfigurationResult = 403;
                Logger.ItemBase.log(TAG, e.toString());
                return;
            }
        }
    }

    /**
     * Length of the whole record including tag and checksum: 18 + 64 + 3 + 12 + 32 + 2 + 104 + 64
     * + 2 + 128 + 2 + 1 + 128 + 1 + 1 + 5 + 48 + 4 + 3 + 2 = 624 bytes.
     */
    private int getConfigurationSize() {
        return mConfigurationCurrentValue.length +
               mSystemName.length + 3 + // region, networkMode, ipConfigMode
               mIpAddress.length +
               mSubNetMask.length +
               mGateway.length +
               mSsid.length +
               2 + // authMode, cryptoMode
               mWebKey0.length +
               mWebKey1.length +
               mWebKey2.length +
               mWebKey3.length +
               mPskKey.length +
               2 + // adhocChannel, eapMode
               mEapId.length +
               mEapPassword.length +
               mUserName.length +
               mUserPassword.length +
               mPrinterPort.length +
               1 + // Dummy1
               mSysContact.length +
               mSysLocation.length +
               1 + // ipDefaultTtl
               1 + // dummy 2
               5 + // web ssl, telnet, ftp, snmp, snmpTrap
               16 * 3 + // snmpSetCommunity, snmpGetCommunity, snmpTrapCommunity
               mTrapIp.length +
               mInactivityTime.length +
               mCheckSum.length;
    }

    /**
     * trim drops the zero bytes that pad the fixed-width field, since it strips characters up to
     * U+0020.
     */
    public String getSsid() {
        return new String(mSsid).trim();
    }

    public String getSystemName() {
        return new String(mSystemName).trim();
    }

    /**
     * Blocks until the exchange ends and returns its result code. In set mode data[0] is the
     * system name and data[1] the SSID; fewer than two entries returns 201 before any connection
     * is made.
     */
    public int start(String ipAddress, boolean getConfiguration, String[] data) {
        synchronized (this) {
            // The whole method holds this object's lock, so only one call at a time can replace
            // the thread and the shared fields.
            if (mConfigurationThread != null) {
                if (mConfigurationThread.isAlive()) {
                    mConfigurationThread.interrupt();
                    mConfigurationThread = null;
                }
            }

            mConfigurationThread = new ConfigurationThread();
            mConfigurationThread.setAttribute(ipAddress, getConfiguration);

            if (!getConfiguration) {
                if (data == null || data.length < 2) {
                    return 201;
                }

                byte[] systemNameData = data[0].getBytes();
                int nIndex;
                // Copies at most the field width and zero-fills the rest, so a 70-byte name is cut
                // to 64 bytes and a 5-byte name is followed by 59 zeros.
                for (nIndex = 0; nIndex < systemNameData.length && nIndex < mSystemName.length; nIndex++) {
                    mSystemName[nIndex] = systemNameData[nIndex];
                }

                for (; nIndex < mSystemName.length; nIndex++) {
                    mSystemName[nIndex] = 0x0;
                }

                byte[] ssidData = data[1].getBytes();
                for (nIndex = 0; nIndex < ssidData.length && nIndex < mSsid.length; nIndex++) {
                    mSsid[nIndex] = ssidData[nIndex];
                }

                for (; nIndex < mSsid.length; nIndex++) {
                    mSsid[nIndex] = 0x0;
                }
            }

            mConfigurationThread.start();

            try {
                // The result is read when the exchange has ended.
                mConfigurationThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Logger.ItemBase.log(TAG, e.toString());
            }
            return mConfigurationResult;
        }
    }
}
