package com.ralvezo.itzymusicfree.app;

/** A type only: Audio564902 declares a field of it that is never set (always null). */
final class CacheStateLoader {
}
