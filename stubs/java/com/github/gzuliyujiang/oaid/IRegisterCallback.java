package com.github.gzuliyujiang.oaid;

/** Replacement for the OAID library's registration callback. */
public interface IRegisterCallback {
    void onComplete(String clientId, Exception error);
}
