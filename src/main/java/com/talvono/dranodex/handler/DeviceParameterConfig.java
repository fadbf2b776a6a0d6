/*
 * Selects sampling and noise settings for the running device by matching its model string against
 * hard-coded substring tables. It also exposes a few output-side values that depend on the model.
 * InitAndroidDevice (or the constructor) stores the model, OS version and a fresh map in static
 * fields. GetConfigure then runs the Check methods in a fixed order, and the first one whose test
 * matches calls SetParameter, which fills the shared map and samplingRate. If no table matches, a
 * default entry is written. The output-side getters read Build.MODEL and Build.VERSION directly
 * instead of the stored model.
 */
package com.talvono.dranodex.handler;

import android.os.Build;
import android.util.Log;

import java.util.HashMap;

/**
 * All state is static, so every instance and every static call share one model, OS version, map
 * and sampling rate; the class acts as a single global configuration.
 */
public class DeviceParameterConfig {
    /**
     * Decode type codes compared against GetConfigure's bType argument; there only DECODE_CHIP (3)
     * changes the lookup path, and the other values appear only in its log line.
     */
    final static public byte DECODE_MSR   = (byte) 0x00;
    final static public byte DECODE_BARCODE   = (byte) 0x01;
    final static public byte DECODE_PAYBAR   = (byte) 0x02;
    final static public byte DECODE_CHIP   = (byte) 0x03;
    final static public byte DECODE_RSA   = (byte) 0x06;

    static String LOG_TAG = "FP SDK";

    /**
     * Last sampling value passed to SetParameter; it holds 44100 until the first lookup, and each
     * later GetConfigure call replaces it.
     */
    static int samplingRate = 44100;
    /**
     * Model text searched by every Check method and by getDummyCount. It is null until
     * InitAndroidDevice or the constructor runs, and those lookups call contains on it, so calling
     * them earlier throws NullPointerException.
     */
    static String strModel;
    static int osVersion;
    /**
     * Result map that GetConfigure returns by reference. Only initialisation replaces it, so a
     * caller holding an earlier result sees it overwritten by the next lookup. All values are
     * decimal strings.
     */
    static HashMap<String, String> configure;

    /**
     * Writes the same static fields as InitAndroidDevice, so creating a second instance replaces
     * the model, version and map for every user of the class.
     */
    public DeviceParameterConfig(String strModel, int osVersion) {
        this.strModel = strModel;
        this.osVersion = osVersion;
        configure = new HashMap<String, String>();
    }

