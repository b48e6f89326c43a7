package com.taobao.weex.bridge;

/** Stand-in for the weex JS callback: invoke is its last call, invokeAndKeepAlive keeps it. */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
