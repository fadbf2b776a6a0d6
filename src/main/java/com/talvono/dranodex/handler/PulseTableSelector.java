/*
 * Keeps per-device tables of ten-value rows and hands one row at a time to callers. setPulseTable
 * matches a model string by substring, stores it in strModel, records how many rows that device
 * may use in maxTableCount and resets curTableIndex to 0. GetTable then clamps a requested index
 * into that range, stores it back in curTableIndex, and picks a row by matching strModel again
 * against a second, longer chain of substrings. All of this state is static and shared, so
 * setPulseTable, called directly or through the constructor, must run before GetTable or
 * GetCurrentTable, and each call to it replaces the selection for every user.
 */
package com.talvono.dranodex.handler;

import android.util.Log;

/**
 * Every table is a flat int array read in rows of ten. Indices 4 and 5 mostly hold multiples of
 * preamble and lastamble, and index 7 takes 0, 8000, 16000, 22050 or 44100 across the tables.
 * Multi-row tables are read at offset index*10. Arrays with an _NN or TableNN suffix hold one row
 * each, and GetTable chooses among them with a switch on the index.
 */
public class PulseTableSelector {
	/**
	 * Base values for indices 4 and 5 of most rows. They must stay declared above the tables,
	 * because Java rejects a forward reference to a later static field in a static initializer.
	 * The tables compute their products once, at class initialization, so reassigning preamble
	 * later would not change any row; for example, preamble*5 is stored as 60 in HM_NOTE_Table.
	 */
	private static int preamble = 12;
	/**
	 * Tables multiply this by 2, 3, 4 or 5, giving 16, 24, 32 or 40 at index 5; HM1SWTable's
	 * lastamble*3, for instance, is stored as 24.
	 */
	private static int lastamble = 8;
	/**
	 * Four identical rows, read by offset for TG-L900 models; unlike most tables this one is
	 * package-private.
	 */
	static int[] TGL900Table = {
		500,1500,500,3000,preamble,lastamble,0,0,0,0,
		500,1500,500,3000,preamble,lastamble,0,0,0,0,
		500,1500,500,3000,preamble,lastamble,0,0,0,0,
		500,1500,500,3000,preamble,lastamble,0,0,0,0
	};

	/**
	 * Six single-row arrays for SM-N92 codes; they differ only at index 9, which rises from 1536
	 * in Table00 to 6144 in Table05.
	 */
	private static int[] SMN92XSTable00 = {
		300, 900,300,1800,preamble,lastamble,0,44100,0,1536
	};

	private static int[] SMN92XSTable01 = {
		300, 900,300,1800,preamble,lastamble,0,44100,0,2048
	};

	private static int[] SMN92XSTable02 = {
		300, 900,300,1800,preamble,lastamble,0,44100,0,2560
	};

	private static int[] SMN92XSTable03 = {
		300, 900,300,1800,preamble,lastamble,0,44100,0,3072
	};

	private static int[] SMN92XSTable04 = {
		300, 900,300,1800,preamble,lastamble,0,44100,0,4096
	};

	private static int[] SMN92XSTable05 = {
		300, 900,300,1800,preamble,lastamble,0,44100,0,6144
	};

	/**
	 * LG-F240 arrays: _00 equals _01 and _02 equals _03, and the second pair differs from the
	 * first only by 128 at index 8.
	 */
	private static int[] LG_F240_00 = {
		1200, 1200,1200,3000,preamble, lastamble, 0, 16000,0, 6144
	};

	private static int[] LG_F240_01 = {
		1200, 1200,1200,3000,preamble, lastamble, 0, 16000,0, 6144
	};


	private static int[] LG_F240_02 = {
		1200, 1200,1200,3000,preamble, lastamble, 0, 16000,128, 6144
	};

	private static int[] LG_F240_03 = {
		1200, 1200,1200,3000,preamble, lastamble, 0, 16000,128, 6144
	};

	/**
	 * Eight rows for SM-T211, SM-T2 and SM-T1 models. Indices 4 and 5 are the literals 8 and 16,
	 * not preamble and lastamble, so they keep these values if those bases change. Rows 4 to 7
	 * repeat the first seven values of rows 0 to 3 but end in 22050, 128, 2048 instead of 0, 0,
	 * 8192.
	 */
	private static int[] SMT211Table = {
		// 펄스파형
		1500,  200, 3000, 200, 8, 16, 0, 0, 0, 8192,
		1500,  250, 3000, 250, 8, 16, 0, 0, 0, 8192,
		1000,  200, 2000, 200, 8, 16, 0, 0, 0, 8192,
		1500,  200, 3000, 200, 8, 16, 0, 0, 0, 8192,

		1500,  200, 3000, 200, 8, 16, 0, 22050,128,2048,
		1500,  250, 3000, 250, 8, 16, 0, 22050,128,2048,
		1000,  200, 2000, 200, 8, 16, 0, 22050,128,2048,
		1500,  200, 3000, 200, 8, 16, 0, 22050,128,2048
	};

	/**
	 * Five rows for SM-T531, GT-N8000, GT-N8013 and GT-P5100. Row 0 has 8 at index 4 and 0 at
	 * index 6; the other four rows have 4 at index 4 and 8 at index 6.
	 */
	private static int[] SMT531Table = {
		250,  250,  250, 250, 8, 4, 0, 0, 0, 0,
		230,  230,  450, 450, 4, 4, 8, 0, 0, 0,
		250,  250,  480, 480, 4, 4, 8, 0, 0, 0,
		300,  300,  500, 500, 4, 4, 8, 0, 0, 0,
		300,  300,  300, 900, 4, 4, 8, 0, 0, 0
	};

	/**
	 * HTC One_M8 rows: rows 0 to 3 have 44100 at index 7 and rows 4 to 7 have 22050. Within each
	 * half, index 9 steps through 2048, 4096, 6144 and 8192.
	 */
	private static int[] HTCOneN8Table = {
		// 펄스파형
		1000,  900, 1000, 2000, preamble, lastamble, 0, 44100, 0, 2048,
		1000,  900, 1000, 2000, preamble, lastamble, 0, 44100, 0, 4096,
		1000,  900, 1000, 2000, preamble, lastamble, 0, 44100, 0, 6144,
		1000,  900, 1000, 2000, preamble, lastamble, 0, 44100, 0, 8192,

		1000,  900, 1000, 2000, preamble, lastamble, 0, 22050, 0, 2048,
		1000,  900, 1000, 2000, preamble, lastamble, 0, 22050, 0, 4096,
		1000,  900, 1000, 2000, preamble, lastamble, 0, 22050, 0, 6144,
		1000,  900, 1000, 2000, preamble, lastamble, 0, 22050, 0, 8192
	};


	/**
	 * Eight HM 1SW rows that differ only at index 9, which runs from 2048 to 6144; lastamble*3
	 * puts 24 at index 5.
	 */
	private static int[] HM1SWTable = {
		// 펄스파형
		1200,  800, 1200, 2800, preamble, lastamble*3, 0,  22050, 128,2048,
		1200,  800, 1200, 2800, preamble, lastamble*3, 0,  22050, 128,2560,
		1200,  800, 1200, 2800, preamble, lastamble*3, 0,  22050, 128,3072,
		1200,  800, 1200, 2800, preamble, lastamble*3, 0,  22050, 128,4096,
		1200,  800, 1200, 2800, preamble, lastamble*3, 0,  22050, 128,4608,
		1200,  800, 1200, 2800, preamble, lastamble*3, 0,  22050, 128,5120,
		1200,  800, 1200, 2800, preamble, lastamble*3, 0,  22050, 128,5632,
		1200,  800, 1200, 2800, preamble, lastamble*3, 0,  22050, 128,6144
	};

	/**
	 * Same shape as HM1SWTable, but with preamble*5 (60) at index 4 and lastamble*5 (40) at index
	 * 5.
	 */
	private static int[] HM_NOTE_Table = {
		// 펄스파형
		1200,  800, 1200, 2800, preamble*5, lastamble*5, 0,  22050, 128,2048,
		1200,  800, 1200, 2800, preamble*5, lastamble*5, 0,  22050, 128,2560,
		1200,  800, 1200, 2800, preamble*5, lastamble*5, 0,  22050, 128,3072,
		1200,  800, 1200, 2800, preamble*5, lastamble*5, 0,  22050, 128,4096,
		1200,  800, 1200, 2800, preamble*5, lastamble*5, 0,  22050, 128,4608,
		1200,  800, 1200, 2800, preamble*5, lastamble*5, 0,  22050, 128,5120,
		1200,  800, 1200, 2800, preamble*5, lastamble*5, 0,  22050, 128,5632,
		1200,  800, 1200, 2800, preamble*5, lastamble*5, 0,  22050, 128,6144
	};

