/*
 * On init, deletes files in the log directory whose names are exactly 15 characters long and start
 * with a date at least two days old.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogCleaner{
    /**
     * cleanOldLogs reads this reference, so init must run first.
     */
    public static WeakReference<Context> contextRef ;

    public static void init(Context context){
        contextRef = new WeakReference<>(context);
        cleanOldLogs();
    }
    public static boolean isHourlyLogName(File dir, String filename){
        return filename.length()==15;
    }



    public static void cleanOldLogs(){
        File logDir = SoeLogUtil.getLogDir(contextRef.get());
        File[] files = logDir.listFiles((dir, name) -> isHourlyLogName(dir,name));

        if (files==null )return;
        final SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyyMMdd");
        for (File file : files) {
            // The length filter ensures at least 8 characters; a prefix that does not parse is
            // printed and its file is kept.
            String folderName = file.getName().substring(0,8);
            try {
                Date date = simpleFormat.parse(folderName);
                long timeSpan = new Date().getTime() - date.getTime();
                long hourSpan = timeSpan / 1000 / 60 / 60;
                long daySpan = hourSpan / 24;
                // A file whose date was two days ago, checked at 10:00, gives 58 hours, so daySpan
                // is 2 and the file is deleted; yesterday's gives 1 and is kept.
                if (daySpan>1){
                    file.delete();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
    }

    // Intentionally does nothing.
    public static void log(String tag, String message) {}
}
