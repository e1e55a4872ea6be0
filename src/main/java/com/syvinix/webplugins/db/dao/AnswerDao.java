/*
 * Declares the Room data-access operations for ANSWER_CACHE_TABLE: single and batch insert, delete
 * and update of AnswerCacheEntity rows, lookups by one key or a key array, clearing the table or
 * removing one key, and summing the size column. AnswerDao_Impl carries out each declared method
 * against a RoomDatabase, running writes inside transactions.
 */
package com.syvinix.webplugins.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.syvinix.webplugins.db.entity.AnswerCacheEntity;
import com.syvinix.webplugins.db.inter.IDao;

import java.util.List;

@Dao
public interface AnswerDao extends IDao<AnswerCacheEntity> {
    /**
     * A row that conflicts on a uniqueness constraint is replaced by the new entity rather than
     * causing an error.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AnswerCacheEntity entity);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(AnswerCacheEntity... entity);

    @Delete
    void delete(AnswerCacheEntity entity);

    @Delete
    void delete(AnswerCacheEntity... entity);

    @Update
    void update(AnswerCacheEntity entity);

    @Update
    void update(AnswerCacheEntity... entity);

    @Override
    @Query("SELECT * FROM ANSWER_CACHE_TABLE")
    List<AnswerCacheEntity> queryAll();

    @Query("SELECT * FROM ANSWER_CACHE_TABLE WHERE `key` = :key LIMIT 1")
    AnswerCacheEntity queryByKey(String key);

    @Override
    @Query("SELECT * FROM ANSWER_CACHE_TABLE WHERE `key` in (:keys)")
    List<AnswerCacheEntity> queryByKeys(String[] keys);

    @Override
    @Query("DELETE FROM ANSWER_CACHE_TABLE")
    void deleteAll();

    @Override
    @Query("DELETE FROM ANSWER_CACHE_TABLE WHERE `key` = :key ")
    void deleteByKey(String key);

    /**
     * Totals the size column over every row; SQL gives NULL rather than a number when the table is
     * empty.
     */
    @Override
    @Query("SELECT sum(size) FROM ANSWER_CACHE_TABLE")
    long getSize();
}
