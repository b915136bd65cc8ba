package com.beldelin.crash;

// Native side in libmain, which MainActivity loads.
public class CrashHandler {
    public static native void makeNativeCrash();

    public static native String getJniVersion();
}
