/*
 * Maps an engine type to a configured engine. Both kinds take the uid from the config's
 * parameters, and only the online one reads the app key and secret.
 */
package com.syvinix.engine;

import android.content.Context;

import com.syvinix.config.ConfigEntity;
import com.syvinix.config.Selrarel;
import com.syvinix.engine.selrarel.SelrarelEngine;
import com.syvinix.engine.selrarel.SelrarelOfflineEngine;

import speech.engine.RecordEngine;

/**
 * Builds the evaluation engine of a type; construction starts its initialisation.
 */
public class RecordEngineFactory {

    public enum RecordEngineType {
        kSelrarelSound,
        kSelrarelSoundOffline
    }

    public static RecordEngine createEngine(Context context, RecordEngineType type, ConfigEntity config, RecordCallback callback) {
        String uid = config.getParameter().getUid();
        if (type == RecordEngineType.kSelrarelSound) {
            Selrarel selrarel = config.getKeySecret().getSelrarel();
            return new SelrarelEngine(context, uid, selrarel.getAppKey(), selrarel.getSecretKey(), true, type, true, callback);
        }
        // Any type other than kSelrarelSound, including kSelrarelSoundOffline, gets the offline
        // engine.
        return new SelrarelOfflineEngine(context, uid, false, type, true, callback);
    }
}
