package io.dcloud.common.DHInterface;

/** Stand-in for the uni-app runtime's app: the host supplies it. */
public interface IApp {
    IConfusionMgr getConfusionMgr();

    String obtainAppId();

    void setStatus(byte status);
}