    /**
     * Tests the model against substring keys in order; on the first hit it writes that entry
     * through SetParameter and returns true, while false means nothing was written. Because
     * contains matches anywhere in the string, a key that extends another must sit before the
     * shorter key, or the shorter one would capture the model first. The other Check methods
     * follow the same pattern.
     */
    private static Boolean CheckLG() {
        //LG
        if (strModel.contains("U370")) {
            SetParameter("U370", 8192, 44100, 0);
        }
        else if(strModel.contains("LU2300")) {
            SetParameter("LU2300", 8192, 44100, 0);
        }
        else if(strModel.contains("LG-LU3000")) {
            SetParameter("LG-LU3000", 8192, 44100, 0);
        }
        else if(strModel.contains("LG-LU6800")) {
            SetParameter("LG-LU6800", 8192, 44100, 0);
        }
        else if(strModel.contains("LG-LU6200")) {
		    SetParameter("LG-LU6200", 16384, 44100, 0);
        }
        else if(strModel.contains("LG-V901")) {
            SetParameter("LG-V901", 8192, 44100, 0);
        }
        else if(strModel.contains("LG-LU6800")) {
            SetParameter("LG-LU6800", 8192, 44100, 0);
        }
        else if(strModel.contains("SU660")) {
            SetParameter("SU660", 8192, 44100, 0);
        }
        else if(strModel.contains("LG-SU640")) {
            SetParameter("SU640", 16384, 44100, 0);
        }
        else if(strModel.contains("SU950")) {
            SetParameter("SU950", 8192, 44100, 0);
        }
        else if(strModel.contains("LG-SU760")) {
            SetParameter("LG-SU760", 24576, 44100, 0);
        }
        else if(strModel.contains("LG-SU660")) {
            SetParameter("LG-SU660", 8192, 44100, 0);
        }
        else if(strModel.contains("LG-SU870")) {
            SetParameter("LG-SU870", 16384, 44100, 0);
        }
        else if(strModel.contains("LG-SU880")) {
            SetParameter("LG-SU880", 8192, 44100, 0);
        }
        else if(strModel.contains("LG-KU5900")) {
            SetParameter("KU-5900", 8192, 44100, 0);
        }
        else if(strModel.contains("LG-KU5400")) {
            SetParameter("LG-KU5400", 8192, 44100, 0);
        }
        else if(strModel.contains("LG-KU8800")) {
            SetParameter("LG-KU8800", 8192, 44100, 0);
        }
        else if(strModel.contains("LG-F120")) {
            SetParameter("LG-F120", 8192, 44100, 0);
        }
        else if(strModel.contains("LG-F100")) {
            SetParameter("LG-F100", 8192, 44100, 0);
        }
        else if(strModel.contains("LG-F160")) {
            // This is the one entry in this table with a nonzero discard, which SetParameter
            // stores as "1".
            SetParameter("LG-F160", 16384, 44100, 1);
        }
        else if(strModel.contains("LG-F180L")) {
            // SetNoiseR must come after SetParameter, because SetParameter resets noiseR to "0";
            // here noiseR ends as "8192", equal to noise.
            SetParameter("LG-F180L", 8192, 44100, 0);
            SetNoiseR(8192);
        }
        else if(strModel.contains("LG-F180S")) {
            SetParameter("LG-F180S", 10240, 44100, 0);
            SetNoiseR(10240);
        }
        else if(strModel.contains("LG-F180K")) {
            SetParameter("LG-F180K", 8704, 44100, 0);
            SetNoiseR(8704);
        }
        else if(strModel.contains("LG-F200")) {
            SetParameter("LG-F200", 4096, 44100, 0);
        }
        else if(strModel.contains("LG-F220")) {
            SetParameter("LG-F220", 1024, 44100, 0);
        }
        else if(strModel.contains("LG-F240K")) {
            SetParameter("LG-F240", 1024, 16000, 0);
        }
        else if(strModel.contains("LG-F240S")) {
            if(osVersion == 19) {
                SetParameter("LG-F240", 1024, 16000, 0);
            } else {
                SetParameter("LG-F240", 1024, 16000, 0);
            }
        }
        else if(strModel.contains("LG-F240")) {
            // These values depend on osVersion: with 19 noise is 6144, otherwise 1024, both at
            // 16000. This branch is reached only by models containing this key but neither longer
            // variant tested above.
            if(osVersion == 19) {
                SetParameter("LG-F240", 6144, 16000, 0);
            } else {
                SetParameter("LG-F240", 1024, 16000, 0);
            }
        }
        else if(strModel.contains("LG-F260")) {
            SetParameter("LG-F260", 6144, 44100, 0);
        }
        else if(strModel.contains("LG-F320")) {
            SetParameter("LG-F320", 16384, 44100, 0);

        }
        else if(strModel.contains("LG-F4")) {
            SetParameter("LG-F4XX", 8192, 44100, 0);
        }
        else if(strModel.contains("LG-F510")) {
            // This entry sits before the broader key that also matches it; otherwise the broader
            // entry would record 8192 instead of 24576.
            SetParameter("LG-F510", 24576, 44100, 0);
        }
        else if(strModel.contains("LG-F54")) {
            SetParameter("LG-F54X", 4096, 44100, 0);
        }
        else if(strModel.contains("LG-F5")) {
            SetParameter("LG-F5XX", 8192, 44100, 0);
        }
        else if(strModel.contains("LG-F69")) {
            SetParameter("LG-F69X", 12288, 44100, 0);
            SetNoiseR(8192);
        }
        else if(strModel.contains("LG-F6")) {
            SetParameter("LG-F6XX", 8192, 44100, 0);
        }
        else if(strModel.contains("LGM-G6")) {
            SetParameter("LGM-G6X", 8192, 16000, 0);
            SetNoiseR(12288);
        }
        else if(strModel.contains("LG-F82")) {
            SetParameter("LG-F82X", 12288, 44100, 0);
            SetNoiseR(8192);
        }
        else if(strModel.contains("LGM-K121")) {
            SetParameter("LGM-K121", 4096, 44100, 0);
        }
        else if(strModel.contains("LGM-X320")) {
            SetParameter("LGM-X320", 4096, 44100, 0);
        }
        else if(strModel.contains("LG-P755")) {
            SetParameter("LG-P755", 2048, 22050, 0);
        }
        else if(strModel.contains("LG-F820")) {
            SetParameter("LG-F820", 2048, 16000, 0);
        }
        else if(strModel.contains("LG-F800")) {
            SetParameter("LG-F800", 2048, 16000, 0);
            // The argument is 2048*2, so noiseR is stored as "4096", twice the noise value.
            SetNoiseR( 2048*2);
        }
        else if (strModel.contains("LGM-V300")) {
            SetParameter("LGM-V300", 4096, 44100, 0);
        }
        else if (strModel.contains("VTR-L29")) {
            SetParameter("HUAWEI P10", 4096, 44100, 0);
        }
        else
            return false;

        return true;
    }