	/**
	 * Six rows for IM-A8 codes and for IM-A9 codes other than IM-A91. Rows 3 to 5 repeat rows 0 to
	 * 2 with 128 added at index 8.
	 */
	private static int[] IMA8XXTable = {
		// 펄스파형
		500, 1500,500, 3000, preamble, lastamble, 0, 16000, 0,1536,
		500, 1500,500, 3000, preamble, lastamble, 0, 16000, 0,1792,
		500, 1500,500, 3000, preamble, lastamble, 0, 16000, 0,2048,
		500, 1500,500, 3000, preamble, lastamble, 0, 16000, 128,1536,
		500, 1500,500, 3000, preamble, lastamble, 0, 16000, 128,1792,
		500, 1500,500, 3000, preamble, lastamble, 0, 16000, 128,2048
	};

	/**
	 * IM-A91 arrays come in equal pairs, with 12288, then 10240, then 8192 at index 9.
	 */
	private static int[] IMA9XX_00 = {
		500, 1500,500, 3000, preamble, lastamble, 0, 44100, 0, 12288
	};

	private static int[] IMA9XX_01 = {
		500, 1500,500, 3000, preamble, lastamble, 0, 44100, 0, 12288
	};

	private static int[] IMA9XX_02 = {
		500, 1500,500, 3000, preamble, lastamble, 0, 44100, 0, 10240
	};

	private static int[] IMA9XX_03 = {
		500, 1500,500, 3000, preamble, lastamble, 0, 44100, 0, 10240
	};

	private static int[] IMA9XX_04 = {
		500, 1500,500, 3000, preamble, lastamble, 0, 44100, 0, 8192
	};

	private static int[] IMA9XX_05 = {
		500, 1500,500, 3000, preamble, lastamble, 0, 44100, 0, 8192
	};


	/**
	 * Four identical arrays shared by TG-L800 and AM-H200, so the index makes no difference for
	 * those models.
	 */
	private static int[] TGL800_00 = {
		1200, 1200,1200,3000,preamble, lastamble, 0, 16000,0, 3072
	};

	private static int[] TGL800_01 = {
		1200, 1200,1200,3000,preamble, lastamble, 0, 16000,0, 3072
	};


	private static int[] TGL800_02 = {
		1200, 1200,1200,3000,preamble, lastamble, 0, 16000,0, 3072
	};

	private static int[] TGL800_03 = {
		1200, 1200,1200,3000,preamble, lastamble, 0, 16000,0, 3072
	};

	/**
	 * Seven TC55 arrays, each with preamble*3 (36) at index 4; index 7 is 22050, 44100 or 8000
	 * depending on the array.
	 */
	private static int[] TC55Table00 = {
		800, 800,800,2400,preamble*3, lastamble, 0, 22050,0, 8192
	};

	private static int[] TC55Table01 = {
		500, 1500,500,1500,preamble*3, lastamble, 0, 22050,0, 10240
	};

	private static int[] TC55Table02 = {
		600, 900,600,2100,preamble*3, lastamble, 0, 22050,0, 16384
	};

	private static int[] TC55Table03 = {
		300, 1500,300,3000,preamble*3, lastamble, 0, 44100,0, 8192
	};

	private static int[] TC55Table04 = {
		800, 800,800,2400,preamble*3, lastamble, 0, 44100,0, 12288
	};

	private static int[] TC55Table05 = {
		300, 1500,300,3000,preamble*3, lastamble, 0, 8000,0, 8192
	};

	private static int[] TC55Table06 = {
		500, 1500,500,3000,preamble*3, lastamble, 0, 8000,0, 8192
	};

	/**
	 * GT-P3 arrays: 00 to 02 use preamble*2 (24) at index 4 and 03 to 06 use preamble*3 (36); all
	 * seven have lastamble*2 (16) at index 5.
	 */
	private static int[] GTP31Table00 = {
		300, 1500,300,3000,preamble*2, lastamble*2, 0, 22050,0, 6656
	};

	private static int[] GTP31Table01 = {
		300, 1500,300,3000,preamble*2, lastamble*2, 0, 22050,0, 8192
	};

	private static int[] GTP31Table02 = {
		300, 1500,300,3000,preamble*2, lastamble*2, 0, 22050,0, 10240
	};

	private static int[] GTP31Table03 = {
		500, 1500,500,3000,preamble*3, lastamble*2, 0, 22050,0, 2560
	};

	private static int[] GTP31Table04 = {
		500, 1500,500,3000,preamble*3, lastamble*2, 0, 22050,0, 4096
	};

	private static int[] GTP31Table05 = {
		500, 1500,500,3000,preamble*3, lastamble*2, 0, 22050,0, 6144
	};

	private static int[] GTP31Table06 = {
		500, 1500,500,3000,preamble*3, lastamble*2, 0, 22050,0, 8192
	};


	/**
	 * Four identical rows for SM-T805.
	 */
	static int[] SMT805Table = {
		// 펄스파형
		300, 900,300,1800,preamble,lastamble,0,16000,0, 2048,
		300, 900,300,1800,preamble,lastamble,0,16000,0, 2048,
		300, 900,300,1800,preamble,lastamble,0,16000,0, 2048,
		300, 900,300,1800,preamble,lastamble,0,16000,0, 2048
	};

	/**
	 * Serve SM-T8 codes not caught by the SM-T805, SM-T81 or SM-T82 branches. All six share 6144
	 * at index 9 and differ only in the first four values.
	 */
	private static int[] SMT8Table00 = {
		300, 900,300,1800,preamble,lastamble,0,44100,0, 6144
	};

	private static int[] SMT8Table01 = {
		600, 900,600,2100,preamble,lastamble,0,44100,0, 6144
	};

	private static int[] SMT8Table02 = {
		1000, 900,1000,2000,preamble,lastamble,0,44100,0, 6144
	};

	private static int[] SMT8Table03 = {
		300, 1500,300,3000,preamble,lastamble,0,44100,0, 6144
	};

	private static int[] SMT8Table04 = {
		500, 1500,500,3000,preamble,lastamble,0,44100,0, 6144
	};

	private static int[] SMT8Table05 = {
		800, 800,800,2400,preamble,lastamble,0,44100,0, 6144
	};

	/**
	 * LG-F54 arrays: 00 to 03 use 300/900/300/1800 with 2048 to 4096 at index 9, and 04 and 05 use
	 * 500/1500/500/3000 with 3072 and 4096.
	 */
	private static int[] LGF54X_00 = {
		300, 900,300,1800,preamble, lastamble, 0, 44100,0, 2048
	};
	private static int[] LGF54X_01 = {
		300, 900,300,1800,preamble, lastamble, 0, 44100,0, 2560
	};
	private static int[] LGF54X_02 = {
		300, 900,300,1800,preamble, lastamble, 0, 44100,0, 3072
	};
	private static int[] LGF54X_03 = {
		300, 900,300,1800,preamble, lastamble, 0, 44100,0, 4096
	};
	private static int[] LGF54X_04 = {
		500, 1500,500,3000,preamble, lastamble, 0, 44100,0, 3072
	};
	private static int[] LGF54X_05 = {
		500, 1500,500,3000,preamble, lastamble, 0, 44100,0, 4096
	};

	/**
	 * Shared by LG-F4, LG-F5, LG-F6 and LG-F200 codes that have no closer match; only index 9
	 * differs, rising from 8192 to 24576.
	 */
	private static int[] LGF5XX_00 = {
		500, 1500,500,3000,preamble, lastamble, 0, 44100,0, 8192
	};
	private static int[] LGF5XX_01 = {
		500, 1500,500,3000,preamble, lastamble, 0, 44100,0, 12288
	};
	private static int[] LGF5XX_02 = {
		500, 1500,500,3000,preamble, lastamble, 0, 44100,0, 18432
	};
	private static int[] LGF5XX_03 = {
		500, 1500,500,3000,preamble, lastamble, 0, 44100,0, 20480
	};
	private static int[] LGF5XX_04 = {
		500, 1500,500,3000,preamble, lastamble, 0, 44100,0, 22528
	};
	private static int[] LGF5XX_05 = {
		500, 1500,500,3000,preamble, lastamble, 0, 44100,0, 24576
	};

	/**
	 * Four identical rows for SM-N95.
	 */
	static int[] SMN95XTable = {
		300, 1500,500,3000,preamble*3, lastamble*2, 0, 44100,0, 2048,
		300, 1500,500,3000,preamble*3, lastamble*2, 0, 44100,0, 2048,
		300, 1500,500,3000,preamble*3, lastamble*2, 0, 44100,0, 2048,
		300, 1500,500,3000,preamble*3, lastamble*2, 0, 44100,0, 2048
	};

	/**
	 * For SM-N9 codes outside the N90, N92, N93 and N95 branches; only index 9 differs across the
	 * six arrays.
	 */
	private static int[] SMN9XX_00 = {
		500, 1500,500,3000,preamble, lastamble, 0, 44100,0, 2048
	};
	private static int[] SMN9XX_01 = {
		500, 1500,500,3000,preamble, lastamble, 0, 44100,0, 3072
	};
	private static int[] SMN9XX_02 = {
		500, 1500,500,3000,preamble, lastamble, 0, 44100,0, 4096
	};
	private static int[] SMN9XX_03 = {
		500, 1500,500,3000,preamble, lastamble, 0, 44100,0, 7168
	};
	private static int[] SMN9XX_04 = {
		500, 1500,500,3000,preamble, lastamble, 0, 44100,0, 6144
	};
	private static int[] SMN9XX_05 = {
		500, 1500,500,3000,preamble, lastamble, 0, 44100,0, 8192
	};

