package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

/** Stand-in for the uni-app runtime's JS callback. */
public interface UniJSCallback extends JSCallback {
}