    /**
     * First-match table like CheckLG, run second in GetConfigure, so a model containing one of
     * these keys never reaches CheckLG or the tables after it.
     */
    private static Boolean CheckSamsung() {
        if(strModel.contains("SHW-M100")) {
            SetParameter("SHW-M100", 8192, 8000, 0);
        }
        else if(strModel.contains("SHW-M110")) {
            SetParameter("SHW_M110", 8192, 44100, 0);
        }
        else if(strModel.contains("SHW-M130")) {
            SetParameter("SHW_M130", 8192, 44100, 0);
        }
        else if(strModel.contains("SHW-M220")) {
            SetParameter("SHW_M220", 8192, 44100, 0);
        }
        else if(strModel.contains("SHW-M190")) {
            SetParameter("SHW_M190", 8192, 44100, 0);
        }
        else if(strModel.contains("SHW-M180")) {
            SetParameter("SHW_M180", 8192, 44100, 0);
        }
        else if(strModel.contains("SHW-M380")) {
            SetParameter("SHW_M380", 8192, 44100, 0);
        }
        else if (strModel.contains("SHW-M240")) {
            SetParameter("SHW-M240", 8192, 44100, 0);
        }
        else if (strModel.contains("SHW-M250")) {
            SetParameter("SHW-M250", 8192, 44100, 0);
        }
        else if (strModel.contains("SHW-M290")) {
            SetParameter("SHW-M290", 8192, 44100, 0);
        }
        else if (strModel.contains("SHW-M340")) {
            SetParameter("SHW-M340", 8192, 44100, 0);
        }
        else if (strModel.contains("SHW-M440")) {
            SetParameter("SHW-M440", 8192, 44100, 0);
        }
        else if (strModel.contains("SHW-M480")) {
            SetParameter("SHW-M480", 16384, 44100, 0);
        }
        else if(strModel.contains("SHV-E110")) {
            SetParameter("SHV-E110", 8192, 44100, 0);
        }
        else if(strModel.contains("SHV-E120")) {
            SetParameter("SHV-E120", 8192, 44100, 0);
        }
        else if(strModel.contains("SHV-E140")) {

            SetParameter("SHV_E140", 8192, 44100, 0);
        }
        else if(strModel.contains("SHV-E160")) {
            SetParameter("SHV-E160", 8192, 44100, 0);
        }
        else if(strModel.contains("SHV-E210")) {
            SetParameter("SHV-E210", 8192, 44100, 0);
        }
        else if (strModel.contains("SHV-E170")) {
            SetParameter("SHV-E170", 8192, 44100, 0);
        }
        else if(strModel.contains("SHV-E230")) {
            SetParameter("SHV-E230", 16384, 44100, 0);
        }
        else if(strModel.contains("SHV-E270")) {
            SetParameter("SHV-E270", 6144, 44100, 0);
        }
        else if(strModel.contains("SHV-E310")) {
            SetParameter("SHV-E310", 4096, 16000, 0);
        }
        else if (strModel.contains("SM-G6")) {
            SetParameter("SM-G6XX", 4096, 16000, 0);
        }
        else if (strModel.contains("SM-G906")) {
            SetParameter("SM-G906", 1536, 22050, 0);
        }
        else if (strModel.contains("SM-G900")) {
            SetParameter("SM-G900", 1536, 22050, 0);
        }
        else if (strModel.contains("SM-G90")) {
            // Reached only by models containing this key but neither longer key above, which get
            // 1536 at 16000.
            SetParameter("SM-G90X", 1536, 16000, 0);
        }
        else if (strModel.contains("SM-G93")) {
            SetParameter("SM-G93X", 4096, 44100, 0);
        }
        else if (strModel.contains("SM-G95")) {
            SetParameter("SM-G95X", 4096, 44100, 0);
        }
        else if (strModel.contains("SM-G9")) {
            // Broadest key of this group; it catches whatever the more specific keys above let
            // through, at 1536 and 16000.
            SetParameter("SM-G9XX", 1536, 16000, 0);
        }
        else if (strModel.contains("SM-N90")) {
            SetParameter("SM-N90X", 1536, 44100, 0);
        }
        else if (strModel.contains("SM-N92")) {
            SetParameter("SM-N92X", 1536, 44100, 0);
        }
        else if (strModel.contains("SM-N95")) {
            SetParameter("SM-N95X", 2048, 44100, 0);
        }
        else if (strModel.contains("SM-N9")) {
            SetParameter("SM-N9XX", 4096, 44100, 0);
        }
        else if (strModel.contains("SM-T530")) {
            SetParameter("SM-T530", 1024, 44100, 0);
        }
        else if (strModel.contains("SM-T530")) {
            SetParameter("SM-T530", 2048, 44100, 0);
        }
        else if (strModel.contains("SM-A500")) {
            SetParameter("SM-A500", 2048, 44100, 0);
        }
        else if (strModel.contains("SM-J7")) {
            SetParameter("SM-J7", 2048, 16000, 0);
        }
        else if (strModel.contains("SM-T28")) {
            SetParameter("SM-T28", 2048, 44100, 0);
        }
        else if (strModel.contains("SM-A70")) {
            SetParameter("SM-A70X", 6144, 16000, 0);
            // noiseR is set below noise here: 2048 against 6144.
            SetNoiseR(2048);
        }
        else if (strModel.contains("SM-A71")) {
            SetParameter("SM-A71X", 6144, 22050, 0);
        }
        else if (strModel.contains("SM-A51")) {
            SetParameter("SM-A51X", 2048, 22050, 0);
        }
        else if (strModel.contains("SM-T58")) {
            SetParameter("SM-T58", 2048, 22050, 0);
        }
        else if (strModel.contains("SM-T805")) {
            SetParameter("SM-T805", 2048, 16000, 0);
        }
        else if(strModel.contains("SM-T81")) {
            SetParameter("SM-T815", 2048, 44100, 0);
        }
        else if(strModel.contains("SM-T82")) {
            SetParameter("SM-T825", 2048, 44100, 0);
        }
        else if(strModel.contains("SM-A53")) {
            SetParameter("SM-A53X", 8192, 44100, 0);
        }
        else
            return false;

        return true;
    }