	/**
	 * Shared by SM-G9 codes without a closer match, SM-G6 and SHV-E250; only index 9 differs, from
	 * 1536 to 5120.
	 */
	private static int[] SMG9XX_00 = {
		500, 1500,500,3000,preamble, lastamble, 0, 16000,0, 1536
	};
	private static int[] SMG9XX_01 = {
		500, 1500,500,3000,preamble, lastamble, 0, 16000,0, 2048
	};
	private static int[] SMG9XX_02 = {
		500, 1500,500,3000,preamble, lastamble, 0, 16000,0, 2560
	};
	private static int[] SMG9XX_03 = {
		500, 1500,500,3000,preamble, lastamble, 0, 16000,0, 3072
	};
	private static int[] SMG9XX_04 = {
		500, 1500,500,3000,preamble, lastamble, 0, 16000,0, 4096
	};
	private static int[] SMG9XX_05 = {
		500, 1500,500,3000,preamble, lastamble, 0, 16000,0, 5120
	};

	/**
	 * Six identical arrays for SM-G90 codes other than SM-G906 and SM-G900.
	 */
	private static int[] SMG90X_00 = {
		300, 900,300,1800,preamble*5, lastamble*2, 0, 44100,0, 1536
	};
	private static int[] SMG90X_01 = {
		300, 900,300,1800,preamble*5, lastamble*2, 0, 44100,0, 1536
	};
	private static int[] SMG90X_02 = {
		300, 900,300,1800,preamble*5, lastamble*2, 0, 44100,0, 1536
	};
	private static int[] SMG90X_03 = {
		300, 900,300,1800,preamble*5, lastamble*2, 0, 44100,0, 1536
	};
	private static int[] SMG90X_04 = {
		300, 900,300,1800,preamble*5, lastamble*2, 0, 44100,0, 1536
	};
	private static int[] SMG90X_05 = {
		300, 900,300,1800,preamble*5, lastamble*2, 0, 44100,0, 1536
	};

	private static int[] SMG900K_00 = {
		300, 1500,300,3000,preamble*5, lastamble*2, 0, 44100,0, 1024
	};
	private static int[] SMG900K_01 = {
		300, 1500,300,3000,preamble*5, lastamble*2, 0, 44100,0, 1024
	};
	private static int[] SMG900K_02 = {
		300, 1500,300,3000,preamble*5, lastamble*2, 0, 44100,0, 1024
	};
	private static int[] SMG900K_03 = {
		300, 1500,300,3000,preamble*5, lastamble*2, 0, 44100,0, 1024
	};
	private static int[] SMG900K_04 = {
		300, 1500,300,3000,preamble*5, lastamble*2, 0, 44100,0, 1024
	};
	private static int[] SMG900K_05 = {
		300, 1500,300,3000,preamble*5, lastamble*2, 0, 44100,0, 1024
	};
	/**
	 * Six identical arrays shared by SM-G906 and SM-G900.
	 */
	private static int[] SMG906_00 = {
		1200, 800,1200,2800,preamble*5, lastamble*2, 0, 22050,128, 1024
	};
	private static int[] SMG906_01 = {
		1200, 800,1200,2800,preamble*5, lastamble*2, 0, 22050,128, 1024
	};
	private static int[] SMG906_02 = {
		1200, 800,1200,2800,preamble*5, lastamble*2, 0, 22050,128, 1024
	};
	private static int[] SMG906_03 = {
		1200, 800,1200,2800,preamble*5, lastamble*2, 0, 22050,128, 1024
	};
	private static int[] SMG906_04 = {
		1200, 800,1200,2800,preamble*5, lastamble*2, 0, 22050,128, 1024
	};
	private static int[] SMG906_05 = {
		1200, 800,1200,2800,preamble*5, lastamble*2, 0, 22050,128, 1024
	};
	/**
	 * Six identical arrays for SM-N90 codes.
	 */
	private static int[] SMN90X_00 = {
		500, 500,1000,1500,preamble*5, lastamble*5, 0, 44100,0, 4096
	};
	private static int[] SMN90X_01 = {
		500, 500,1000,1500,preamble*5, lastamble*5, 0, 44100,0, 4096
	};
	private static int[] SMN90X_02 = {
		500, 500,1000,1500,preamble*5, lastamble*5, 0, 44100,0, 4096
	};
	private static int[] SMN90X_03 = {
		500, 500,1000,1500,preamble*5, lastamble*5, 0, 44100,0, 4096
	};
	private static int[] SMN90X_04 = {
		500, 500,1000,1500,preamble*5, lastamble*5, 0, 44100,0, 4096
	};
	private static int[] SMN90X_05 = {
		500, 500,1000,1500,preamble*5, lastamble*5, 0, 44100,0, 4096
	};

	/**
	 * Four rows for SM-G935, all with 0 at index 7; rows 0 and 1 end in 32768 and rows 2 and 3 end
	 * in 4096.
	 */
	static int[] SMG935XTable = {
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 0,0, 32768,
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 0,0, 32768,
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 0,0, 4096,
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 0,0, 4096
	};

	/**
	 * Six identical arrays shared by SM-G93, SM-N935 and SM-N93 codes; preamble*8 is stored as 96
	 * and lastamble*4 as 32.
	 */
	private static int[] SMG93X_00 = {
		300, 900,300,1800,preamble*8, lastamble*4, 0, 44100,0, 1536
	};
	private static int[] SMG93X_01 = {
		300, 900,300,1800,preamble*8, lastamble*4, 0, 44100,0, 1536
	};
	private static int[] SMG93X_02 = {
		300, 900,300,1800,preamble*8, lastamble*4, 0, 44100,0, 1536
	};
	private static int[] SMG93X_03 = {
		300, 900,300,1800,preamble*8, lastamble*4, 0, 44100,0, 1536
	};
	private static int[] SMG93X_04 = {
		300, 900,300,1800,preamble*8, lastamble*4, 0, 44100,0, 1536
	};
	private static int[] SMG93X_05 = {
		300, 900,300,1800,preamble*8, lastamble*4, 0, 44100,0, 1536
	};

	/**
	 * For SHV-E310 and GT-I85; index 9 rises by 512 per array, from 4608 to 7168.
	 */
	private static int[] SHVE310_00 = {
		300, 900,300,1800,preamble, lastamble*2, 0, 16000,128, 4608
	};
	private static int[] SHVE310_01 = {
		300, 900,300,1800,preamble, lastamble*2, 0, 16000,128, 5120
	};
	private static int[] SHVE310_02 = {
		300, 900,300,1800,preamble, lastamble*2, 0, 16000,128, 5632
	};
	private static int[] SHVE310_03 = {
		300, 900,300,1800,preamble, lastamble*2, 0, 16000,128, 6144
	};
	private static int[] SHVE310_04 = {
		300, 900,300,1800,preamble, lastamble*2, 0, 16000,128, 6656
	};
	private static int[] SHVE310_05 = {
		300, 900,300,1800,preamble, lastamble*2, 0, 16000,128, 7168
	};


	/**
	 * Four identical SM-J7 arrays.
	 */
	private static int[] SMJ700_00 = {
		300, 900,300,1800,preamble, lastamble, 0, 16000,0, 2048
	};
	private static int[] SMJ700_01 = {
		300, 900,300,1800,preamble, lastamble, 0, 16000,0, 2048
	};
	private static int[] SMJ700_02 = {
		300, 900,300,1800,preamble, lastamble, 0, 16000,0, 2048
	};
	private static int[] SMJ700_03 = {
		300, 900,300,1800,preamble, lastamble, 0, 16000,0, 2048
	};


	/**
	 * Redmi Note 2 arrays: 00 to 02 use 500/1500/500/3000 and 03 to 05 use 300/900/300/1800. Index
	 * 9 runs 4096, 6144, 8192, 10240, 12288 and then 2048.
	 */
	private static int[] RedmiNote2_00 = {
		500, 1500,500,3000,preamble*5, lastamble*5, 0, 22050,0, 4096
	};
	private static int[] RedmiNote2_01 = {
		500, 1500,500,3000,preamble*5, lastamble*5, 0, 22050,0, 6144
	};
	private static int[] RedmiNote2_02 = {
		500, 1500,500,3000,preamble*5, lastamble*5, 0, 22050,0, 8192
	};
	private static int[] RedmiNote2_03 = {
		300, 900,300,1800,preamble*5, lastamble*5, 0, 22050,0, 10240
	};
	private static int[] RedmiNote2_04 = {
		300, 900,300,1800,preamble*5, lastamble*5, 0, 22050,0, 12288
	};
	private static int[] RedmiNote2_05 = {
		300, 900,300,1800,preamble*5, lastamble*5, 0, 22050,0, 2048
	};

