/*
 * Columns shared by the Room cache tables. Every subclass marked @Entity stores a row keyed by a
 * non-null primary key, with the value, its size and three timestamps.
 */
package com.syvinix.webplugins.db.entity;

import androidx.annotation.NonNull;
import androidx.room.PrimaryKey;

/**
 * What both cache tables hold: one cached value per key, with its size and times.
 */
public abstract class CacheEntity {
    @PrimaryKey
    @NonNull
    private String key;
    private String value;
    /**
     * The constructor does not set size, so it stays 0 until setSize is called.
     */
    private int size;
    private long insertTime;
    private long lastModify;
    private long expireTime;

    /**
     * This constructor is package-private, so only entity classes in this package can call it.
     */
    CacheEntity(@NonNull String key, String value, long insertTime, long lastModify, long expireTime) {
        this.key = key;
        this.value = value;
        this.insertTime = insertTime;
        this.lastModify = lastModify;
        this.expireTime = expireTime;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public long getInsertTime() {
        return insertTime;
    }

    public long getLastModify() {
        return lastModify;
    }

    public long getExpireTime() {
        return expireTime;
    }
}