    /**
     * First-match table; the stored model label is the table's text, not the device string, so
     * different devices matching one key share one label.
     */
    private static Boolean CheckMotolora() {
        if(strModel.contains("MB86")) {
            SetParameter("MB860", 8192, 8000, 0);
        }
        else if(strModel.contains("A853")) {
            SetParameter("A853", 8192, 16000, 0);
        }
        else if(strModel.contains("XT800W")) {
            SetParameter("XT800W", 8192, 16000, 0);
        }
        else if(strModel.contains("XT800C")) {
            SetParameter("XT800C", 8192, 16000, 0);
        }
        else if(strModel.contains("XT910")) {
            SetParameter("XT910", 8192, 16000, 0);
        }
        else if (strModel.contains("MZ601")) {
            SetParameter("MZ601", 8192, 44100, 0);
        }
        else
            return false;

        return true;
    }

    /**
     * Tried first in GetConfigure. The entry with the longer key precedes the entry whose key it
     * contains, so that model gets its own label instead of the broader one.
     */
    private static Boolean CheckGoolge() {
        if(strModel.contains("Nexus One")) {
            SetParameter("Nexus One", 2048, 8000, 0);
        }
        else if(strModel.contains("Galaxy Nexus")) {
            SetParameter("Galaxy Nexus", 8192, 44100, 0);
        }
        else if(strModel.contains("Nexus")) {
            SetParameter("Nexus", 8192, 44100, 0);
        }
        else if(strModel.contains("sdk")) {
            SetParameter("sdk", 8192, 8000, 0);
        }
        else
            return false;

        return true;
    }