	/**
	 * Five identical arrays for SM-T280 codes.
	 */
	private static int[] SMT280_00 = {
		600, 900,600,2100,preamble, lastamble, 0, 44100,0, 1536
	};
	private static int[] SMT280_01 = {
		600, 900,600,2100,preamble, lastamble, 0, 44100,0, 1536
	};
	private static int[] SMT280_02 = {
		600, 900,600,2100,preamble, lastamble, 0, 44100,0, 1536
	};
	private static int[] SMT280_03 = {
		600, 900,600,2100,preamble, lastamble, 0, 44100,0, 1536
	};
	private static int[] SMT280_04 = {
		600, 900,600,2100,preamble, lastamble, 0, 44100,0, 1536
	};

	/**
	 * Five identical arrays for SM-T28 codes other than SM-T280; they combine preamble*5 (60) with
	 * plain lastamble (8).
	 */
	private static int[] SMT28X_00 = {
		200, 400,200,800,preamble*5, lastamble, 0, 44100,0, 1024
	};
	private static int[] SMT28X_01 = {
		200, 400,200,800,preamble*5, lastamble, 0, 44100,0, 1024
	};
	private static int[] SMT28X_02 = {
		200, 400,200,800,preamble*5, lastamble, 0, 44100,0, 1024
	};
	private static int[] SMT28X_03 = {
		200, 400,200,800,preamble*5, lastamble, 0, 44100,0, 1024
	};
	private static int[] SMT28X_04 = {
		200, 400,200,800,preamble*5, lastamble, 0, 44100,0, 1024
	};

	/**
	 * Six identical LG-F51 arrays, each with 24576 at index 9.
	 */
	private static int[] LGF510_00 = {
		500, 1500,500,3000,preamble, lastamble, 0, 44100,0, 24576
	};
	private static int[] LGF510_01 = {
		500, 1500,500,3000,preamble, lastamble, 0, 44100,0, 24576
	};
	private static int[] LGF510_02 = {
		500, 1500,500,3000,preamble, lastamble, 0, 44100,0, 24576
	};
	private static int[] LGF510_03 = {
		500, 1500,500,3000,preamble, lastamble, 0, 44100,0, 24576
	};
	private static int[] LGF510_04 = {
		500, 1500,500,3000,preamble, lastamble, 0, 44100,0, 24576
	};
	private static int[] LGF510_05 = {
		500, 1500,500,3000,preamble, lastamble, 0, 44100,0, 24576
	};

	/**
	 * Four identical rows for SM-A70.
	 */
	private static int[] SMA70XTable = {
		1000, 1000,1000,3000,preamble*5, lastamble, 0, 16000,0, 6144,
		1000, 1000,1000,3000,preamble*5, lastamble, 0, 16000,0, 6144,
		1000, 1000,1000,3000,preamble*5, lastamble, 0, 16000,0, 6144,
		1000, 1000,1000,3000,preamble*5, lastamble, 0, 16000,0, 6144
	};

	/**
	 * The suffixes start at 01 because GetTable maps index 0 to SMA71X_01. All six arrays hold the
	 * same values.
	 */
	private static int[] SMA71X_01 = {
		300, 1500,500,3000,preamble, lastamble, 0, 22050,0, 6144
	};
	private static int[] SMA71X_02 = {
		300, 1500,500,3000,preamble, lastamble, 0, 22050,0, 6144
	};
	private static int[] SMA71X_03 = {
		300, 1500,500,3000,preamble, lastamble, 0, 22050,0, 6144
	};
	private static int[] SMA71X_04 = {
		300, 1500,500,3000,preamble, lastamble, 0, 22050,0, 6144
	};
	private static int[] SMA71X_05 = {
		300, 1500,500,3000,preamble, lastamble, 0, 22050,0, 6144
	};
	private static int[] SMA71X_06 = {
		300, 1500,500,3000,preamble, lastamble, 0, 22050,0, 6144
	};

	/**
	 * Same values and the same numbering, one ahead of the index, as the SMA71X arrays.
	 */
	private static int[] SMA51X_01 = {
		300, 1500,500,3000,preamble, lastamble, 0, 22050,0, 6144
	};
	private static int[] SMA51X_02 = {
		300, 1500,500,3000,preamble, lastamble, 0, 22050,0, 6144
	};
	private static int[] SMA51X_03 = {
		300, 1500,500,3000,preamble, lastamble, 0, 22050,0, 6144
	};
	private static int[] SMA51X_04 = {
		300, 1500,500,3000,preamble, lastamble, 0, 22050,0, 6144
	};
	private static int[] SMA51X_05 = {
		300, 1500,500,3000,preamble, lastamble, 0, 22050,0, 6144
	};
	private static int[] SMA51X_06 = {
		300, 1500,500,3000,preamble, lastamble, 0, 22050,0, 6144
	};

	/**
	 * Four identical rows for LGM-G6.
	 */
	static int[] LGMG6XTable = {
		300, 1500,500,3000,preamble*2, lastamble*2, 0, 16000,0, 12288,
		300, 1500,500,3000,preamble*2, lastamble*2, 0, 16000,0, 12288,
		300, 1500,500,3000,preamble*2, lastamble*2, 0, 16000,0, 12288,
		300, 1500,500,3000,preamble*2, lastamble*2, 0, 16000,0, 12288
	};

	/**
	 * Four identical SM-T58 rows, each with 0 at index 7.
	 */
	static int[] SMT58XTable = {
		500, 1500,500,3000,preamble*5, lastamble*2, 0, 0,0, 1536,
		500, 1500,500,3000,preamble*5, lastamble*2, 0, 0,0, 1536,
		500, 1500,500,3000,preamble*5, lastamble*2, 0, 0,0, 1536,
		500, 1500,500,3000,preamble*5, lastamble*2, 0, 0,0, 1536
	};

	/**
	 * Five identical rows.
	 */
	static int[] SMA53XTable = {
		300, 900,300,1800,preamble, lastamble, 0, 44100,0, 8192,
		300, 900,300,1800,preamble, lastamble, 0, 44100,0, 8192,
		300, 900,300,1800,preamble, lastamble, 0, 44100,0, 8192,
		300, 900,300,1800,preamble, lastamble, 0, 44100,0, 8192,
		300, 900,300,1800,preamble, lastamble, 0, 44100,0, 8192
	};
	/**
	 * Four identical LG-F82 rows with indices 6 to 9 all zero.
	 */
	static int[] LGF82XXTable = {
		300, 900,300,1800,preamble, lastamble, 0, 0,0, 0,
		300, 900,300,1800,preamble, lastamble, 0, 0,0, 0,
		300, 900,300,1800,preamble, lastamble, 0, 0,0, 0,
		300, 900,300,1800,preamble, lastamble, 0, 0,0, 0
	};
	/**
	 * Four identical LG-F69 rows.
	 */
	static int[] LGF69XTable = {
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 44100,0, 8192,
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 44100,0, 8192,
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 44100,0, 8192,
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 44100,0, 8192
	};
	/**
	 * Five identical SM-T530 rows, each with 0 at index 7 and 1024 at index 9.
	 */
	static int[] SMT530Table = {
		1000, 900,1000,2000,preamble*2, lastamble*2, 0, 0,0, 1024,
		1000, 900,1000,2000,preamble*2, lastamble*2, 0, 0,0, 1024,
		1000, 900,1000,2000,preamble*2, lastamble*2, 0, 0,0, 1024,
		1000, 900,1000,2000,preamble*2, lastamble*2, 0, 0,0, 1024,
		1000, 900,1000,2000,preamble*2, lastamble*2, 0, 0,0, 1024
	};
	/**
	 * Read for both LGM-X800 and LG-F800 models.
	 */
	static int[] LGMX800Table = {
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 0,0, 8192,
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 0,0, 8192,
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 0,0, 8192,
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 0,0, 8192
	};
	static int[] LGMF800Table = {
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 0,0, 8192,
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 0,0, 8192,
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 0,0, 8192,
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 0,0, 8192
	};
	/**
	 * Four identical rows for LGM-K121.
	 */
	static int[] LGMK121Table = {
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 44100,0, 8192,
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 44100,0, 8192,
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 44100,0, 8192,
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 44100,0, 8192
	};
	/**
	 * Four identical rows for LGM-X320.
	 */
	static int[] LGMX320Table = {
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 44100,0, 8192,
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 44100,0, 8192,
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 44100,0, 8192,
		300, 1500,500,3000,preamble*5, lastamble*2, 0, 44100,0, 8192
	};
	/**
	 * Shared by SM-G95 and LGM-V300. Rows 0 to 2 end in 4096 and row 3 ends in 49152, its only
	 * difference from the others.
	 */
	static int[] SMG95XTable = {
		300, 900,300,1800,preamble, lastamble, 0, 0,0, 4096,
		300, 900,300,1800,preamble, lastamble, 0, 0,0, 4096,
		300, 900,300,1800,preamble, lastamble, 0, 0,0, 4096,
		300, 900,300,1800,preamble, lastamble,0, 0, 0, 49152
	};
	/**
	 * Ten rows for LG-P755, all with 0 at indices 6 to 9; the first five equal DefaultTable's
	 * first five.
	 */
	static int[] LGP755Table = {
		// 펄스파형
		300, 900,300, 1800,preamble, lastamble, 0, 0, 0, 0,
		500, 1500,500, 3000,preamble, lastamble, 0, 0, 0, 0,
		600, 900,600, 2100,preamble, lastamble, 0, 0, 0, 0,
		1000, 900,1000, 2000,preamble, lastamble, 0, 0, 0, 0,
		800, 800,800, 2400,preamble, lastamble, 0, 0, 0, 0,
		600, 900,600, 2100,preamble, lastamble, 0, 0, 0, 0,
		1000, 900,1000, 2000, preamble, lastamble, 0, 0, 0, 0,
		500, 1500,500, 3000, preamble, lastamble, 0, 0, 0, 0,
		800, 800,800, 2400, preamble, lastamble, 0, 0, 0, 0,
		600, 900,600, 2100, preamble, lastamble, 0, 0, 0, 0,
	};

