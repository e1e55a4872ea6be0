package com.syvinix.webplugins.db.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * 答案缓存: one cached value per key, with its size and times.
 */
@Entity(tableName = "answer_cache_table")
public class AnswerCacheEntity extends CacheEntity {

    public AnswerCacheEntity(@NonNull String key, String value, long insertTime, long lastModify, long expireTime) {
        super(key, value, insertTime, lastModify, expireTime);
    }
}
