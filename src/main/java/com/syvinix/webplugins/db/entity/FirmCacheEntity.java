package com.syvinix.webplugins.db.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * 固定资源缓存: one cached value per key, with its size and times.
 */
@Entity(tableName = "firm_cache_table")
public class FirmCacheEntity extends CacheEntity {

    public FirmCacheEntity(@NonNull String key, String value, long insertTime, long lastModify, long expireTime) {
        super(key, value, insertTime, lastModify, expireTime);
    }
}
