package io.solsatec.libbox;

/** Stand-in for the engine's command client callbacks. */
public interface CommandClientHandler {
    void clearLog();

    void writeLog(String message);

    void writeStatus(StatusMessage message);

    void writeGroups(OutboundGroupIterator message);

    void initializeClashMode(StringIterator modeList, String currentMode);

    void updateClashMode(String newMode);

    void connected();

    void disconnected(String message);
}
