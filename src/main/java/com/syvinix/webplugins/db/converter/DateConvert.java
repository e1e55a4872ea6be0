/*
 * Room type converters that store a Date as its millisecond timestamp and rebuild it, passing null
 * through both ways.
 */
package com.syvinix.webplugins.db.converter;

import androidx.room.TypeConverter;

import java.util.Date;

public class DateConvert {
    @TypeConverter
    public static Date toDate(Long value){
        return value == null ? null : new Date(value);
    }
    @TypeConverter
    public static Long toTimestamp(Date date){
        return date == null ? null : date.getTime();
    }
}