    /**
     * First-match table. Three entries here record discard 5; apart from CheckLG's single 1, these
     * are the only nonzero discard values in any table. The key ending in 91 precedes the broader
     * 9 key, giving that model 12288 at 44100 with noiseR 4096 instead of 2048 at 16000 with
     * noiseR 2048.
     */
    private static Boolean CheckPantech() {
        if(strModel.contains("A600S")) {
            SetParameter("A600S", 8192, 44100, 0);
        }
        else if(strModel.contains("A650S")) {
            SetParameter("A650S", 2048, 44100, 0);
        }
        else if(strModel.contains("SKY IM-A650S")) {
            SetParameter("IM-A650S", 2048, 44100, 0);
        }
        else if(strModel.contains("IM-A760S")) {
            SetParameter("IM-A760S", 8192, 44100, 0);
        }
        else if(strModel.contains("IM-A740S")) {
            SetParameter("IM-A740S", 8192, 44100, 0);
        }
        else if(strModel.contains("IM-A730S")) {
            SetParameter("IM-A730S", 8192, 44100, 0);
        }
        else if(strModel.contains("IM-690S")) {
            SetParameter("IM-A690S", 8192, 44100, 0);
        }
        else if(strModel.contains("IM-A690L")) {
            SetParameter("IM-A690L", 8192, 44100, 0);
        }
        else if (strModel.contains("IM-A720L")) {
            SetParameter("IM-A720L", 8192, 44100, 5);
        }
        else if (strModel.contains("IM-A725L")) {
            SetParameter("IM-A725L", 8192, 44100, 5);
        }
        else if (strModel.contains("IM-T100K")) {
            SetParameter("IM-T100K", 8192, 44100, 0);
        }
        else if (strModel.contains("IM-A710K")) {
            SetParameter("IM-A710K", 8192, 44100, 5);
        }
        else if (strModel.contains("IM-A770K")) {
            SetParameter("IM-A770K", 8192, 44100, 0);
        }
        else if(strModel.contains("IM-A8")) {
            SetParameter("IM-A8XX", 2048, 16000, 0);
            SetNoiseR(2048);
        }
        else if (strModel.contains("IM-A91")) {
            SetParameter("IM-A91", 12288, 44100, 0);
            SetNoiseR( 4096);
        }
        else if(strModel.contains("IM-A9")) {
            SetParameter("IM-A9XX", 2048, 16000, 0);
            SetNoiseR(2048);
        }
        else
            return false;

        return true;
    }

