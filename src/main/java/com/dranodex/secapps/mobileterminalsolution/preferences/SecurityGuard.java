/*
 * Holds app-wide security state in static fields: a timed session, a root check and an APK
 * integrity check. refreshSession stamps the current time and stores a salted SHA-1 digest of that
 * stamp. verifySession then reports no stamp or a changed digest as 3, a passed timeout as 2 and
 * success as 1, and renews the stamp on every success. isRooted and isTampered each run their
 * check once and keep the result until resetSession or clearCache. The integrity check matches the
 * signing certificate hash against a resource list. It then compares digests of the version name
 * and the classes.dex CRC with those saved in a file on external storage.
 */
package com.dranodex.secapps.mobileterminalsolution.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;

import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.util.ByteUtils;
import com.dranodex.secapps.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@SuppressLint("SdCardPath")
public class SecurityGuard {

    /**
     * Fed into every digest after the data; changing it changes every digest, so a saved session
     * file would stop matching and be rewritten on the next integrity check.
     */
    private final static byte[] hashSalt = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    /**
     * 180000 ms is three minutes, measured from the last refreshSession.
     */
    private static long sessionTimeoutMillis = 180000; // 180 seconds

    /**
     * Hex SHA-1 of sessionTimestamp plus salt; when null, verifySession skips the digest
     * comparison.
     */
    private static String sessionDigest = null;
    /**
     * Decimal text of System.currentTimeMillis(); parsed back with Long.parseLong in
     * verifySession.
     */
    private static String sessionTimestamp = null;
    /**
     * Created lazily by registerActivity, so getActivities returns null until the first
     * registration.
     */
    private static ArrayList<Activity> activities = null;
    /**
     * Null means not computed yet; isRooted fills it on first use.
     */
    private static Boolean rootedCache = null;
    private static Boolean tamperedCache = null;

    /**
     * System locations where "su" is usually located and can be used to check
     * whether the current device is rooted.
     */
    public static String[] suBinaryPaths = { "/system/bin/su", "/system/xbin/su", "/system/app/SuperUser.apk", "/data/data/com.noshufou.android.su" };