	static int[] PB2Table = {
		// 펄스파형
		1500,  200, 3000, 200, 8, 16, 0, 0, 0, 2560,
		1500,  250, 3000, 250, 8, 16, 0, 0, 0, 2560,
		1000,  200, 2000, 200, 8, 16, 0, 0, 0, 2560,
		1500,  200, 3000, 200, 8, 16, 0, 0, 0, 2560,

		1500,  200, 3000, 200, 8, 16, 0, 0, 128,2560,
		1500,  250, 3000, 250, 8, 16, 0, 0, 128,2560,
		1000,  200, 2000, 200, 8, 16, 0, 0, 128,2560,
		1500,  200, 3000, 200, 8, 16, 0, 0, 128,2560
	};

	/**
	 * Four identical SM-T82 rows.
	 */
	static int[] SMT825Table = {
		500,  1500, 500, 3000, preamble, lastamble, 0, 0, 0, 0,
		500,  1500, 500, 3000, preamble, lastamble, 0, 0, 0, 0,
		500,  1500, 500, 3000, preamble, lastamble, 0, 0, 0, 0,
		500,  1500, 500, 3000, preamble, lastamble, 0, 0, 0, 0
	};

	/**
	 * Four identical SM-T81 rows.
	 */
	static int[] SMT815Table = {
		300, 900,300, 1800,preamble, lastamble, 0, 0, 0, 0,
		300, 900,300, 1800,preamble, lastamble, 0, 0, 0, 0,
		300, 900,300, 1800,preamble, lastamble, 0, 0, 0, 0,
		300, 900,300, 1800,preamble, lastamble, 0, 0, 0, 0
	};

	/**
	 * Fallback read by GetTable's final else. Its ten rows match the default count of 10 in
	 * setPulseTable. Rows 5 to 8 carry 16000 at index 7, and row 9 carries 128 at index 8.
	 */
	private static int[] DefaultTable = {
		// 펄스파형
		300, 900,300, 1800,preamble, lastamble, 0, 0, 0, 0,
		500, 1500,500, 3000,preamble, lastamble, 0, 0, 0, 0,
		600, 900,600, 2100,preamble, lastamble, 0, 0, 0, 0,
		1000, 900,1000, 2000, preamble, lastamble, 0, 0, 0, 0,
		800, 800,800, 2400, preamble, lastamble, 0, 0, 0, 0,
		600, 900,600, 2100, preamble, lastamble, 0, 16000, 0, 0,
		1000, 900,1000, 2000,preamble, lastamble, 0, 16000, 0, 0,
		500, 1500,500, 3000,preamble, lastamble, 0, 16000, 0, 0,
		800, 800,800, 2400,preamble, lastamble, 0, 16000, 0, 0,
		600, 900,600, 2100,preamble, lastamble, 0, 0, 128, 0
	};

	/**
	 * Holds the last index GetTable actually used, after clamping. setPulseTable resets it to 0
	 * and GetTable overwrites it, so GetCurrentTable repeats the most recently fetched row.
	 */
	static int curTableIndex = 0;
	public static int getCurTableIndex() {
		return curTableIndex;
	}

	/**
	 * GetTable clamps every index to maxTableCount-1. The value 9 holds only until the first
	 * setPulseTable call, which replaces it with a count between 2 and 10.
	 */
	static int maxTableCount = 9;
	public static int getMaxTableCount() {
		return maxTableCount;
	}

	static int sampeRate = 44100;

	/**
	 * Set by setPulseTable and matched again on every GetTable call. Until setPulseTable has run
	 * it is null, and GetTable's first contains call throws a NullPointerException.
	 */
	static String strModel;
	int burstOneHigh = 1200;
	int burstOneLow = 800;
	int burstTwoHigh = 1200;
	int burstTwoLow = 2800;
	int startFlag = 0;