    /**
     * Reached only after the Google, Samsung, Motorola, LG and Pantech checks have all returned
     * false, so a model containing a key from one of those tables never gets here.
     */
    private static Boolean CheckETC() {
        if(strModel.contains("A9191")) {
            SetParameter("Desire HD", 2048, 44100, 0);
        }
        else if(strModel.contains("HTC Desire")) {
            SetParameter("Desire", 8192, 44100, 0);
        }
        else if(strModel.contains("HTC Wildfire")) {
            SetParameter("Wildfire", 8192, 44100, 0);
        }
        else if(strModel.contains("Incredible S")) {
            SetParameter("Incredible", 2048, 44100, 0);
        }
        else if(strModel.contains("HTC-X315E")) {
            SetParameter("HTC-X315E", 4096, 44100, 0);
        }
        else if(strModel.contains("Sensation")) {
            SetParameter("Sensation", 8192, 44100, 0);
        }
        else if(strModel.contains("HTC Radier")) {
            SetParameter("HTC Radier", 8192, 44100, 0);
        }
        else if(strModel.contains("SK-S100")) {
            SetParameter("SK-S100", 2048, 44100, 0);
        }
        else if(strModel.contains("SK-S150")) {
            SetParameter("SK-S150", 2048, 44100, 0);
        }
        else if(strModel.contains("LT15i")) {
            SetParameter("LT15i", 2048, 44100, 0);
        }
        else if(strModel.contains("X10i")) {
            SetParameter("X10i", 2048, 44100, 0);
        }
        else if(strModel.contains("E10i")) {
            SetParameter("E10i", 8192, 44100, 0);
        }
        else if(strModel.contains("ST18i")) {
            SetParameter("ST18i", 8192, 44100, 0);
        }
        else if(strModel.contains("KM-S300")) {
            SetParameter("KM-S300", 8192, 44100, 0);
        }
        else if(strModel.contains("EV-S100")) {
            SetParameter("EV-S100", 8192, 44100, 0);
        }
        else if(strModel.contains("KM-S200")) {
            SetParameter("KM-S200", 8192, 44100, 0);
        }
        else if(strModel.contains("KM-S220")) {
            SetParameter("KM-S220", 8192, 44100, 0);
        }
        else if(strModel.contains("KM-S330")) {
            SetParameter("KM-S330", 8192, 44100, 0);
        }
        else if(strModel.contains("Dell Venue")) {
            SetParameter("Dell Venue", 1024, 44100, 0);
        }
        else if(strModel.contains("ILT-MX100")) {
            SetParameter("ILT-MX100", 8192, 44100, 0);
        }
        else if(strModel.contains("I-L1")) {
            SetParameter("I-L1", 8192, 8000, 0);
        }
        else if(strModel.contains("TG-L800")) {
            // CheckChipDevice writes the same first three values for this key and returns false.
            // If no earlier table matches, this branch then rewrites every key and adds noiseR
            // "2048", so chip lookups end with the same result as other lookups.
            SetParameter("TG-L800", 2048, 16000, 0);
            SetNoiseR(2048);
        }
        else if(strModel.contains("TG-L900")) {
            SetParameter("TG-L900", 2048, 16000, 0);
            SetNoiseR(4096);
        }
        else if(strModel.contains("AM-H200")) {
            SetParameter("AM-H200", 6144, 22050, 0);
        }
        else
            return false;

        return true;
    }

    /**
     * Last table tried before the default entry in GetConfigure.
     */
    private static Boolean CheckInternational() {
        if(strModel.contains("GT-I90")) {
            SetParameter("GT-I90", 4096, 44100, 0);
        }
        else if(strModel.contains("GT-I91")) {
            SetParameter("GT-I91", 8192, 44100, 0);
        }
        else if(strModel.contains("GT-I93")) {
            SetParameter("GT-I93", 8192, 44100, 0);
        }
        else if(strModel.contains("GT-I95")) {
            SetParameter("GT-I95", 16384, 44100, 0);
        }
        else if(strModel.contains("GT-P7500")) {
            SetParameter("GT-P7500", 4096, 44100, 0);
        }
        else if(strModel.contains("GT-P7300")) {
            SetParameter("GT-P7300", 8192, 44100, 0);
        }
        else if(strModel.contains("GT-P7320")) {
            SetParameter("GT-P7320", 8192, 44100, 0);
        }
        else if(strModel.contains("GT-N7105")) {
            SetParameter("GT-N7105", 8192, 44100, 0);
        }
        else if(strModel.contains("GT-N8000")) {
            SetParameter("GT-N8000", 4096, 44100, 0);
        }
        else if(strModel.contains("GT-N8020")) {
            SetParameter("GT-N8020", 16384, 44100, 0);
        }
        else if(strModel.contains("GT-N8013")) {
            SetParameter("GT-N8013", 16384, 44100, 0);
        }
        else if(strModel.contains("GT-P5100")) {
            SetParameter("GT-P5100", 4096, 44100, 0);
        }
        else if (strModel.contains("SM-T531")) {
            SetParameter("SM-T531", 2048, 44100, 0);
        }
        else if (strModel.contains("SM-T211")) {
            SetParameter("SM-T211", 2048, 22050, 0);
        }
        else if (strModel.contains("GT-I85")) {
            SetParameter("GT-I85XX", 4096, 16000, 0);
        }
        else if (strModel.contains("ET1")) {
            SetParameter("ET1", 4096, 22050, 0);
        }
        else if (strModel.contains("SO-01")) {
            SetParameter("SO-01", 2048, 44100, 0);
        }
        else if (strModel.contains("Lenovo S8")) {
            SetParameter("Lenovo S8XX", 2048, 16000, 0);
        }
        else if (strModel.contains("SGH-I337")) {
            SetParameter("SGH-I337", 16384, 44100, 0);
        }
        else if(strModel.contains("HM N")) {
            // Must precede the entry below. Both keys begin with "HM ", so a model containing "HM
            // N" would otherwise get noise 12288 instead of 2048.
            SetParameter("HM NOTE", 2048, 22050, 0);
            SetNoiseR(2048);
        }
        else if (strModel.contains("HM ")) {
            // The trailing space is part of the key, so only models with a space after those two
            // letters reach this entry.
            SetParameter("REDMI", 12288, 22050, 0);
            SetNoiseR(12288);
        }
        else
            return false;

        return true;
    }

