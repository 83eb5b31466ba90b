/*
 * Answers named calls arriving as ChannelCall and reports each outcome through CallResult's
 * success, error or notImplemented. Kind 0 answers only takeSharedItems by draining
 * activity.pendingItems. Any other kind covers several jobs: reading the clipboard, keeping
 * settings in the private nearflow_settings preferences, saving received files on a background
 * SaveFileTask, deleting cached selections, opening and sharing resources, and launching system
 * pickers. Pickers share activity.pendingCallback: while it is non-null, a new picker request is
 * refused. It is set before a picker starts, and it is cleared if the launch throws.
 */
package app.platform;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import app.collection.EmptyValues;
import app.collection.ListCopies;
import app.collection.MapBuilders;
import app.handler.MethodCallListener;
import app.result.CallResult;
import app.strings.StringHelper;
import app.text.ChannelCall;
import app.tuple.ValuePair;

import com.ppcub.nearflow.MainActivity;

import java.io.File;
import java.util.List;

/**
 * Each instance serves one channel, and kind picks which set of methods it answers.
 */
public final class MethodCallHandler implements MethodCallListener {
    /**
     * 0 selects the shared-items channel; every other value selects the general channel.
     */
    public final int kind;
    public final MainActivity activity;

    public MethodCallHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // app.handler.MethodCallListener
    public final void handleMethodCall(ChannelCall call, CallResult result) {
        Uri resourceUri;
        Object sharedItems;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                if (call.method.equals("takeSharedItems")) {
                    // Copying and clearing while holding the list's monitor makes the two steps
                    // one unit for any other code that locks the same list.
                    synchronized (mainActivity.pendingItems) {
                        sharedItems = ListCopies.toList(mainActivity.pendingItems);
                        mainActivity.pendingItems.clear();
                    }
                    // The caller gets the copy, so the clear that just ran doesn't empty what it
                    // received.
                    result.success(sharedItems);
                } else {
                    result.notImplemented();
                }
                return;
            default:
                MainActivity activity = this.activity;
                String method = call.method;
                if (method.equals("readClipboard")) {
                    try {
                        Object systemService = activity.getSystemService("clipboard");
                        // Serves as a null check: a null service throws here and is reported as
                        // clipboard_read_failed.
                        systemService.getClass();
                        ClipboardManager clipboardManager = (ClipboardManager) systemService;
                        String fallback = "";
                        // No clip and a clip with zero items both answer an empty string rather
                        // than an error.
                        if (!clipboardManager.hasPrimaryClip()) {
                            result.success("");
                        } else {
                            ClipData primaryClip = clipboardManager.getPrimaryClip();
                            if (primaryClip == null || primaryClip.getItemCount() == 0) {
                                result.success("");
                            } else {
                                // Only the first item is read; coerceToText also turns a URI or
                                // intent item into text.
                                CharSequence text = primaryClip.getItemAt(0).coerceToText(activity);
                                String clipText = text != null ? text.toString() : null;
                                result.success(clipText != null ? clipText : fallback);
                            }
                        }
                    } catch (Exception e) {
                        String message = e.getMessage();
                        // A fixed message stands in when the exception has none.
                        result.error("clipboard_read_failed", message == null ? "系统拒绝读取剪贴板" : message, null);
                    }
                } else if (method.equals("loadSettings")) {
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("nearflow_settings", Context.MODE_PRIVATE);
                    // The default device name is Build.MODEL trimmed, so " Pixel 7 " becomes
                    // "Pixel 7"; a null or blank model falls back to a fixed generic label.
                    String model = Build.MODEL;
                    String trimmedModel;
                    if (model != null) {
                        trimmedModel = StringHelper.trim(model).toString();
                    } else {
                        trimmedModel = null;
                    }
                    if (trimmedModel == null || trimmedModel.length() == 0) {
                        trimmedModel = null;
                    }
                    String defaultName = trimmedModel == null ? "Android 手机" : trimmedModel;
                    // Unsaved keys take the defaults given here, so the map always has all six
                    // entries.
                    result.success(MapBuilders.mapOf(new ValuePair[]{
                            new ValuePair("deviceName", sharedPreferences.getString("deviceName", defaultName)),
                            new ValuePair("autoAccept", Boolean.valueOf(sharedPreferences.getBoolean("autoAccept", false))),
                            new ValuePair("defaultFastMode", Boolean.valueOf(sharedPreferences.getBoolean("defaultFastMode", true))),
                            new ValuePair("webVerification", Boolean.valueOf(sharedPreferences.getBoolean("webVerification", true))),
                            new ValuePair("languageCode", sharedPreferences.getString("languageCode", "zh-Hans")),
                            new ValuePair("webPort", Integer.valueOf(sharedPreferences.getInt("webPort", 53375)))}));
                } else if (method.equals("saveSetting")) {
                    String key = (String) call.argument("key");
                    Object value = call.argument("value");
                    // A missing key or a null value is rejected, and nothing is written.
                    if (key != null && value != null) {
                        SharedPreferences.Editor edit = activity.getSharedPreferences("nearflow_settings", Context.MODE_PRIVATE).edit();
                        if (value instanceof String) {
                            edit.putString(key, (String) value);
                        } else if (value instanceof Boolean) {
                            edit.putBoolean(key, ((Boolean) value).booleanValue());
                        } else if (value instanceof Integer) {
                            edit.putInt(key, ((Number) value).intValue());
                        } else if (value instanceof Long) {
                            // Long values are narrowed by a cast, so only values in int range are
                            // stored unchanged; for example 4294967297L is stored as 1.
                            // loadSettings reads the value back with getInt.
                            edit.putInt(key, (int) ((Number) value).longValue());
                        } else {
                            // Any other type, such as Double, returns before apply, so the
                            // editor's change is never committed.
                            result.error("invalid_setting", "不支持的设置类型", null);
                            return;
                        }
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background.
                        edit.apply();
                        result.success(null);
                    } else {
                        result.error("invalid_setting", "设置值无效", null);
                    }
                } else if (method.equals("saveReceivedFile")) {
                    String tempPath = (String) call.argument("tempPath");
                    String name = (String) call.argument("name");
                    String relativePath = (String) call.argument("relativePath");
                    // Only tempPath and name are required; relativePath and mimeType fall back to
                    // defaults.
                    if (relativePath == null) {
                        relativePath = "";
                    }
                    String mimeType = (String) call.argument("mimeType");
                    if (mimeType == null) {
                        mimeType = "application/octet-stream";
                    }
                    if (tempPath == null || name == null) {
                        result.error("invalid_file", "接收文件信息不完整", null);
                    } else {
                        // Runs on a new thread, so this method returns before the save finishes;
                        // SaveFileTask completes the result later.
                        new Thread(new SaveFileTask(activity, tempPath, name, relativePath, mimeType, result)).start();
                    }
                } else if (method.equals("deleteCachedSelections")) {
                    List<String> list = (List) call.argument("paths");
                    if (list == null) {
                        // A missing list counts as empty and still answers success.
                        list = EmptyValues.LIST;
                    }
                    for (String path : list) {
                        File file = new File(path);
                        String absolutePath = file.getAbsolutePath();
                        File selectionDir = new File(activity.getCacheDir(), "nearflow_selection");
                        String selectionPath = selectionDir.getAbsolutePath();
                        // Deletes only files whose absolute path starts with the cache's
                        // nearflow_selection path; other paths are skipped without an error.
                        if (absolutePath.startsWith(selectionPath)) {
                            file.delete();
                            File parentFile = file.getParentFile();
                            // Walks up from the file's parent, removing each directory left empty,
                            // and never goes past the cache directory. For
                            // cache/nearflow_selection/a/b.txt it deletes b.txt, then a if empty,
                            // then nearflow_selection if empty, and stops at cache.
                            while (parentFile != null && !parentFile.equals(activity.getCacheDir())) {
                                File[] listFiles = parentFile.listFiles();
                                // listFiles returns null for an unreadable directory or a
                                // non-directory, and either case ends the walk, as a non-empty one
                                // does.
                                if (listFiles == null || listFiles.length != 0) {
                                    break;
                                }
                                // The next parent is taken before the delete because the loop
                                // continues from it.
                                File nextParent = parentFile.getParentFile();
                                parentFile.delete();
                                parentFile = nextParent;
                            }
                        }
                    }
                    // Success is sent even when a delete fails, since the delete results are not
                    // checked.
                    result.success(null);
                } else if (method.equals("openResource")) {
                    String uriString = (String) call.argument("uri");
                    String requestedMime = (String) call.argument("mimeType");
                    if (requestedMime == null) {
                        requestedMime = "*/*";
                    }
                    String name = (String) call.argument("name");
                    if (name == null) {
                        name = "";
                    }
                    if (uriString == null) {
                        result.error("missing_file", "文件已不存在", null);
                    } else {
                        try {
                            // Any exception from resolving, typing or launching is reported as
                            // open_failed.
                            resourceUri = activity.resolveUri(uriString);
                            String mimeType = activity.resolveMimeType(resourceUri, name, requestedMime);
                            // The APK MIME type goes to the activity's install flow instead of a
                            // VIEW intent.
                            if (mimeType.equals("application/vnd.android.package-archive")) {
                                activity.installPackage(resourceUri, name);
                            } else {
                                Intent intent = new Intent("android.intent.action.VIEW");
                                intent.setDataAndType(resourceUri, mimeType);
                                // The ClipData together with the read-grant flag lets the opening
                                // app read the Uri; a blank name gets a fixed label.
                                intent.setClipData(ClipData.newRawUri(StringHelper.isBlank(name) ? "NearFlow 文件" : name, resourceUri));
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                activity.startActivity(intent);
                            }
                            result.success(null);
                        } catch (Exception e) {
                            String message;
                            // For APK names the error is a fixed hint about allowing installs of
                            // unknown apps, in place of the exception text.
                            if (StringHelper.isApkName(name)) {
                                message = "无法启动安装程序，请确认系统允许 NearFlow 安装未知应用";
                            } else {
                                message = e.getMessage();
                                if (message == null) {
                                    message = "没有应用可以打开此文件";
                                }
                            }
                            result.error("open_failed", message, null);
                        }
                    }
                } else if (method.equals("shareResource")) {
                    String uriString = (String) call.argument("uri");
                    String requestedMime = (String) call.argument("mimeType");
                    if (requestedMime == null) {
                        requestedMime = "*/*";
                    }
                    String name = (String) call.argument("name");
                    if (name == null) {
                        name = "";
                    }
                    if (uriString == null) {
                        result.error("missing_file", "文件已不存在", null);
                    } else {
                        try {
                            resourceUri = activity.resolveUri(uriString);
                            String mimeType = activity.resolveMimeType(resourceUri, name, requestedMime);
                            Intent intent = new Intent("android.intent.action.SEND");
                            intent.setType(mimeType);
                            // The Uri goes both in the stream extra and in ClipData; the ClipData
                            // carries the read grant.
                            intent.putExtra("android.intent.extra.STREAM", resourceUri);
                            intent.setClipData(ClipData.newRawUri(StringHelper.isBlank(name) ? "NearFlow 文件" : name, resourceUri));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // A chooser is always shown, even when only one app can take the
                            // share.
                            activity.startActivity(Intent.createChooser(intent, "分享文件"));
                            result.success(null);
                        } catch (Exception e) {
                            String message = e.getMessage();
                            result.error("share_failed", message == null ? "无法分享文件" : message, null);
                        }
                    }
                } else if (method.equals("shareText")) {
                    String text = (String) call.argument("text");
                    if (text == null) {
                        // A missing text shares an empty string.
                        text = "";
                    }
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", text);
                    activity.startActivity(Intent.createChooser(intent, "分享文字"));
                    result.success(null);
                } else if (activity.pendingCallback != null) {
                    result.error("picker_busy", "另一个系统选择器正在使用中", null);
                } else {
                    Intent pickIntent;
                    switch (method) {
                        case "pickFiles":
                            pickIntent = new Intent("android.intent.action.OPEN_DOCUMENT");
                            pickIntent.addCategory("android.intent.category.OPENABLE");
                            pickIntent.setType("*/*");
                            pickIntent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                            // Asking for a persistable grant lets the app keep access to the
                            // picked documents after this session through
                            // takePersistableUriPermission.
                            pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            break;
                        case "pickApps":
                            // pickApps uses no system intent: it stores the callback, runs
                            // PickerTask kind 2 on a new thread, and returns early to skip
                            // startActivityForResult.
                            activity.pendingCallback = result;
                            new Thread(new PickerTask(2, activity, result)).start();
                            return;
                        case "pickDirectory":
                            pickIntent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                            pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            break;
                        case "pickImages":
                            // API 33 and later use the photo picker, capped at 100 images; older
                            // versions use ACTION_PICK on MediaStore images, with multiple
                            // selection.
                            if (Build.VERSION.SDK_INT >= 33) {
                                pickIntent = new Intent("android.provider.action.PICK_IMAGES");
                                pickIntent.setType("image/*");
                                pickIntent.putExtra("android.provider.extra.PICK_IMAGES_MAX", 100);
                            } else {
                                pickIntent = new Intent("android.intent.action.PICK");
                                pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                pickIntent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                                pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            break;
                        default:
                            // An unknown method here returns before pendingCallback is set, so the
                            // next picker isn't blocked.
                            result.notImplemented();
                            return;
                    }
                    // Set before launching so it is in place before any result for request 4201
                    // can arrive; the catch clears it so a failed launch doesn't leave later
                    // pickers refused.
                    activity.pendingCallback = result;
                    try {
                        activity.startActivityForResult(pickIntent, 4201);
                    } catch (Exception e) {
                        activity.pendingCallback = null;
                        String message = e.getMessage();
                        result.error("picker_failed", message == null ? "无法打开系统选择器" : message, null);
                    }
                }
                return;
        }
    }
}
