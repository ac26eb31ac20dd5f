/*
 * Keeps one process-wide map from string keys to weakly held objects, so objects can be handed
 * from one place to another. getInstance creates the holder lazily, using double-checked locking
 * on a volatile field. save ignores null values, and retrieve hands out each entry once and then
 * removes it.
 */
package com.nordabex.myhomefit.Fields;

import com.nordabex.myhomefit.Utility.MyLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class SingeltonClass_DataHolder {
    private static volatile SingeltonClass_DataHolder sInstance;

    /**
     * Values are held through WeakReference, so retrieve can return null when the object has
     * already been garbage collected, even though hasKey returned true.
     */
    Map<String, WeakReference<Object>> data = new HashMap<>();

    private SingeltonClass_DataHolder() {
        if(sInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    // Singleton Pattern
    public static SingeltonClass_DataHolder getInstance() {
        if (sInstance == null) {
            synchronized (SingeltonClass_DataHolder.class) {
                if (sInstance == null) {
                    sInstance = new SingeltonClass_DataHolder();
                }
                MyLog.error("");
            }
        }
        return sInstance;
    }

    /**
     * Clear memory
     */
    public void clear(){
        // Because sInstance is now null, the next getInstance call builds a fresh holder.
        data = null;
        sInstance = null;
    }

    public void save ( String key, Object val){
        if ( val == null) return;
        data.put(key, new WeakReference<>(val));
    }

    public Object retrieve( String theKey) {
        if (!hasKey(theKey)){
            return null;
        }
        WeakReference<Object> ret = data.get(theKey);
        data.remove(theKey);
        return ret.get();
    }

    public boolean hasKey(String theKey){
        return data.containsKey(theKey);
    }

}