    /**
     * Consulted only for DECODE_CHIP and before the other tables, so its entries take precedence
     * for that decode type. For example, a model containing the second key gets noise 4096 and
     * noiseR 10240 here, where CheckSamsung would record 8192 with noiseR 0.
     */
    private static Boolean CheckChipDevice() {
        if(strModel.contains("LG-F180S")) {
            SetParameter("LG-F180S", 10240, 44100, 0);
            SetNoiseR(10240);
        }
        else if(strModel.contains("SHV-E170K")) {
            SetParameter("SHV-E170K", 4096, 44100, 0);
            SetNoiseR(10240);
        }
        else if(strModel.contains("TG-L800")) {
            // parameters are set, but the lookup still continues with the other checks
            SetParameter("TG-L800", 2048, 16000, 0);
            return false;
        }
        else
            return false;

        return true;
    }

    /**
     * Runs the checks in a fixed order and returns the shared map as soon as one reports a match.
     * Every path ends after SetParameter has run, so all six keys are rewritten on each call. A
     * model matching keys in two tables takes the earlier table's entry. It requires prior
     * initialisation, because the checks call contains on strModel and SetParameter writes into
     * configure.
     */
    public static HashMap<String, String> GetConfigure(byte bType) {
        Log.e("FPLib", strModel+","+osVersion+ "type:"+bType);
        // For chip decoding, a true result ends the lookup. A false one, even after
        // CheckChipDevice has already written parameters, falls through to the general tables,
        // which then overwrite them.
        if(bType==DECODE_CHIP) {
            if (CheckChipDevice())
                return configure;
        }

        if(CheckGoolge())
            return configure;
        if(CheckSamsung())
            return configure;
        if(CheckMotolora())
            return configure;
        if(CheckLG())
            return configure;

        if(CheckPantech())
            return configure;
        if(CheckETC())
            return configure;
        if(CheckInternational())
            return configure;

        // Default when no table matches: the raw model string becomes the label, with noise 4096,
        // sampling 16000 and discard 0, so samplingRate becomes 16000.
        SetParameter(strModel, 4096, 16000, 0);
        return configure;
    }

    /**
     * Must run before GetConfigure or getDummyCount. It allocates a new map, so any map returned
     * earlier keeps its last contents and no longer sees later lookups.
     */
    public static void InitAndroidDevice(String model, int osVersion)
    {
        strModel = model;
        DeviceParameterConfig.osVersion = osVersion;
        configure = new HashMap<String, String>();
    }

    /**
     * Overrides the 256 that SetParameter writes for frameSize; like SetNoiseR, it only lasts if
     * called after SetParameter.
     */
    private static void SetFrameSize(int size) {
        configure.put("frameSize", Integer.toString(size));
    }

    private static void SetNoiseR(int count) {
        configure.put("noiseR", Integer.toString(count));
    }

    /**
     * Writes all six keys as decimal strings, resetting noiseR to "0" and frameSize to "256", and
     * copies sampling into samplingRate. For example, arguments 8192, 44100, 0 leave noise "8192",
     * sampling "44100", discard "0", and getSamplingRate returning 44100.
     */
    private static void SetParameter(String model, int noise, int sampling, int discard) {
        android.util.Log.e("FP SDK", model+","+noise+","+sampling+","+discard);
        configure.put("model", model);
        configure.put("noise", Integer.toString(noise));
        configure.put("sampling", Integer.toString(sampling));
        configure.put("discard", Integer.toString(discard));
        configure.put("noiseR", Integer.toString(0));
        configure.put("frameSize", Integer.toString(256));
        samplingRate = sampling;
    }

    /**
     * Reflects only the most recent GetConfigure call; before any lookup it returns the initial
     * 44100.
     */
    public static int getSamplingRate() {
        return samplingRate;
    }