    /**
     * Example: with a stamp of 1000000, a call at 1180000 returns 2 because 1180000 >= 1000000 +
     * 180000. A call at 1179999 goes on to the digest check and, if that passes, returns 1 and
     * restamps.
     */
    public static int verifySession(Context context) {
        if (sessionTimestamp == null) {
            return 3;
        } else if (System.currentTimeMillis() >= Long.parseLong(sessionTimestamp) + sessionTimeoutMillis) {
            return 2;
        } else {
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA-1");
                sha.update(sessionTimestamp.getBytes());
                sha.update(hashSalt);

                // returns HashMac, if HashMac is null or has no length then
                // SessionInvalid
                byte[] HashMac = sha.digest();
                if (HashMac != null) {
                    String HashMacStr = ByteUtils.bytesToHexFast(HashMac);
                    if (HashMacStr == null || HashMacStr.length() == 0) {
                        return 3;
                        // checks if HashMac hasn't changed; if it has changed,
                        // then SessionInvalid
                    } else if (sessionDigest != null && false == sessionDigest.equals(HashMacStr)) {
                        return 3;
                    }
                } else {
                    return 3;
                }
                // Restamping on success makes the timeout slide: it counts from the last
                // successful check, not from session start.
                refreshSession();

                return 1;
            } catch (Exception e) {
                Logger.logException(e);
            }
            return 3;
        }
    }

    /**
     * Example: 0x1A2B formats as "0000000000001A2B", 16 hex digits, which become 8 bytes to hash.
     * On any failure the result is Logger.emptyString().
     */
    private static String digestLong(long value) {
        String entryCrcHex = String.format("%016X", value);

        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(ByteUtils.hexToBytes(entryCrcHex));
            sha.update(hashSalt);

            return ByteUtils.bytesToHexFast(sha.digest());
        } catch (Exception e) {
            Logger.logException(e);
        }
        return Logger.emptyString();
    }

    /**
     * Hashes the platform-default-charset bytes of the text; a null argument is caught like any
     * other failure and yields Logger.emptyString().
     */
    private static String digestString(String context) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(context.getBytes());
            sha.update(hashSalt);

            return ByteUtils.bytesToHexFast(sha.digest());
        } catch (Exception e) {
            Logger.logException(e);
        }
        return Logger.emptyString();
    }

    /**
     * Clears all cached results, then stamps a new session at once, so an immediate verifySession
     * returns 1; registered activities are kept.
     */
    public static void resetSession() {
        sessionDigest = null;
        sessionTimestamp = null;
        rootedCache = null;
        tamperedCache = null;

        refreshSession();
    }

    /**
     * No duplicate check, so the same activity can be listed more than once.
     */
    public static void registerActivity(Activity activity) {
        if (activities == null) {
            activities = new ArrayList<Activity>();
        }

        activities.add(activity);
    }

    /**
     * File layout is the 40 hex characters of the version digest followed by the 40 of the CRC
     * digest. readSessionKey and readSessionValue split it at offset 40, and any IOException is
     * only logged.
     */
    private static void writeSessionFile(String versionDigest, String crcDigest) {
        try {
            FileOutputStream stream = new FileOutputStream(Environment.getExternalStorageDirectory() + "/.M150SessionValue2");
            stream.write(versionDigest.getBytes());
            stream.write(crcDigest.getBytes());
            stream.close();
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    /**
     * Checks the existence of multiple files.
     *
     * @param files
     *            The array of files whose existence must be checked.
     * @return Returns true whether any file from the array exists.
     */
    private static boolean anyFileExists(File... files) {
        // Directories and null entries do not count, and an empty array yields false.
        boolean rooted = false;

        for (File file : files) {
            if (file != null && file.exists() && file.isFile()) {
                rooted = true;

                break;
            }
        }

        return rooted;
    }

    /**
     * Converts mutiple path strings to File instances.
     *
     * @param paths
     *            The array of paths.
     * @return Returns the same array of paths but converted to File instances.
     */
    private static File[] toFiles(String... paths) {
        File[] files = new File[paths.length];

        for (int i = 0; i < paths.length; i++) {
            files[i] = new File(paths[i]);
        }

        return files;
    }

    public static ArrayList<Activity> getActivities() {
        return activities;
    }

    /**
     * Every path through checkIntegrity assigns tamperedCache, so the unboxing below cannot see
     * null.
     */
    public static boolean isTampered(Context ctx) {
        if (tamperedCache == null) {
            checkIntegrity(ctx);
        }

        return tamperedCache.booleanValue();
    }

    /**
     * If SHA-1 is unavailable the timestamp is not assigned, so both fields keep their previous
     * values.
     */
    public static void refreshSession() {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sessionTimestamp = String.valueOf(System.currentTimeMillis());
            sha.update(sessionTimestamp.getBytes());
            sha.update(hashSalt);
            sessionDigest = ByteUtils.bytesToHexFast(sha.digest());

        } catch (NoSuchAlgorithmException e) {
            Logger.logException(e);
        }
    }

    /**
     * Removes only the first matching entry; a no-op before any registration.
     */
    public static void unregisterActivity(Activity activity) {
        if (activities == null) {
            return;
        }

        activities.remove(activity);
    }

    private static void checkIntegrity(Context ctx) {
        try {
            final PackageManager packageManager = ctx.getPackageManager();
            final ApplicationInfo appInfo = packageManager.getApplicationInfo(ctx.getPackageName(), 0);
            final PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            // The archive is opened only to look up the classes.dex entry; that entry's CRC is
            // read later, after the archive is closed.
            final ZipFile apkFile = new ZipFile(appInfo.sourceDir);
            final ZipEntry apkClassesDex = apkFile.getEntry("classes.dex");

            // Only the first signer is checked.
            final Signature sig = packageInfo.signatures[0]; // Get the signature of this package!!!
            // index of the expected hash in the list
            int signindex = ctx.getString(R.string.SANDKEY).length();

            apkFile.close();

            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            sha1.update(sig.toByteArray()); // get check info from signature

            final String realSignHash = ctx.getString(R.string.HASHSAND).split(" ")[signindex];

            // compare hash value and signature
            if (ByteUtils.bytesToHexFast(sha1.digest()).substring(0, 40).equals(realSignHash.substring(0, 40)))
            {
                final String versionDigest = SecurityGuard.digestString(packageInfo.versionName);
                final String crcDigest = SecurityGuard.digestLong(apkClassesDex.getCrc());
                final String m_RootDigest = readSessionKey();
                final String m_InitDigest = readSessionValue();

                // same version as stored but a different classes.dex CRC means the package was modified
                if (m_InitDigest.length() > 0 && versionDigest.equals(m_RootDigest) && !crcDigest.equals(m_InitDigest)) {
                    tamperedCache = true;
                } else {
                    writeSessionFile(versionDigest, crcDigest);
                    tamperedCache = false;
                }

                return;
            }
        } catch (final Exception e) {
            Logger.logException(e);
        }

        // Reached on a signature mismatch or any exception.
        tamperedCache = true;
    }

    /**
     * detectRootBinary always assigns rootedCache, so the unboxing below cannot see null.
     */
    public static boolean isRooted() {
        if (rootedCache == null) {
            Logger.debug("---- m_boolRooting is NULL ---");

            detectRootBinary();
        }

        return rootedCache.booleanValue();
    }

    /**
     * sessionTimestamp is kept, so verifySession still applies the timeout, but it skips the
     * digest comparison until refreshSession runs.
     */
    public static void clearCache() {
        rootedCache = null;
        tamperedCache = null;
        sessionDigest = null;
    }

    private static String readSessionValue() {
        try {
            FileInputStream stream = new FileInputStream(Environment.getExternalStorageDirectory() + "/.M150SessionValue2");
            // Eighty bytes fit the two 40-character hex digests written by writeSessionFile.
            byte[] buffer = new byte[80]; // SHA-1 : 40
            int nLen = stream.read(buffer);
            stream.close();
            if (nLen < 1) {
                return Logger.emptyString();
            }

            // Returns characters 40 onward, the CRC digest part; a missing file raises an
            // IOException and returns Logger.emptyString().
            return new String(buffer).substring(40);
        } catch (IOException e) {
            Logger.logException(e);
        }
        return Logger.emptyString();
    }

    private static String readSessionKey() {
        try {
            FileInputStream stream = new FileInputStream(Environment.getExternalStorageDirectory() + "/.M150SessionValue2");
            byte[] buffer = new byte[80]; // SHA-1 : 40
            int nLen = stream.read(buffer);
            stream.close();
            if (nLen < 1) {
                return Logger.emptyString();
            }
            // First 40 characters, the version digest part.
            return new String(buffer).substring(0, 40);
        } catch (IOException e) {
            Logger.logException(e);
        }
        return Logger.emptyString();
    }

    // Rooting check: su can be executed, or a known su binary exists
    private static void detectRootBinary() {
        boolean isDetected = false;
        // We try to detect rooting by executing su
        try {
            // Success only shows that an "su" executable could be started; the process is
            // destroyed at once without any input. Any failure falls through to the file check.
            Process suProcess = Runtime.getRuntime().exec("su");
            isDetected = true;
            suProcess.destroy();
        } catch (Exception e) {
            // Ignore
        }
        if (isDetected) {
            rootedCache = true;
            return;
        }

        // Otherwise look for the su binary at known locations.
        File[] files = SecurityGuard.toFiles(suBinaryPaths);
        // True if any listed path is an existing regular file.
        rootedCache = anyFileExists(files);
    }
}
