/*
 * Runnable that turns a caught exception into an error reply on result. Mode picks the error code,
 * and the exception message is sent, or a fixed fallback text when the message is null.
 */
package app.platform;

import app.result.CallResult;

public final class ErrorReporter implements Runnable {

    // Selects which error code is reported.
    public final int mode;
    public final CallResult result;
    public final Exception error;

    public ErrorReporter(CallResult result, Exception error, int mode) {
        this.mode = mode;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Exception error = this.error;
        CallResult result = this.result;
        // PickerTask posts mode 1 when listing apps fails, and SelectionTask posts mode 2 when
        // export fails. Any value other than 0 and 1 yields app_export_failed.
        switch (mode) {
            case 0: {
                String message = error.getMessage();
                if (message == null) {
                    message = "保存文件失败";
                }
                result.error("save_failed", message, null);
                return;
            }
            case 1: {
                String message = error.getMessage();
                if (message == null) {
                    message = "无法读取应用列表";
                }
                result.error("app_list_failed", message, null);
                return;
            }
            default: {
                String message = error.getMessage();
                if (message == null) {
                    message = "导出应用失败";
                }
                result.error("app_export_failed", message, null);
                return;
            }
        }
    }
}