	/**
	 * Sets the row count from the first substring that matches, testing from the top down, so a
	 * longer code must stay above any shorter code it contains: SM-T28 sits above SM-T2, and
	 * SM-N92 and SM-N95 sit above SM-N9. Each count comes either from a table length divided by
	 * ten or from the size of a set of single-row arrays, such as 6 for _00 to _05. A null model
	 * throws at the first contains call.
	 */
	public static void setPulseTable(String model) {
		// Every new model starts at row 0, so GetCurrentTable called right after this returns the
		// first row.
		curTableIndex = 0;
		// Ten is the row count of DefaultTable, which GetTable's final else reads.
		int maxCount = 10;

		if (model.contains("GREENCROSS")) {
			// GetTable has no GREENCROSS branch, so unless the string also holds a code GetTable
			// matches, such a model reads DefaultTable there, limited to its first two rows.
			maxCount = 2;
		}
		else if(model.contains("SM-T28")) {
            // Covers SM-T280 and every other SM-T28 code. GetTable splits them between two
            // five-array sets, so one count serves both. Example: "SM-T285" gets 5 here, and
            // GetTable(7) clamps the index to 4 and returns SMT28X_04.
            maxCount = 5;
        }
        else if(model.contains("SM-T211"))
            maxCount = SMT211Table.length / 10;
        else if(model.contains("SM-T2")) {
            // SM-T211 and SM-T28 codes have already matched above, so this catches the remaining
            // SM-T2 codes. GetTable serves them from the same eight-row SMT211Table.
            maxCount = SMT211Table.length / 10;
        }
        else if(model.contains("SM-T1"))
            maxCount = SMT211Table.length / 10;

        else if(model.contains("SM-T531"))
            maxCount = SMT531Table.length / 10;

		else if(model.contains("SM-T530"))
			maxCount = SMT530Table.length / 10;

		else if(model.contains("LGM-K121"))
			maxCount = LGMK121Table.length / 10;

		else if(model.contains("LGM-X320"))
			maxCount = LGMX320Table.length / 10;

		else if(model.contains("LGM-X800")) {
            // LGMX800Table has four rows.
            maxCount = LGMX800Table.length / 10;
        }
        else if(model.contains("LG-F800")) {
            // LG-F800 reuses LGMX800Table's length, which matches GetTable reading LGMX800Table
            // for both codes.
            maxCount = LGMX800Table.length / 10;
        }
        else if(model.contains("LGM-V300"))
            maxCount = SMG95XTable.length / 10;

        else if(model.contains("GT-N8000"))
            maxCount = SMT531Table.length / 10;
        else if(model.contains("GT-N8013"))
            maxCount = SMT531Table.length / 10;
        else if(model.contains("GT-P5100"))
            maxCount = SMT531Table.length / 10;

        else if(model.contains("HTC One_M8"))
            maxCount = HTCOneN8Table.length / 10;
        else if(model.contains("HM NOTE"))
            maxCount = HM_NOTE_Table.length / 10;
        else if(model.contains("HM 1SW"))
            maxCount = HM1SWTable.length / 10;

        else if(model.contains("LG-F240")) {
            // Four, one for each LG_F240 array.
            maxCount = 4;
        }
        else if(model.contains("TC55"))	{
            // Seven, one for each TC55Table array.
            maxCount = 7;
        }
        else if(model.contains("GT-P3")) {
            // Seven, one for each GTP31Table array.
            maxCount = 7;
        }
        else if(model.contains("SM-T805"))
            maxCount = SMT805Table.length / 10;
        else if(model.contains("SM-T82"))
            maxCount = SMT825Table.length / 10;
        else if(model.contains("SM-T81"))
            maxCount = SMT815Table.length / 10;
        else if(model.contains("SM-T8")) {
            // Reached only by SM-T8 codes other than SM-T805, SM-T82 and SM-T81; the count of six
            // matches SMT8Table00 to 05.
            maxCount = 6;
        }
        else if(model.contains("TG-L800")) {
            // Four matches the TGL800 arrays, which GetTable also uses for AM-H200.
            maxCount = 4;
        }
        else if(model.contains("TG-L900"))
            maxCount = TGL900Table.length / 10;
        else if(model.contains("AM-H200")) {
            // AM-H200 shares TG-L800's four arrays in GetTable, hence the same count.
            maxCount = 4;
        }
        else if(model.contains("SM-N92")) {
            // Six, one for each SMN92XSTable array.
            maxCount = 6;
        }
        else if(model.contains("SM-N95"))
            maxCount = SMN95XTable.length / 10;
        else if(model.contains("LG-F69"))
            maxCount = LGF69XTable.length / 10;
        else if(model.contains("LG-F4")) {
            // LG-F69 has already matched above with four rows. LG-F4, LG-F5 and LG-F6 all get six,
            // and GetTable splits them across the LGF54X, LGF510 and LGF5XX sets, each of which
            // has six arrays.
            maxCount = 6;
        }
        else if(model.contains("LG-F5")) {
            maxCount = 6;
        }
        else if(model.contains("LG-F6")) {
            maxCount = 6;
        }
        else if(model.contains("SM-N9")) {
            // Catches SM-N9 codes not matched by SM-N92 or SM-N95. GetTable spreads them over the
            // SMN90X, SMN9XX and SMG93X sets, each of which has six arrays.
            maxCount = 6;
        }
        else if(model.contains("SM-G95")) {
            // SMG95XTable has four rows; LGM-V300, above, uses the same table.
            maxCount = SMG95XTable.length / 10;
        }
        else if(model.contains("SM-G935")) {
            // "SM-G935" does not contain "SM-G95", so it reaches this branch and takes four rows
            // from SMG935XTable.
            maxCount = SMG935XTable.length / 10;
        }
        else if(model.contains("SM-G9")) {
            // Remaining SM-G9 codes get six, the size of each set GetTable uses for SM-G906,
            // SM-G900, SM-G90, SM-G93 and other SM-G9 codes.
            maxCount = 6;
        }
        else if(model.contains("SM-G6")) {
            // GetTable serves SM-G6 from the six SMG9XX arrays.
            maxCount = 6;
        }
        else if(model.contains("IM-A8")) {
            maxCount = IMA8XXTable.length / 10;
        }
        else if(model.contains("IM-A9")) {
            // IM-A9 takes IMA8XXTable's length, which is six. That also equals the number of
            // IMA9XX arrays GetTable uses for IM-A91.
            maxCount = IMA8XXTable.length / 10;
        }
        else if(model.contains("SHV-E250")) {
            // GetTable serves SHV-E250 from the six SMG9XX arrays.
            maxCount = 6;
        }
        else if(model.contains("LG-F200")) {
            // LG-F240 has already matched above with four; GetTable serves LG-F200 from the LGF5XX
            // arrays.
            maxCount = 6;
        }
        else if(model.contains("SHV-E310")) {
            // SHV-E310 and GT-I85 share the six SHVE310 arrays.
            maxCount = 6;
        }
        else if(model.contains("GT-I85")) {
            maxCount = 6;
        }
        else if(model.contains("SM-J7")) {
            // Four, one for each SMJ700 array.
            maxCount = 4;
        }
        else if(model.contains("Redmi Note 2")) {
            // Six, one for each RedmiNote2 array.
            maxCount = 6;
        }
        else if(model.contains("SM-A70")) {
            maxCount = SMA70XTable.length / 10;
        }
		else if(model.contains("SM-A71")) {
			// Six, one for each SMA71X array, numbered 01 to 06.
			maxCount = 6;
		}
		else if(model.contains("SM-A51")) {
			// Six, one for each SMA51X array, numbered 01 to 06.
			maxCount = 6;
		}
		else if(model.contains("SM-A53"))
			maxCount = SMA53XTable.length / 10;
		else if(model.contains("LGM-G6"))
			maxCount = LGMG6XTable.length / 10;
		else if(model.contains("SM-T58"))
			maxCount = SMT58XTable.length /10;
		else if(model.contains("LG-F82"))
			maxCount = LGF82XXTable.length /10;
		else if(model.contains("LG-P755"))
			maxCount = LGP755Table.length / 10;

		// Each count set here must not exceed the rows of the table GetTable picks for the same
		// model. A larger count would make arraycopy read past the end and throw
		// ArrayIndexOutOfBoundsException, or would leave a switch with no matching case.
		maxTableCount = maxCount;
		// GetTable chooses the table again from this string on every call rather than keeping the
		// chosen array.
		PulseTableSelector.strModel = model;
		// Logged at error level under the tag FP_SDK, while GetTable logs at warning level under
		// "FP SDK", with a space, so a log filter needs both tags to show both lines.
		Log.e("FP_SDK", strModel+":"+maxCount);
	}

	/**
	 * The constructor body calls the static setPulseTable, so constructing an instance changes the
	 * shared model, count and index for all callers.
	 */
	public PulseTableSelector(String model) {
		setPulseTable(model);
	}

	/**
	 * Fetches the row at curTableIndex again through GetTable, which clamps and logs again; right
	 * after setPulseTable this is row 0.
	 */
	public static int[] GetCurrentTable()
	{
		return GetTable(curTableIndex);
	}

