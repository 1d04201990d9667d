package com.braviria.rental;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "ProjectListExport")
public class ProjectListExportPlugin extends Plugin {
    private static final int MAX_BYTES = 2_000_000;
    private static final String CACHE_NAME_PATTERN =
        "project-list-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.csv";
    private final AtomicBoolean saveInProgress = new AtomicBoolean(false);
    private volatile String activeCacheName;

    private File cacheDirectory() throws IOException {
        return new File(getContext().getCacheDir(), "project-list-exports").getCanonicalFile();
    }

    private File cachedCsv(String cacheName) throws IOException {
        if (cacheName == null || !cacheName.matches(CACHE_NAME_PATTERN)) throw new IOException("Invalid cached CSV");
        File root = cacheDirectory();
        File file = new File(root, cacheName).getCanonicalFile();
        if (!root.equals(file.getParentFile())) throw new IOException("Invalid cache location");
        return file;
    }

    private void discardCachedCsv(String cacheName) {
        try {
            File file = cachedCsv(cacheName);
            if (file.isFile()) file.delete();
        } catch (IOException ignored) {
        }
    }

    private void retainSmallCallData(PluginCall call, String fileName, String cacheName) {
        JSObject data = call.getData();
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = data.keys(); it.hasNext();) {
            keys.add(it.next());
        }
        for (String key : keys) data.remove(key);
        data.put("fileName", fileName);
        data.put("cacheName", cacheName);
    }

    private void releaseSave(String cacheName) {
        discardCachedCsv(cacheName);
        activeCacheName = null;
        saveInProgress.set(false);
    }

    @PluginMethod
    public void saveCsv(PluginCall call) {
        if (!saveInProgress.compareAndSet(false, true)) {
            call.getData().remove("text");
            call.reject("已有清单保存窗口打开，请先完成或取消当前保存。");
            return;
        }
        execute(() -> {
            String pendingCacheName = null;
            try {
                String fileName = call.getString("fileName");
                if (fileName == null || !fileName.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,119}\\.csv")) {
                    throw new IllegalArgumentException("Invalid CSV filename");
                }
                String text = call.getString("text");
                if (text == null || text.isEmpty() || text.length() > MAX_BYTES || text.indexOf('\u0000') >= 0) {
                    throw new IllegalArgumentException("Invalid CSV text");
                }
                byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                if (bytes.length > MAX_BYTES) throw new IllegalArgumentException("CSV exceeds 2 MB");
                File directory = cacheDirectory();
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Unable to prepare CSV cache");
                pendingCacheName = "project-list-" + UUID.randomUUID() + ".csv";
                File cached = cachedCsv(pendingCacheName);
                if (!cached.createNewFile()) throw new IOException("Unable to create CSV cache");
                activeCacheName = pendingCacheName;
                try (FileOutputStream output = new FileOutputStream(cached)) {
                    output.write(bytes);
                }
                retainSmallCallData(call, fileName, pendingCacheName);
                String cacheName = pendingCacheName;
                getBridge().executeOnMainThread(() -> {
                    try {
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("text/csv");
                        intent.putExtra(Intent.EXTRA_TITLE, fileName);
                        startActivityForResult(call, intent, "saveResult");
                    } catch (Exception error) {
                        execute(() -> {
                            releaseSave(cacheName);
                            call.reject("无法打开清单保存窗口，请重试。", error);
                        });
                    }
                });
            } catch (Exception error) {
                call.getData().remove("text");
                releaseSave(pendingCacheName);
                call.reject("无法准备清单，请检查文件名及文件大小后重试。", error);
            }
        });
    }

    @ActivityCallback
    private void saveResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            String saveCache = activeCacheName;
            execute(() -> releaseSave(saveCache));
            return;
        }
        Intent data = result.getData();
        Uri destination = data == null ? null : data.getData();
        boolean cancelled = result.getResultCode() != Activity.RESULT_OK || destination == null;
        execute(() -> {
            String saveCache = call.getString("cacheName");
            try {
                if (cancelled) {
                    JSObject response = new JSObject();
                    response.put("cancelled", true);
                    call.resolve(response);
                    return;
                }
                if (!"content".equals(destination.getScheme())) throw new IOException("Unsupported document destination");
                File cached = cachedCsv(saveCache);
                if (!cached.isFile() || cached.length() < 1 || cached.length() > MAX_BYTES) {
                    throw new IOException("Temporary CSV is unavailable; export again");
                }
                try (FileInputStream input = new FileInputStream(cached);
                     OutputStream output = getContext().getContentResolver().openOutputStream(destination, "wt")) {
                    if (output == null) throw new IOException("No writable document");
                    byte[] buffer = new byte[32768];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    output.flush();
                }
                JSObject response = new JSObject();
                response.put("saved", true);
                call.resolve(response);
            } catch (Exception error) {
                call.reject("清单保存失败，请重新导出或选择其他位置。", error);
            } finally {
                releaseSave(saveCache);
            }
        });
    }
}
