/*
 * Declares the same Room operations as AnswerDao, but for FirmCacheEntity rows in
 * FIRM_CACHE_TABLE. Entities are inserted or updated singly or in batches, with replace on
 * conflict, and deleted by entity or by key. Rows can be queried all at once, by one key or by a
 * key array, and the size column can be summed.
 */
package com.syvinix.webplugins.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.syvinix.webplugins.db.entity.FirmCacheEntity;
import com.syvinix.webplugins.db.inter.IDao;

import java.util.List;

@Dao
public interface FirmDao extends IDao<FirmCacheEntity> {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(FirmCacheEntity entity);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(FirmCacheEntity... entity);

    @Delete
    void delete(FirmCacheEntity entity);

    @Delete
    void delete(FirmCacheEntity... entity);

    @Update
    void update(FirmCacheEntity entity);

    @Update
    void update(FirmCacheEntity... entity);

    @Override
    @Query("SELECT * FROM FIRM_CACHE_TABLE")
    List<FirmCacheEntity> queryAll();

    /**
     * Returns at most one row, and null when no row has the key.
     */
    @Query("SELECT * FROM FIRM_CACHE_TABLE WHERE `key` = :key LIMIT 1")
    FirmCacheEntity queryByKey(String key);

    @Override
    @Query("SELECT * FROM FIRM_CACHE_TABLE WHERE `key` in (:keys)")
    List<FirmCacheEntity> queryByKeys(String[] keys);

    @Override
    @Query("DELETE FROM FIRM_CACHE_TABLE")
    void deleteAll();

    @Override
    @Query("DELETE FROM FIRM_CACHE_TABLE WHERE `key` = :key ")
    void deleteByKey(String key);

    /**
     * Totals the size column across every row, giving NULL in SQL for an empty table.
     */
    @Override
    @Query("SELECT sum(size) FROM FIRM_CACHE_TABLE")
    long getSize();
}
