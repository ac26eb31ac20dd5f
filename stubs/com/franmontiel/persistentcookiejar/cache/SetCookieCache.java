// Stand-in for PersistentCookieJar (not served here): the in-memory cookie store. A cookie replaces a stored
// one with the same name, domain, path, secure and host-only flags.
package com.franmontiel.persistentcookiejar.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache implements Iterable<Cookie> {
    private final Map<String, Cookie> mCookies = new LinkedHashMap<>();

    /** The identity of a cookie: two cookies with the same key are the same cookie. */
    public static String key(Cookie c) {
        return (c.secure() ? "https" : "http") + "://" + c.domain() + c.path() + "|" + c.name() + (c.hostOnly() ? "|host" : "");
    }

    public synchronized void addAll(Collection<Cookie> cookies) {
        for (Cookie c : cookies) mCookies.put(key(c), c);
    }

    public synchronized void clear() {
        mCookies.clear();
    }

    /** A snapshot; removing through its iterator removes from the cache. */
    @Override
    public synchronized Iterator<Cookie> iterator() {
        Iterator<Cookie> it = new ArrayList<>(mCookies.values()).iterator();
        return new Iterator<Cookie>() {
            private Cookie mLast;

            @Override public boolean hasNext() { return it.hasNext(); }

            @Override public Cookie next() { return mLast = it.next(); }

            @Override public void remove() {
                synchronized (SetCookieCache.this) {
                    mCookies.remove(key(mLast));
                }
            }
        };
    }
}
