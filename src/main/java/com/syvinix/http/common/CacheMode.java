package com.syvinix.http.common;

/**
 * How a request uses the response cache. Only NO_CACHE is in use: responses are never cached.
 */
public enum CacheMode {
    NO_CACHE
}
