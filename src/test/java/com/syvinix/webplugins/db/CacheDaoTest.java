/*
 * Checks CacheDatabase's Room DAOs against an in-memory database that each test builds fresh and
 * closes afterwards. Main-thread queries are allowed so every call runs synchronously inside the
 * test. Both tests follow the same path on their own table: insert with replacement on a repeated
 * key, batch insert, lookups by one key and by several, the summed size, update, delete by entity
 * and by key, and finally delete all.
 */
package com.syvinix.webplugins.db;

import androidx.room.Room;

import com.syvinix.webplugins.db.dao.AnswerDao;
import com.syvinix.webplugins.db.dao.AnswerDao_Impl;
import com.syvinix.webplugins.db.dao.FirmDao;
import com.syvinix.webplugins.db.entity.AnswerCacheEntity;
import com.syvinix.webplugins.db.entity.FirmCacheEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CacheDaoTest {
    private CacheDatabase db;

    @Before
    public void open() {
        // The in-memory database vanishes on close, so no rows carry over between tests.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), CacheDatabase.class)
                .allowMainThreadQueries().build();
    }

    @After
    public void close() {
        db.close();
    }

    private static AnswerCacheEntity answer(String key, String value, int size) {
        // The third long is read back later as the expire time, 3L. The size is set separately
        // because the constructor does not take it.
        AnswerCacheEntity entity = new AnswerCacheEntity(key, value, 1L, 2L, 3L);
        entity.setSize(size);
        return entity;
    }

    private static FirmCacheEntity firm(String key, String value, int size) {
        FirmCacheEntity entity = new FirmCacheEntity(key, value, 1L, 2L, 3L);
        entity.setSize(size);
        return entity;
    }

    @Test
    public void answerDaoThroughTheWrittenImpl() {
        AnswerDao dao = db.answerDao();
        // The test requires the DAO to come back as the AnswerDao_Impl class.
        assertTrue(dao instanceof AnswerDao_Impl);
        assertEquals(0, dao.getSize());
        dao.insert(answer("a", "first", 10));
        dao.insert(answer("a", "replaced", 11));
        dao.insertAll(answer("b", "bee", 20), answer("c", "sea", 30));
        AnswerCacheEntity a = dao.queryByKey("a");
        assertEquals("replaced", a.getValue());
        assertEquals(11, a.getSize());
        assertEquals(3L, a.getExpireTime());
        assertNull(dao.queryByKey("none"));
        // Keys with no row are skipped: three keys asked for, two rows returned.
        assertEquals(2, dao.queryByKeys(new String[]{"a", "c", "none"}).size());
        // The sizes are summed over rows: 11 (the replacement, not 10) + 20 + 30 = 61.
        assertEquals(61, dao.getSize());

        dao.update(answer("b", "updated", 5));
        assertEquals("updated", dao.queryByKey("b").getValue());
        // The entity matches by key alone: a null value and size 0 still remove row "c".
        dao.delete(answer("c", null, 0));
        dao.deleteByKey("a");
        assertEquals(1, dao.queryAll().size());
        // Only "b" remains, carrying its updated size 5.
        assertEquals(5, dao.getSize());
        dao.deleteAll();
        assertTrue(dao.queryAll().isEmpty());
    }

    @Test
    public void firmDaoOnItsOwnTable() {
        FirmDao dao = db.firmDao();
        // A row with the same key in the answer table. The final check shows that firm calls,
        // deleteAll included, leave it alone.
        db.answerDao().insert(answer("a", "answer", 100));
        dao.insert(firm("a", "first", 10));
        dao.insert(firm("a", "replaced", 11));
        dao.insertAll(firm("b", "bee", 20), firm("c", "sea", 30));
        assertEquals("replaced", dao.queryByKey("a").getValue());
        assertNull(dao.queryByKey("none"));
        assertEquals(2, dao.queryByKeys(new String[]{"a", "c", "none"}).size());
        // 61 again: the answer row's size of 100 is not counted, so sizes are summed per table.
        assertEquals(61, dao.getSize());

        dao.update(firm("b", "updated", 5));
        assertEquals("updated", dao.queryByKey("b").getValue());
        dao.delete(firm("c", null, 0));
        dao.deleteByKey("a");
        assertEquals(1, dao.queryAll().size());
        assertEquals(5, dao.getSize());
        dao.deleteAll();
        assertTrue(dao.queryAll().isEmpty());
        assertEquals("answer", db.answerDao().queryByKey("a").getValue());
    }
}
