package com.nornenix.tech.Util;

import android.os.SystemClock;

/**
 * Marks the moment it was made.
 */
public class Friend_Stopwatch {
    public final long startTime = SystemClock.elapsedRealtime();
}
