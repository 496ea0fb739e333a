package com.crashlytics.android;

/**
 * Stand-in for the crash-reporting kit, which no reachable registry serves. It reports nothing.
 */
public class Crashlytics {
}
