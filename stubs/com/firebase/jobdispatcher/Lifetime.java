/*
 * Stand-in for the Firebase JobDispatcher library's lifetimes (see FirebaseJobDispatcher).
 */
package com.firebase.jobdispatcher;

/**
 * How long a scheduled job is kept: FOREVER survives a reboot (a persisted platform job).
 */
public final class Lifetime {

    public static final int UNTIL_NEXT_BOOT = 1;
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
