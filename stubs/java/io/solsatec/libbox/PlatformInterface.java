package io.solsatec.libbox;

/** Stand-in for the engine's view of the platform: the app implements it. */
public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd) throws Exception;

    int openTun(TunOptions options) throws Exception;

    void writeLog(String message);

    boolean includeAllNetworks();
}
