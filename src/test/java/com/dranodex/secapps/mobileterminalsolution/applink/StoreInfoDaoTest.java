/*
 * Tests the store table: insert or update on save, the main-store flag, delete, and the
 * transaction serial. A new StoreInfoDao is opened and closed around each group of calls.
 * incrementTranCountOf is static and takes a Context, so the serial test reopens a DAO afterwards
 * to read the stored count.
 */
package com.dranodex.secapps.mobileterminalsolution.applink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreInfoDaoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every store here shares server type VAN and one business number, so catid alone tells the
     * stores apart.
     */
    private static StoreInfo store(String catid, String name) {
        StoreInfo s = new StoreInfo();
        s.serverType = "VAN";
        s.businessNo = "1234567890";
        s.catid = catid;
        s.shopName = name;
        return s;
    }

    /** The first store becomes the main one; a new store starts at count 0; saving a known one updates it. */
    @Test
    public void saveInsertsOnceThenUpdates() {
        StoreInfoDao dao = new StoreInfoDao(context);
        dao.saveStoreInfo(false, store("1000000001", "A"));
        dao.saveStoreInfo(false, store("1000000002", "B"));
        // Same business number and catid as the first save, so the row is updated: two rows stay,
        // named A2.
        dao.saveStoreInfo(false, store("1000000001", "A2"));

        assertEquals(2, dao.countStoreInfos());
        StoreInfo first = dao.findStoreInfo("1234567890", "1000000001");
        assertEquals("A2", first.shopName);
        assertEquals("0", first.tranCount);
        assertEquals("Y", first.mainStore);
        // A null business number still finds the store by catid; the second store saved is not the
        // main one.
        assertEquals("", dao.findStoreInfo(null, "1000000002").mainStore);
        assertEquals("1000000001", dao.findMainStoreInfo().catid);

        dao.setMainStore("1234567890", "1000000002");
        assertEquals("1000000002", dao.findMainStoreInfo().catid);
        // After the delete, the lookup returns null rather than an empty StoreInfo.
        dao.deleteStoreInfo("1234567890", "1000000002");
        assertNull(dao.findStoreInfo(null, "1000000002"));
        dao.close();
    }

    /** A known store saved again from another server type is updated, not lost. */
    @Test
    public void knownStoreFromOtherServerIsUpdated() {
        StoreInfoDao dao = new StoreInfoDao(context);
        dao.saveStoreInfo(false, store("1000000001", "A"));
        StoreInfo pg = store("1000000001", "A2");
        // A different serverType with the same business number and catid still reaches the
        // existing row.
        pg.serverType = "PG";
        dao.saveStoreInfo(false, pg);
        assertEquals("A2", dao.findStoreInfo("1234567890", "1000000001").shopName);
        dao.close();
    }

    /** The transaction serial counts 1..9999 and wraps back to 1. */
    @Test
    public void tranCountWrapsAfter9999() {
        StoreInfoDao dao = new StoreInfoDao(context);
        dao.saveStoreInfo(false, store("1000000001", "A"));
        dao.close();

        // The passed value is the current serial: "" gives 1, "41" gives 42, and "9999" wraps to
        // 1.
        assertEquals(1, StoreInfoDao.incrementTranCountOf(context, "1234567890", "1000000001", ""));
        assertEquals(42, StoreInfoDao.incrementTranCountOf(context, "1234567890", "1000000001", "41"));
        assertEquals(1, StoreInfoDao.incrementTranCountOf(context, "1234567890", "1000000001", "9999"));
        dao = new StoreInfoDao(context);
        // The stored count is the last value returned, "1".
        assertEquals("1", dao.findStoreInfo("1234567890", "1000000001").tranCount);
        dao.close();
    }
}