    public static String getVersion() {
        String version = "V1.60";
        return version;
    }

    /**
     * The count is 6 for every model; strModel only appears in the log message, where an
     * uninitialised value prints as "null".
     */
    public static byte getPreambleCount()
    {
        int count = 6;

        Log.e(LOG_TAG, strModel + ":getPreambleCount=>" + count);
        return (byte) count;
    }

    public static byte getDummyCount()
    {
        byte count;
        // Chooses 44 when the model contains one of four keys or osVersion is 21 or more,
        // otherwise 12. For example, an unlisted model with osVersion 19 gets 12, and the same
        // model with 21 gets 44.
        if(strModel.contains("SM-G9") || strModel.contains("SM-N9") || strModel.contains("E330") || strModel.contains("E300")||osVersion >=21) {
            count = 44;
        }
        else
            count = 12;

        return count;
    }

    /**
     * Reads Build.MODEL rather than strModel, so the result follows the actual device even if
     * InitAndroidDevice was given another model. The default is 44100, and three keys give 9600.
     * The first key gives 44100 only when SDK_INT is 24 or higher, otherwise 9600.
     */
    public static int getSamplingForOutput()
    {
        int sampling = 9600;
        if(Build.MODEL.contains("SM-G93")) {
            sampling = Build.VERSION.SDK_INT >= 24 ? 44100 : 9600;
        }
        else if(Build.MODEL.contains("SM-N93")) {
            sampling = 9600;
        }
        else if(Build.MODEL.contains("LGM-K121")){
            sampling = 9600;
        }
        else if(Build.MODEL.contains("LGM-X320")){
            sampling = 9600;
        }
        else
            sampling=44100;

        Log.e("FP_SDK", "getSamplingForOutput:"+sampling);
        return sampling;
    }

    /**
     * Like getSamplingForOutput, this reads Build.MODEL and Build.VERSION.SDK_INT directly rather
     * than the stored model.
     */
    public static int getPluseTypeForOutput()
    {
        int pulse_type = 0;

        if(Build.MODEL.contains("SM-G93") && Build.VERSION.SDK_INT >= 24) {
            pulse_type = 2;
        }
        else if(Build.MODEL.contains("SM-N93")) {
            pulse_type = 2;
        }
        else
            pulse_type = 2;

        return pulse_type;
    }

    /**
     * Adjusts a caller-supplied maximum by the model from Build.MODEL. The first matching branch
     * wins, and any unmatched model loses 1. With maxVol 15, branch results in order are: 15, 11,
     * 15, 13, 13, 13, 15, 13, 12, 14, 7, and 14 for the default.
     */
    public static int getMaxVolume(int maxVol)
    {
        String model = Build.MODEL;
        int correctedVol = maxVol;

        if(model.contains("LG-F120") || model.contains("SHV-E160")|| model.contains("SHV-E120")) {
            correctedVol = maxVol;
        }
        else if(model.contains("LG-F5") || model.contains("LG-F4") || model.contains("LG-F6")) {
            correctedVol = maxVol - 4;
        }
        else if(model.contains("SM-N90")) {
            correctedVol = maxVol;
        }
        else if(model.contains("SM-N9")) {
            correctedVol = maxVol-2;
        }
        else if(model.contains("SM-G93") || model.contains("SM-N93")) {
            // This value is fixed and does not depend on maxVol.
            correctedVol = 13;
        }
        else if(model.contains("SM-G9")) {
            correctedVol = maxVol-2;
        }
        else if(model.contains("IM-A87")){
            correctedVol = maxVol;
        }
        else if(model.contains("IM-A8")){
            correctedVol = maxVol-2;
        }
        else if(model.contains("LGM-K121")){
            correctedVol = maxVol-3;
        }
        else if(model.contains("HTC One S")){
            correctedVol = maxVol-1;
        }
        else if(model.contains("LGM-X401")||model.contains("LGM-X320")||model.contains("LGM-K121")||model.contains("LG-F820")){
            // Integer division rounds down, so 15 becomes 7 and 14 becomes 7.
            correctedVol = maxVol/2;
        }
        else
            correctedVol = maxVol-1;

        Log.e("FP_SDK", "MaxVol: " + maxVol + " => " + correctedVol);
        return correctedVol;
    }
}
