/*
 * Runs each AnswerDao operation against answer_cache_table through a RoomDatabase, mapping rows to
 * AnswerCacheEntity objects over the columns key, value, size, insertTime, lastModify and
 * expireTime. The constructor builds the insert, delete and update adapters and two reusable
 * delete statements once, and every later call shares them and the database. Write methods open a
 * transaction, do their work, mark it successful and end it in a finally block, so a throw rolls
 * the write back. Read methods acquire a pooled query, bind arguments, read the cursor, and close
 * the cursor and release the query in finally.
 */
package com.syvinix.webplugins.db.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import com.syvinix.webplugins.db.entity.AnswerCacheEntity;

import java.util.ArrayList;
import java.util.List;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class AnswerDao_Impl implements AnswerDao {
    /**
     * Database that all statements run on; each public method calls assertNotSuspendingTransaction
     * on it before querying or opening a transaction.
     */
    private final RoomDatabase db;

    /**
     * Shared by insert and insertAll; its SQL uses INSERT OR REPLACE, so a row that would break a
     * uniqueness constraint replaces the existing row instead of failing.
     */
    private final EntityInsertionAdapter<AnswerCacheEntity> insertAdapter;

    /**
     * Shared by both delete overloads; it matches rows by key alone, so the other fields of the
     * passed entity play no part.
     */
    private final EntityDeletionOrUpdateAdapter<AnswerCacheEntity> deleteAdapter;

    /**
     * Shared by both update overloads; the row to change is found by the entity's key.
     */
    private final EntityDeletionOrUpdateAdapter<AnswerCacheEntity> updateAdapter;

    /**
     * Reusable compiled statement for deleteByKey; each use must pair acquire with release.
     */
    private final SharedSQLiteStatement deleteByKey;

    /**
     * Reusable statement for deleteAll, with no arguments to bind.
     */
    private final SharedSQLiteStatement deleteAll;

    /**
     * Builds every adapter and shared statement up front from the given database; each one only
     * supplies its SQL and, for the adapters, how to bind an entity's fields to the placeholders.
     */
    public AnswerDao_Impl(RoomDatabase database) {
        this.db = database;
        this.insertAdapter = new EntityInsertionAdapter<AnswerCacheEntity>(database) {
            @Override
            public String createQuery() {
                // The column order here fixes the bind indexes used below: 1 key, 2 value, 3 size,
                // 4 insertTime, 5 lastModify, 6 expireTime.
                return "INSERT OR REPLACE INTO `answer_cache_table` (`key`,`value`,`size`,`insertTime`,`lastModify`,`expireTime`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, AnswerCacheEntity value) {
                // A null key or value is bound as SQL NULL through bindNull rather than passed to
                // bindString.
                if (value.getKey() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getKey());
                }
                if (value.getValue() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getValue());
                }
                // The size and the three time fields are bound as integers with no null branch,
                // unlike the two string columns.
                statement.bindLong(3, value.getSize());
                statement.bindLong(4, value.getInsertTime());
                statement.bindLong(5, value.getLastModify());
                statement.bindLong(6, value.getExpireTime());
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<AnswerCacheEntity>(database) {
            @Override
            public String createQuery() {
                // Only the key identifies the row; deleting an entity whose key matches no row
                // changes nothing.
                return "DELETE FROM `answer_cache_table` WHERE `key` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, AnswerCacheEntity value) {
                // A null key binds NULL, and a comparison with NULL is never true in SQL, so
                // nothing is deleted for such an entity.
                if (value.getKey() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getKey());
                }
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<AnswerCacheEntity>(database) {
            @Override
            public String createQuery() {
                // Placeholders 1 to 6 set every column and placeholder 7 is the WHERE key, so the
                // key is bound twice and the matched row keeps its key; OR ABORT stops the
                // statement on a constraint violation.
                return "UPDATE OR ABORT `answer_cache_table` SET `key` = ?,`value` = ?,`size` = ?,`insertTime` = ?,`lastModify` = ?,`expireTime` = ? WHERE `key` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, AnswerCacheEntity value) {
                if (value.getKey() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getKey());
                }
                if (value.getValue() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getValue());
                }
                statement.bindLong(3, value.getSize());
                statement.bindLong(4, value.getInsertTime());
                statement.bindLong(5, value.getLastModify());
                statement.bindLong(6, value.getExpireTime());
                // Index 7 repeats the key for the WHERE clause; with a null key no row matches and
                // the update changes nothing.
                if (value.getKey() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getKey());
                }
            }
        };
        this.deleteByKey = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // SQLite table names ignore case, so this upper-case name reaches the same table
                // as the lower-case name used in the adapters.
                return "DELETE FROM ANSWER_CACHE_TABLE WHERE `key` = ? ";
            }
        };
        this.deleteAll = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM ANSWER_CACHE_TABLE";
            }
        };
    }

    @Override
    public void insert(final AnswerCacheEntity entity) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            this.insertAdapter.insert(entity);
            // Reached only if the insert did not throw; without this mark, endTransaction rolls
            // the insert back.
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void insertAll(final AnswerCacheEntity... entity) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // All entities go into one transaction, so a throw on any of them rolls back the whole
            // batch.
            this.insertAdapter.insert(entity);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void delete(final AnswerCacheEntity entity) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // handle returns how many rows were removed, which this void method drops.
            this.deleteAdapter.handle(entity);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void delete(final AnswerCacheEntity... entity) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // Every entity is deleted inside the one transaction, so the batch commits or rolls
            // back as a whole.
            this.deleteAdapter.handleMultiple(entity);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void update(final AnswerCacheEntity entity) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // Updates the row with the entity's key; an entity with no matching row changes
            // nothing and raises no error.
            this.updateAdapter.handle(entity);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void update(final AnswerCacheEntity... entity) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // Applies each update within the single transaction opened above, so a constraint
            // abort on one entity also undoes the earlier ones.
            this.updateAdapter.handleMultiple(entity);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public List<AnswerCacheEntity> queryAll() {
        // Fixed SQL with no placeholders, so the pooled query is acquired with zero arguments.
        final String _sql = "SELECT * FROM ANSWER_CACHE_TABLE";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.db.assertNotSuspendingTransaction();
        // The false argument skips copying the cursor and null passes no cancellation signal.
        final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
        try {
            // Column positions are looked up by name once before the loop; getColumnIndexOrThrow
            // throws if any of the six columns is absent from the result.
            final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
            final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
            final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
            final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
            final int _cursorIndexOfLastModify = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModify");
            final int _cursorIndexOfExpireTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expireTime");
            // Sized from the row count; an empty table yields an empty list, never null.
            final List<AnswerCacheEntity> _result = new ArrayList<AnswerCacheEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final String _tmpKey;
                _tmpKey = _cursor.getString(_cursorIndexOfKey);
                final String _tmpValue;
                _tmpValue = _cursor.getString(_cursorIndexOfValue);
                final long _tmpInsertTime;
                _tmpInsertTime = _cursor.getLong(_cursorIndexOfInsertTime);
                final long _tmpLastModify;
                _tmpLastModify = _cursor.getLong(_cursorIndexOfLastModify);
                final long _tmpExpireTime;
                _tmpExpireTime = _cursor.getLong(_cursorIndexOfExpireTime);
                final AnswerCacheEntity _item;
                // The constructor takes five values and no size, so size is read and set on the
                // object afterwards.
                _item = new AnswerCacheEntity(_tmpKey,_tmpValue,_tmpInsertTime,_tmpLastModify,_tmpExpireTime);
                final int _tmpSize;
                _tmpSize = _cursor.getInt(_cursorIndexOfSize);
                _item.setSize(_tmpSize);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the pooled query run even when mapping throws;
            // releasing returns the query so later acquire calls can reuse it.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<AnswerCacheEntity> queryByKeys(String[] keys) {
        // The SQL is built per call because the IN list needs as many placeholders as there are
        // keys; three keys give SELECT * FROM ANSWER_CACHE_TABLE WHERE `key` in (?,?,?). A null
        // array throws at keys.length.
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT ");
        _stringBuilder.append("*");
        _stringBuilder.append(" FROM ANSWER_CACHE_TABLE WHERE `key` in (");
        final int _inputSize = keys.length;
        // one placeholder per key
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The argument count passed here must equal the placeholder count, which is keys.length.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize);
        // Placeholders are 1-based, and the index advances once per key, null or not, to keep keys
        // and placeholders aligned. For example, keys {"a", null, "b"} give _inputSize 3 and
        // indexes 1, 2, 3. The null entry never matches, since NULL = NULL is not true in SQL.
        int _argIndex = 1;
        for (String _item : keys) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex ++;
        }
        this.db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
        try {
            final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
            final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
            final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
            final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
            final int _cursorIndexOfLastModify = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModify");
            final int _cursorIndexOfExpireTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expireTime");
            // Rows come back in the order SQLite returns them, not the order of keys; a key given
            // twice still matches its row once, and keys with no row are simply absent.
            final List<AnswerCacheEntity> _result = new ArrayList<AnswerCacheEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final String _tmpKey;
                _tmpKey = _cursor.getString(_cursorIndexOfKey);
                final String _tmpValue;
                _tmpValue = _cursor.getString(_cursorIndexOfValue);
                final long _tmpInsertTime;
                _tmpInsertTime = _cursor.getLong(_cursorIndexOfInsertTime);
                final long _tmpLastModify;
                _tmpLastModify = _cursor.getLong(_cursorIndexOfLastModify);
                final long _tmpExpireTime;
                _tmpExpireTime = _cursor.getLong(_cursorIndexOfExpireTime);
                final AnswerCacheEntity _item_1;
                _item_1 = new AnswerCacheEntity(_tmpKey,_tmpValue,_tmpInsertTime,_tmpLastModify,_tmpExpireTime);
                final int _tmpSize;
                _tmpSize = _cursor.getInt(_cursorIndexOfSize);
                _item_1.setSize(_tmpSize);
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public AnswerCacheEntity queryByKey(String key) {
        final String _sql = "SELECT * FROM ANSWER_CACHE_TABLE WHERE `key` = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null key binds NULL, which matches no row, so the method then returns null.
        if (key == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, key);
        }
        this.db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
        try {
            final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
            final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
            final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
            final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
            final int _cursorIndexOfLastModify = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModify");
            final int _cursorIndexOfExpireTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expireTime");
            final AnswerCacheEntity _result;
            // moveToFirst is false on an empty cursor, which is the only path that yields null.
            if (_cursor.moveToFirst()) {
                final String _tmpKey;
                _tmpKey = _cursor.getString(_cursorIndexOfKey);
                final String _tmpValue;
                _tmpValue = _cursor.getString(_cursorIndexOfValue);
                final long _tmpInsertTime;
                _tmpInsertTime = _cursor.getLong(_cursorIndexOfInsertTime);
                final long _tmpLastModify;
                _tmpLastModify = _cursor.getLong(_cursorIndexOfLastModify);
                final long _tmpExpireTime;
                _tmpExpireTime = _cursor.getLong(_cursorIndexOfExpireTime);
                _result = new AnswerCacheEntity(_tmpKey,_tmpValue,_tmpInsertTime,_tmpLastModify,_tmpExpireTime);
                final int _tmpSize;
                _tmpSize = _cursor.getInt(_cursorIndexOfSize);
                _result.setSize(_tmpSize);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteByKey(String key) {
        // The shared statement is acquired and bound before the transaction opens, and released
        // only after the transaction ends.
        this.db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.deleteByKey.acquire();
        int _argIndex = 1;
        if (key == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, key);
        }
        this.db.beginTransaction();
        try {
            // The count of deleted rows is discarded; a key with no row simply deletes nothing.
            _stmt.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            // Released in the same finally block after endTransaction, so the statement is
            // returned even if the delete throws.
            this.deleteByKey.release(_stmt);
        }
    }

    @Override
    public void deleteAll() {
        this.db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.deleteAll.acquire();
        this.db.beginTransaction();
        try {
            // Removes every row in one statement, committed as a single transaction.
            _stmt.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            this.deleteAll.release(_stmt);
        }
    }

    @Override
    public long getSize() {
        // An aggregate with no GROUP BY yields one row with one column; for rows with sizes 100
        // and 250 it returns 350.
        final String _sql = "SELECT sum(size) FROM ANSWER_CACHE_TABLE";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
        try {
            final long _result;
            // On an empty table the single row holds the NULL that SUM gives for no input, and it
            // is read here through getLong; the else branch covers a cursor with no row.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
