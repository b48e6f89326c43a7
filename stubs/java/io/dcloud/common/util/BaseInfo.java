package io.dcloud.common.util;

/** Stand-in for the uni-app runtime's flags: this host is no sync-debug build. */
public class BaseInfo {
    public static boolean SyncDebug = false;
}
