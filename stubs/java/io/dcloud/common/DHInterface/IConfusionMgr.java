package io.dcloud.common.DHInterface;

/**
 * Stand-in for the uni-app runtime's confusion manager, which the host's IApp supplies; nothing
 * here decodes.
 */
public interface IConfusionMgr {
    String getODS();

    String decodeString(String value, boolean flag, int key);

    String decryptStr(String value);
}