	/**
	 * Clamps index into 0 to maxTableCount-1, stores it, then walks a substring chain on strModel
	 * where the first match wins. Longer codes precede the shorter codes they contain, for example
	 * SM-T280 before SM-T28 and SM-G935 before SM-G93. Branches using System.arraycopy return a
	 * new ten-element array. Switch branches return the static array itself, so a caller that
	 * writes into that result changes the row for later calls.
	 */
	public static int[] GetTable(int index) {
		// Starts as ten zeros. A switch branch whose cases do not cover index leaves it unchanged,
		// so the method returns all zeros.
		int[] returnValue = new int[10];
		// A negative index becomes 0, so -3 reads the first row.
		if (index < 0)
			index = 0;

		// An index at or past the count drops to the last allowed row: with maxTableCount 6,
		// GetTable(9) reads row 5. Every count that setPulseTable sets is at least 2, so the
		// result here is never negative.
		if (index >=  maxTableCount)
			index = maxTableCount - 1;

		// Stored after clamping so that GetCurrentTable repeats the row just returned.
		curTableIndex = index;

		// Must be tested before the broader SM-T28 branch below, or the SMT280 arrays would never
		// be reached.
		if(strModel.contains("SM-T280")) {
			switch (index) {
				case 0:
					returnValue = SMT280_00;
					break;
				case 1:
					returnValue = SMT280_01;
					break;
				case 2:
					returnValue = SMT280_02;
					break;
				case 3:
					returnValue = SMT280_03;
					break;
				case 4:
					returnValue = SMT280_04;
					break;
				default:
					break;
			}
		}
		else if(strModel.contains("SM-T28")) {
			// Other SM-T28 codes; the five arrays cover indexes 0 to 4, the range allowed by the
			// count of 5 from setPulseTable.
			switch (index) {
				case 0:
					returnValue = SMT28X_00;
					break;
				case 1:
					returnValue = SMT28X_01;
					break;
				case 2:
					returnValue = SMT28X_02;
					break;
				case 3:
					returnValue = SMT28X_03;
					break;
				case 4:
					returnValue = SMT28X_04;
					break;
				default:
					break;
			}
		}
		else if(strModel.contains("SM-T211") ||
				strModel.contains("SM-T2") ||
				strModel.contains("SM-T1")) {
			// The offset index*10 selects the row: index 4 copies elements 40 to 49, the first row
			// with 22050 and 128 at indices 7 and 8.
			System.arraycopy(SMT211Table, index * 10 , returnValue, 0, 10);
		}
		else if(strModel.contains("SM-T531")) {
			// Example: index 2 copies elements 20 to 29, which are {250, 250, 480, 480, 4, 4, 8,
			// 0, 0, 0}.
			System.arraycopy(SMT531Table, index * 10, returnValue, 0, 10);
		}
		else if(strModel.contains("SM-T530")) {
			System.arraycopy(SMT530Table, index * 10, returnValue, 0, 10);
		}
		else if(strModel.contains("GT-N8000") || strModel.contains("GT-N8013") || strModel.contains("GT-P5100")) {
			// GT-N8000, GT-N8013 and GT-P5100 share SMT531Table's five rows, which is the count
			// setPulseTable gives them.
			System.arraycopy(SMT531Table, index * 10, returnValue, 0, 10);
		}
		else if(strModel.contains("HTC One_M8"))
			System.arraycopy(HTCOneN8Table, index * 10, returnValue, 0, 10);

		else if(strModel.contains("LGM-K121"))
			System.arraycopy(LGMK121Table, index * 10, returnValue, 0, 10);
		else if(strModel.contains("LGM-X320"))
			System.arraycopy(LGMX320Table, index * 10, returnValue, 0, 10);
		else if(strModel.contains("LGM-X800") || strModel.contains("LG-F800")) {
            // LG-F800 shares LGMX800Table with LGM-X800.
            System.arraycopy(LGMX800Table, index * 10, returnValue, 0, 10);
        }
        else if(strModel.contains("LGM-V300"))
            System.arraycopy(SMG95XTable, index * 10, returnValue, 0, 10);

        else if(strModel.contains("HM 1SW"))
            System.arraycopy(HM1SWTable, index * 10, returnValue, 0, 10);
        else if(strModel.contains("HM NOTE"))
            System.arraycopy(HM_NOTE_Table, index * 10, returnValue, 0, 10);
        else if(strModel.contains("IM-A91")) {
            // IM-A91 must come before the broader IM-A9 test below. Because its arrays come in
            // equal pairs, indexes 0 and 1, 2 and 3, and 4 and 5 each give the same values.
            switch (index) {
                case 0:
                    returnValue = IMA9XX_00;
                    break;
                case 1:
                    returnValue = IMA9XX_01;
                    break;
                case 2:
                    returnValue = IMA9XX_02;
                    break;
                case 3:
                    returnValue = IMA9XX_03;
                    break;
                case 4:
                    returnValue = IMA9XX_04;
                    break;
                case 5:
                    returnValue = IMA9XX_05;
                    break;
            }
        }
        else if(strModel.contains("IM-A8") || strModel.contains("IM-A9"))
            System.arraycopy(IMA8XXTable, index * 10, returnValue, 0, 10);
        else if(strModel.contains("LG-F240")) {
            // The four cases cover the count of 4 that setPulseTable gives LG-F240, so a clamped
            // index always lands on one of them.
            switch (index) {
                case 0:
                    returnValue = LG_F240_00;
                    break;
                case 1:
                    returnValue = LG_F240_01;
                    break;
                case 2:
                    returnValue = LG_F240_02;
                    break;
                case 3:
                    returnValue = LG_F240_03;
                    break;
            }
        }
		else if(strModel.contains("SM-N92")) {
			// The six cases cover indexes 0 to 5, the clamped range for the count of 6 that SM-N92
			// receives.
			switch (index) {
				case 0:
					returnValue = SMN92XSTable00;
					break;
				case 1:
					returnValue = SMN92XSTable01;
					break;
				case 2:
					returnValue = SMN92XSTable02;
					break;
				case 3:
					returnValue = SMN92XSTable03;
					break;
				case 4:
					returnValue = SMN92XSTable04;
					break;
				case 5:
					returnValue = SMN92XSTable05;
					break;
			}
		}
		else if(strModel.contains("TC55")) {
			// Seven cases for the seven TC55 arrays, matching the count of 7 set for TC55.
			switch (index) {
				case 0:
					returnValue = TC55Table00;
					break;
				case 1:
					returnValue = TC55Table01;
					break;
				case 2:
					returnValue = TC55Table02;
					break;
				case 3:
					returnValue = TC55Table03;
					break;
				case 4:
					returnValue = TC55Table04;
					break;
				case 5:
					returnValue = TC55Table05;
					break;
				case 6:
					returnValue = TC55Table06;
					break;
			}
		}
		else if(strModel.contains("GT-P3")) {
			// Seven cases, matching the count of 7 that setPulseTable gives GT-P3 models.
			switch (index) {
				case 0:
					returnValue = GTP31Table00;
					break;
				case 1:
					returnValue = GTP31Table01;
					break;
				case 2:
					returnValue = GTP31Table02;
					break;
				case 3:
					returnValue = GTP31Table03;
					break;
				case 4:
					returnValue = GTP31Table04;
					break;
				case 5:
					returnValue = GTP31Table05;
					break;
				case 6:
					returnValue = GTP31Table06;
					break;
			}
		}
        else if(strModel.contains("SM-T805"))
            System.arraycopy(SMT805Table, index * 10, returnValue, 0, 10);
        else if(strModel.contains("SM-T81"))
            System.arraycopy(SMT815Table, index * 10, returnValue, 0, 10);
        else if(strModel.contains("SM-T82"))
            System.arraycopy(SMT825Table, index * 10, returnValue, 0, 10);
        else if(strModel.contains("SM-T8")) {
            // Reached by SM-T8 codes that are not SM-T805, SM-T81 or SM-T82, since those three
            // branches come first.
            switch (index)
            {
                case 0:
                    returnValue = SMT8Table00;
                    break;
                case 1:
                    returnValue = SMT8Table01;
                    break;
                case 2:
                    returnValue = SMT8Table02;
                    break;
                case 3:
                    returnValue = SMT8Table03;
                    break;
                case 4:
                    returnValue = SMT8Table04;
                    break;
                case 5:
                    returnValue = SMT8Table05;
                    break;
            }
        }
        else if(strModel.contains("TG-L800")
                || strModel.contains("AM-H200") ) {
            // AM-H200 reads the same four arrays as TG-L800.
            switch (index) {
                case 0:
                    returnValue = TGL800_00;
                    break;
                case 1:
                    returnValue = TGL800_01;
                    break;
                case 2:
                    returnValue = TGL800_02;
                    break;
                case 3:
                    returnValue = TGL800_03;
                    break;
            }
        }
        else if(strModel.contains("TG-L900")) {
            System.arraycopy(TGL900Table, index * 10, returnValue, 0, 10);
        }
		else if(strModel.contains("LG-F54")) {
			// LG-F54 must come before the broader LG-F4, LG-F5, LG-F6 branch below, or these
			// arrays would never be reached.
			switch (index) {
				case 0:
					returnValue = LGF54X_00;
					break;
				case 1:
					returnValue = LGF54X_01;
					break;
				case 2:
					returnValue = LGF54X_02;
					break;
				case 3:
					returnValue = LGF54X_03;
					break;
				case 4:
					returnValue = LGF54X_04;
					break;
				case 5:
					returnValue = LGF54X_05;
					break;
			}
		}
		else if(strModel.contains("LG-F51")) {
			// LG-F51 must also come before that broader branch; all six of its arrays are
			// identical.
			switch (index) {
				case 0:
					returnValue = LGF510_00;
					break;
				case 1:
					returnValue = LGF510_01;
					break;
				case 2:
					returnValue = LGF510_02;
					break;
				case 3:
					returnValue = LGF510_03;
					break;
				case 4:
					returnValue = LGF510_04;
					break;
				case 5:
					returnValue = LGF510_05;
					break;
			}
		}
		else if(strModel.contains("LG-F69")) {
			// LG-F69 sits above the LG-F6 test, so it gets the four-row LGF69XTable whose length
			// setPulseTable used as the count.
			System.arraycopy(LGF69XTable, index * 10, returnValue, 0, 10);
		}
		else if(strModel.contains("LG-F4") ||
				strModel.contains("LG-F5") ||
				strModel.contains("LG-F6") ||
				strModel.contains("LG-F200")) {
			// Catches any LG-F4, LG-F5, LG-F6 or LG-F200 code not matched above.
			switch (index) {
				case 0:
					returnValue = LGF5XX_00;
					break;
				case 1:
					returnValue = LGF5XX_01;
					break;
				case 2:
					returnValue = LGF5XX_02;
					break;
				case 3:
					returnValue = LGF5XX_03;
					break;
				case 4:
					returnValue = LGF5XX_04;
					break;
				case 5:
					returnValue = LGF5XX_05;
					break;
			}
		}
		else if(strModel.contains("SM-N90")) {
			// SM-N90 precedes the general SM-N9 test below.
			switch (index) {
				case 0:
					returnValue = SMN90X_00;
					break;
				case 1:
					returnValue = SMN90X_01;
					break;
				case 2:
					returnValue = SMN90X_02;
					break;
				case 3:
					returnValue = SMN90X_03;
					break;
				case 4:
					returnValue = SMN90X_04;
					break;
				case 5:
					returnValue = SMN90X_05;
					break;
			}
		}
        else if(strModel.contains("SM-N95")) {
            System.arraycopy(SMN95XTable, index * 10, returnValue, 0, 10);
        }
		else if(strModel.contains("SM-N9") && !strModel.contains("SM-N93")) {
			// Excluding SM-N93 sends SM-N93 and SM-N935 codes past this branch to the SMG93X
			// arrays further down.
			switch (index) {
				case 0:
					returnValue = SMN9XX_00;
					break;
				case 1:
					returnValue = SMN9XX_01;
					break;
				case 2:
					returnValue = SMN9XX_02;
					break;
				case 3:
					returnValue = SMN9XX_03;
					break;
				case 4:
					returnValue = SMN9XX_04;
					break;
				case 5:
					returnValue = SMN9XX_05;
					break;
			}
		}
		else if(strModel.contains("SM-G906")) {
			// Must precede the broader SM-G90 test, which would otherwise send SM-G906 to the
			// SMG90X arrays.
			switch (index) {
				case 0:
					returnValue = SMG906_00;
					break;
				case 1:
					returnValue = SMG906_01;
					break;
				case 2:
					returnValue = SMG906_02;
					break;
				case 3:
					returnValue = SMG906_03;
					break;
				case 4:
					returnValue = SMG906_04;
					break;
				case 5:
					returnValue = SMG906_05;
					break;
			}
		}
		else if(strModel.contains("SM-G900")) {
			// SM-G900 reuses the SMG906 arrays rather than SMG90X.
			switch (index) {
				case 0:
					returnValue = SMG906_00;
					break;
				case 1:
					returnValue = SMG906_01;
					break;
				case 2:
					returnValue = SMG906_02;
					break;
				case 3:
					returnValue = SMG906_03;
					break;
				case 4:
					returnValue = SMG906_04;
					break;
				case 5:
					returnValue = SMG906_05;
					break;
			}
		}
		else if(strModel.contains("SM-G90")) {
			// Reached by SM-G90 codes other than SM-G906 and SM-G900.
			switch (index) {
				case 0:
					returnValue = SMG90X_00;
					break;
				case 1:
					returnValue = SMG90X_01;
					break;
				case 2:
					returnValue = SMG90X_02;
					break;
				case 3:
					returnValue = SMG90X_03;
					break;
				case 4:
					returnValue = SMG90X_04;
					break;
				case 5:
					returnValue = SMG90X_05;
					break;
			}
		}
		else if(strModel.contains("SM-G935")) {
			// SM-G935 must be tested before SM-G93 below, or it would get the SMG93X arrays.
			System.arraycopy(SMG935XTable, index * 10, returnValue, 0, 10);
		}
		else if(strModel.contains("SM-G93")) {
			// SM-G935 has already matched above, so only other SM-G93 codes reach this branch.
			switch (index) {
				case 0:
					returnValue = SMG93X_00;
					break;
				case 1:
					returnValue = SMG93X_01;
					break;
				case 2:
					returnValue = SMG93X_02;
					break;
				case 3:
					returnValue = SMG93X_03;
					break;
				case 4:
					returnValue = SMG93X_04;
					break;
				case 5:
					returnValue = SMG93X_05;
					break;
			}
		}
		else if(strModel.contains("SM-N935")) {
			// SM-N935 and the SM-N93 branch below read the same SMG93X arrays, so their relative
			// order does not change the result.
			switch (index) {
				case 0:
					returnValue = SMG93X_00;
					break;
				case 1:
					returnValue = SMG93X_01;
					break;
				case 2:
					returnValue = SMG93X_02;
					break;
				case 3:
					returnValue = SMG93X_03;
					break;
				case 4:
					returnValue = SMG93X_04;
					break;
				case 5:
					returnValue = SMG93X_05;
					break;
			}
		}
		else if(strModel.contains("SM-N93")) {
			switch (index) {
				case 0:
					returnValue = SMG93X_00;
					break;
				case 1:
					returnValue = SMG93X_01;
					break;
				case 2:
					returnValue = SMG93X_02;
					break;
				case 3:
					returnValue = SMG93X_03;
					break;
				case 4:
					returnValue = SMG93X_04;
					break;
				case 5:
					returnValue = SMG93X_05;
					break;
			}
		}
		else if(strModel.contains("SM-G95")) {
			// Shares SMG95XTable with LGM-V300; index 3 is the row with 49152 at index 9.
			System.arraycopy(SMG95XTable, index * 10, returnValue, 0, 10);
		}
		else if(strModel.contains("SM-G9")) {
			// Any SM-G9 code not matched by the G906, G900, G90, G935, G93 or G95 tests above
			// reads the SMG9XX arrays.
			switch (index) {
				case 0:
					returnValue = SMG9XX_00;
					break;
				case 1:
					returnValue = SMG9XX_01;
					break;
				case 2:
					returnValue = SMG9XX_02;
					break;
				case 3:
					returnValue = SMG9XX_03;
					break;
				case 4:
					returnValue = SMG9XX_04;
					break;
				case 5:
					returnValue = SMG9XX_05;
					break;
			}
		}
		else if(strModel.contains("SM-G6")) {
			// SM-G6 reuses the SMG9XX arrays.
			switch (index) {
				case 0:
					returnValue = SMG9XX_00;
					break;
				case 1:
					returnValue = SMG9XX_01;
					break;
				case 2:
					returnValue = SMG9XX_02;
					break;
				case 3:
					returnValue = SMG9XX_03;
					break;
				case 4:
					returnValue = SMG9XX_04;
					break;
				case 5:
					returnValue = SMG9XX_05;
					break;
			}
		}
		else if(strModel.contains("SHV-E250")) {
            // SHV-E250 reuses the SMG9XX arrays.
            switch (index) {
                case 0:
                    returnValue = SMG9XX_00;
                    break;
                case 1:
                    returnValue = SMG9XX_01;
                    break;
                case 2:
                    returnValue = SMG9XX_02;
                    break;
                case 3:
                    returnValue = SMG9XX_03;
                    break;
                case 4:
                    returnValue = SMG9XX_04;
                    break;
                case 5:
                    returnValue = SMG9XX_05;
                    break;
            }
        }
        else if(strModel.contains("SHV-E310") || strModel.contains("GT-I85")) {
            // GT-I85 reads the same arrays as SHV-E310.
            switch (index) {
                case 0:
                    returnValue = SHVE310_00;
                    break;
                case 1:
                    returnValue = SHVE310_01;
                    break;
                case 2:
                    returnValue = SHVE310_02;
                    break;
                case 3:
                    returnValue = SHVE310_03;
                    break;
                case 4:
                    returnValue = SHVE310_04;
                    break;
                case 5:
                    returnValue = SHVE310_05;
                    break;
            }
        }

        else if(strModel.contains("SM-J7")) {
            // The four cases match the count of 4 that setPulseTable gives SM-J7.
            switch (index) {
                case 0:
                    returnValue = SMJ700_00;
                    break;
                case 1:
                    returnValue = SMJ700_01;
                    break;
                case 2:
                    returnValue = SMJ700_02;
                    break;
                case 3:
                    returnValue = SMJ700_03;
                    break;
            }

        }
        else if(strModel.contains("Redmi Note 2")) {
            // The six cases match the count of 6 set for Redmi Note 2.
            switch (index) {
                case 0:
                    returnValue = RedmiNote2_00;
                    break;
                case 1:
                    returnValue = RedmiNote2_01;
                    break;
                case 2:
                    returnValue = RedmiNote2_02;
                    break;
                case 3:
                    returnValue = RedmiNote2_03;
                    break;
                case 4:
                    returnValue = RedmiNote2_04;
                    break;
                case 5:
                    returnValue = RedmiNote2_05;
                    break;
            }
        }
        else if(strModel.contains("SM-A70")) {
			// Any index from 0 to 3 gives the same row, since the four rows are identical.
			System.arraycopy(SMA70XTable, index * 10, returnValue, 0, 10);
		}
		else if(strModel.contains("SM-A71")) {

			// Index 0 maps to SMA71X_01, so each array's suffix is one more than its index.
			switch (index) {
				case 0:
					returnValue = SMA71X_01;
					break;
				case 1:
					returnValue = SMA71X_02;
					break;
				case 2:
					returnValue = SMA71X_03;
					break;
				case 3:
					returnValue = SMA71X_04;
					break;
				case 4:
					returnValue = SMA71X_05;
					break;
				case 5:
					returnValue = SMA71X_06;
					break;
			}
		}
		else if(strModel.contains("SM-A51")) {

			// Uses the same one-ahead numbering as the SM-A71 branch.
			switch (index) {
				case 0:
					returnValue = SMA51X_01;
					break;
				case 1:
					returnValue = SMA51X_02;
					break;
				case 2:
					returnValue = SMA51X_03;
					break;
				case 3:
					returnValue = SMA51X_04;
					break;
				case 4:
					returnValue = SMA51X_05;
					break;
				case 5:
					returnValue = SMA51X_06;
					break;
			}
		}
		else if(strModel.contains("SM-A53")) {
			// SMA53XTable has five rows, matching the count setPulseTable gives SM-A53.
			System.arraycopy(SMA53XTable, index * 10, returnValue, 0, 10);
		}
		else if(strModel.contains("LGM-G6")) {
			System.arraycopy(LGMG6XTable, index * 10, returnValue, 0, 10);
		}
		else if(strModel.contains("SM-T58")) {
			System.arraycopy(SMT58XTable, index * 10, returnValue, 0, 10);
		}
		else if(strModel.contains("LG-F82")) {
			System.arraycopy(LGF82XXTable, index * 10, returnValue, 0, 10);
		}
		else if(strModel.contains("LG-P755")) {
            // LG-P755's ten rows match the count taken from LGP755Table's length in setPulseTable.
            System.arraycopy(LGP755Table, index * 10, returnValue, 0, 10);
        }
        else {
            // Reached by any model that no earlier test matched, including GREENCROSS codes; the
            // index is at most 9, because no count exceeds 10.
            System.arraycopy(DefaultTable, index * 10, returnValue, 0, 10);
        }

		// Logs the clamped index and indices 0 to 8 of the chosen row; index 9 is not included in
		// this line.
		Log.w("FP SDK", strModel + "[" + index + "]" + ":" + returnValue[0] + ":" + returnValue[1] + ":" + returnValue[2] + ":" + returnValue[3] + ":" + returnValue[4] + ":" + returnValue[5] + ":" + returnValue[6] + ":" + returnValue[7] + ":" + returnValue[8]);
		return returnValue;
	}
	

}
