/*
 * Saves a file sent from the web layer to a location the user picks. The web layer streams the
 * file in base64 chunks into a temporary cache file, then the plugin opens the system
 * create-document picker and copies the cache file to the chosen URI. The calls must come in
 * order: begin, then append for each chunk, then save, whose activity result lands in saveResult;
 * abort can end a session early. Only one session can be open at a time, and its state sits in the
 * instance fields. Every state change runs on the plugin executor inside synchronized(this).
 */
package com.braviria.rental;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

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
import java.util.UUID;

@CapacitorPlugin(name = "ProjectAttachmentExport")
public class ProjectAttachmentExportPlugin extends Plugin {

    /**
     * 64 KiB, the largest decoded chunk append accepts; it is also the copy buffer size in
     * saveResult.
     */
    private static final int CHUNK_BYTES = 64 * 1024;
    /**
     * 500 MiB cap on the declared file size, checked in begin and again in saveResult.
     */
    private static final long MAX_BYTES = 500L * 1024L * 1024L;
    /**
     * Matches the lowercase hyphenated form that UUID.toString produces, so only ids made by begin
     * map to cache files.
     */
    private static final String ID_PATTERN = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

    /**
     * A non-null activeId means a session is open; cleanup resets every field below to its empty
     * value.
     */
    private String activeId;
    private String activeName;
    private String activeType;
    private long expectedBytes;
    private long writtenBytes;
    /**
     * Set once save launches the picker, and cleared only by cleanup; while it is set, append,
     * save and abort do nothing to the session.
     */
    private boolean pickerOpen;

    private File directory() throws IOException {
        // The canonical form gives cache a fixed parent to compare against.
        File directory = new File(getContext().getCacheDir(), "project-attachment-exports").getCanonicalFile();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Unable to create export cache");
        return directory;
    }

    /**
     * Maps a session id to its ".part" file and refuses any id that does not match the pattern or
     * whose path leaves the export directory.
     */
    private File cache(String id) throws IOException {
        if (id == null || !id.matches(ID_PATTERN)) throw new IOException("Invalid export token");
        File directory = directory();
        File file = new File(directory, id + ".part").getCanonicalFile();
        if (!directory.equals(file.getParentFile())) throw new IOException("Invalid export path");
        return file;
    }

    private void requireSession(PluginCall call) throws IOException {
        // The web layer must echo the id returned by begin; a stale or missing id is rejected.
        if (activeId == null || !activeId.equals(call.getString("id")))
            throw new IOException("Export session is unavailable");
    }

    /**
     * Deletes the cache file and ignores any failure. It resets session state only when the id is
     * the active one, so a stale id cannot end a newer session.
     */
    private void cleanup(String id) {
        try {
            File file = cache(id);
            if (file.isFile()) file.delete();
        } catch (Exception ignored) {}
        if (id != null && id.equals(activeId)) {
            activeId = null;
            activeName = null;
            activeType = null;
            expectedBytes = 0;
            writtenBytes = 0;
            pickerOpen = false;
        }
    }

    private static String safeName(String name) {
        // Rejects blank names, names over 240 characters, and names with a slash, backslash or
        // control character; an accepted name is returned untrimmed.
        if (name == null || name.trim().isEmpty() || name.length() > 240 || name.matches(".*[\\\\/\\p{Cntrl}].*"))
            throw new IllegalArgumentException("Invalid filename");
        return name;
    }

    private static String safeType(String type) {
        // Any value that is not a plain type/subtype token pair, including null, falls back to a
        // generic binary type.
        return type == null || !type.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+")
            ? "application/octet-stream"
            : type;
    }

    private static Long wholeNumber(PluginCall call, String key) {
        // JSON numbers that fit an int arrive as Integer, for which PluginCall.getLong gives null.
        Object value = call.getData().opt(key);
        return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : null;
    }

    @PluginMethod
    public void begin(PluginCall call) {
        execute(() -> {
            synchronized (this) {
                try {
                    // Only one export may run at a time; a second begin fails until cleanup clears
                    // activeId.
                    if (activeId != null) throw new IOException("Another file is being saved");
                    String name = safeName(call.getString("fileName"));
                    Long size = wholeNumber(call, "size");
                    // A size of 0 is allowed; save then proceeds at once, because 0 written equals
                    // 0 expected.
                    if (size == null || size < 0 || size > MAX_BYTES) throw new IOException("Invalid file size");
                    File directory = directory();
                    // listFiles returns null if the directory cannot be read; the sweep is then
                    // skipped.
                    File[] files = directory.listFiles();
                    // Remove leftover partial exports older than one day
                    if (files != null)
                        for (File file : files)
                            if (file.getName().matches(ID_PATTERN + "\\.part") && file.lastModified() < System.currentTimeMillis() - 86_400_000L)
                                file.delete();
                    String id = UUID.randomUUID().toString();
                    // createNewFile returns false if the file exists; a UUID collision is treated
                    // as failure rather than reusing the file.
                    if (!cache(id).createNewFile()) throw new IOException("Unable to prepare file");
                    activeId = id;
                    activeName = name;
                    activeType = safeType(call.getString("type"));
                    expectedBytes = size;
                    writtenBytes = 0;
                    JSObject result = new JSObject();
                    result.put("id", id);
                    call.resolve(result);
                } catch (Exception error) {
                    call.reject("无法准备文件保存，请检查剩余存储空间。", error);
                }
            }
        });
    }

