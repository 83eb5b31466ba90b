/*
 * The listener gets the ChannelCall together with the CallResult it must answer through.
 */
package app.handler;

import app.result.CallResult;
import app.text.ChannelCall;

/**
 * Handles the calls that arrive on one method channel.
 */
public interface MethodCallListener {
    void handleMethodCall(ChannelCall call, CallResult result);
}
