// Stand-in for the uni-app host's JS callback, which the host hands to a module method.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Passes data to JS and keeps the callback usable for later calls. */
    void invokeAndKeepAlive(Object data);
}
