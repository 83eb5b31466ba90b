/*
 * A handler may keep this object and answer later, as MainActivity does with a picker's callback.
 */
package app.result;

/**
 * The answer to one method-channel call: exactly one of success, error or notImplemented.
 */
public interface CallResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
