/*
 * Wraps android.util.Log behind a single static switch. Each of the d, i, v, e and w methods
 * writes only while logEnabled is true. Each message is prefixed by threadPrefix(), which marks
 * the main or a worker thread and appends the current Thread's toString.
 */
package com.syvinix.utils;

import android.os.Looper;
import android.util.Log;

public class CLogger {

    private CLogger() {
        throw new UnsupportedOperationException("CLogger cannot be initialized");
    }

    /**
     * Starts false, so nothing is logged until setLogLevel(true) is called. The flag is one static
     * field shared by every caller.
     */
    private static boolean logEnabled = false;//是否开启日志
    public static void setLogLevel(boolean isDebug){
        logEnabled = isDebug;
    }

    public static void d(String tag, String info){
        if(logEnabled){
            Log.d(tag, threadPrefix() +info);
        }
    }

    public static void i(String tag, String info){
        if(logEnabled){
            Log.i(tag,threadPrefix()+info);
        }
    }

    public static void v(String tag,String msg){
        if(logEnabled){
            Log.v(tag,threadPrefix()+msg);
        }
    }

    public static void e(String tag,String msg){
        if(logEnabled){
            Log.e(tag,threadPrefix()+msg);
        }
    }

    public static void w(String tag,String msg){
        if(logEnabled){
            Log.w(tag,threadPrefix()+msg);
        }
    }

    /**
     * A thread without a Looper has myLooper() null, which never equals the main Looper, so it is
     * tagged as a worker thread.
     */
    public static String threadPrefix(){
        // Thread.toString contributes the thread's name, priority and group, for example
        // "thread:Thread[main,5,main]_".
        String info = "thread:"+Thread.currentThread()+"_";
        Looper mainLooper = Looper.getMainLooper();
        Looper myLooper = Looper.myLooper();
        // Comparing references is enough here, because a process has exactly one main Looper
        // object.
        if(mainLooper == myLooper){//主线程
            return "CLog主线程-"+info;
        }else{//子线程
            return "CLog子线程-"+info;
        }
    }

}
