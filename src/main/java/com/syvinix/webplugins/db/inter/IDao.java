package com.syvinix.webplugins.db.inter;

import java.util.List;

/**
 * The calls every cache DAO offers, whatever its entity.
 */
public interface IDao<T> {
    List<T> queryAll();

    List<T> queryByKeys(String[] keys);

    void deleteAll();

    void deleteByKey(String key);

    long getSize();
}