    @PluginMethod
    public void append(PluginCall call) {
        execute(() -> {
            synchronized (this) {
                try {
                    requireSession(call);
                    if (pickerOpen) throw new IOException("Save picker is active");
                    Long offset = wholeNumber(call, "offset");
                    String encoded = call.getString("data");
                    // Base64 length of a full chunk
                    if (offset == null || offset != writtenBytes || encoded == null || encoded.length() > (CHUNK_BYTES + 2) / 3 * 4 || !encoded.matches("[A-Za-z0-9+/]*={0,2}"))
                        throw new IOException("Invalid file chunk");
                    byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
                    // Drops the large base64 string from the retained call data once it is
                    // decoded.
                    call.getData().remove("data");
                    // Empty chunks are refused, as are chunks that would push the total past the
                    // declared size.
                    if (bytes.length < 1 || bytes.length > CHUNK_BYTES || writtenBytes + bytes.length > expectedBytes)
                        throw new IOException("File chunk exceeds expected size");
                    // Opened in append mode, so each chunk lands after the previous one. If a
                    // write fails, writtenBytes is not advanced, and the length check in save
                    // catches the mismatch.
                    try (FileOutputStream output = new FileOutputStream(cache(activeId), true)) {
                        output.write(bytes);
                    }
                    writtenBytes += bytes.length;
                    JSObject result = new JSObject();
                    result.put("written", writtenBytes);
                    call.resolve(result);
                } catch (Exception error) {
                    call.getData().remove("data");
                    call.reject("文件写入未完成，请重新保存。", error);
                }
            }
        });
    }

    @PluginMethod
    public void save(PluginCall call) {
        execute(() -> {
            synchronized (this) {
                try {
                    requireSession(call);
                    // Checks both the counter and the real file length, so a partly failed write
                    // cannot reach the picker.
                    if (pickerOpen || writtenBytes != expectedBytes || cache(activeId).length() != expectedBytes)
                        throw new IOException("File is incomplete");
                    pickerOpen = true;
                    // Stores the size on the call because saveResult reads expectedBytes and id
                    // from the saved call, not from the fields.
                    call.getData().put("fileName", activeName);
                    call.getData().put("expectedBytes", expectedBytes);
                    String type = activeType;
                    String name = activeName;
                    String id = activeId;
                    // The picker intent is launched on the main thread; startActivityForResult
                    // keeps the call for the saveResult callback.
                    getBridge().executeOnMainThread(() -> {
                        try {
                            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType(type);
                            intent.putExtra(Intent.EXTRA_TITLE, name);
                            startActivityForResult(call, intent, "saveResult");
                        } catch (Exception error) {
                            // The launch failed, so the session is cleaned up back on the executor
                            // under the lock, because pickerOpen would otherwise block every later
                            // call.
                            execute(() -> {
                                synchronized (this) {
                                    cleanup(id);
                                    call.reject("无法打开文件保存窗口。", error);
                                }
                            });
                        }
                    });
                } catch (Exception error) {
                    call.reject("文件尚未准备完成，请重试。", error);
                }
            }
        });
    }

    @ActivityCallback
    private void saveResult(PluginCall call, ActivityResult result) {
        // A null call means the saved call was lost, so the active session is discarded without a
        // reply.
        if (call == null) {
            execute(() -> { synchronized (this) { cleanup(activeId); } });
            return;
        }
        final Uri uri = result.getData() == null ? null : result.getData().getData();
        // A result other than RESULT_OK, or one with no URI, is treated as the user cancelling.
        final boolean cancelled = result.getResultCode() != Activity.RESULT_OK || uri == null;
        execute(() -> {
            synchronized (this) {
                String id = call.getString("id");
                try {
                    // This return still runs the finally block, so cancelling also deletes the
                    // cache file and ends the session.
                    if (cancelled) {
                        JSObject cancelledResult = new JSObject();
                        cancelledResult.put("cancelled", true);
                        call.resolve(cancelledResult);
                        return;
                    }
                    // Only content URIs from the document provider are accepted as destinations.
                    if (!"content".equals(uri.getScheme())) throw new IOException("Unsupported save destination");
                    File source = cache(id);
                    Long expected = call.getLong("expectedBytes");
                    // Checks the file again against the size stored on the call before copying.
                    if (expected == null || expected < 0 || expected > MAX_BYTES || !source.isFile() || source.length() != expected)
                        throw new IOException("Temporary file is unavailable");
                    try (FileInputStream input = new FileInputStream(source);
                         OutputStream output = getContext().getContentResolver().openOutputStream(uri, "wt")) {
                        if (output == null) throw new IOException("Destination is not writable");
                        byte[] buffer = new byte[CHUNK_BYTES];
                        int read;
                        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                        output.flush();
                    }
                    JSObject saved = new JSObject();
                    saved.put("saved", true);
                    call.resolve(saved);
                } catch (Exception error) {
                    // The copy may have stopped partway, which leaves a partial file at the
                    // destination.
                    call.reject("保存失败，请重试或选择其他位置；目标位置可能有未完成文件。", error);
                } finally {
                    // Every outcome (saved, cancelled or failed) deletes the cache file and clears
                    // the session.
                    cleanup(id);
                }
            }
        });
    }

    @PluginMethod
    public void abort(PluginCall call) {
        execute(() -> {
            synchronized (this) {
                String id = call.getString("id");
                // Ignored while the picker is open, because saveResult owns cleanup then; the call
                // resolves either way.
                if (id != null && id.equals(activeId) && !pickerOpen) cleanup(id);
                call.resolve();
            }
        });
    }
}
