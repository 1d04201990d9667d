/*
 * Saves a caller-supplied PNG image or HTML document to a location the user picks in the system
 * create-document picker. saveImage and saveModel both go through saveDocument, which validates
 * and decodes the base64 payload on a background thread and writes it to a uniquely named file in
 * an app cache subfolder. It then trims the call data to the file and cache names and opens the
 * picker on the main thread. saveResult later copies the cached file into the chosen content URI
 * and deletes the cache file. The saveInProgress flag allows one save at a time until saveResult
 * or a failure path clears it.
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "ScaffoldExport")
public class ScaffoldExportPlugin extends Plugin {
  /**
   * Set through compareAndSet in saveDocument, so a second request made while a picker is pending
   * is rejected at once.
   */
  private final AtomicBoolean saveInProgress = new AtomicBoolean(false);

  /**
   * The text is capped at 24,000,000 characters before decoding, and base64 turns every 4
   * characters into at most 3 bytes. The decoded size must be 8 to 16,000,000 bytes, and the
   * 8-byte minimum also keeps the signature loop inside the array.
   */
  private byte[] decodePng(PluginCall call) {
    String encoded = call.getString("base64");
    if (encoded == null || encoded.length() > 24_000_000) throw new IllegalArgumentException("Invalid image size");
    byte[] data = Base64.decode(encoded, Base64.DEFAULT);
    if (data.length < 8 || data.length > 16_000_000) throw new IllegalArgumentException("Invalid PNG");
    byte[] signature = new byte[] { (byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };
    for (int i = 0; i < signature.length; i++) if (data[i] != signature[i]) throw new IllegalArgumentException("Invalid PNG");
    return data;
  }

  /**
   * Matches only names built in saveDocument, where UUID.toString gives lowercase hex followed by
   * .png or .html.
   */
  private static final String CACHE_NAME_PATTERN =
    "scaffold-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.(png|html)";

  private File cacheDirectory() throws IOException {
    return new File(getContext().getCacheDir(), "scaffold-exports").getCanonicalFile();
  }

  /**
   * Rejects names outside the pattern, including null. It then requires the canonical file to sit
   * directly in the canonical cache root, so a name cannot resolve to any other directory.
   */
  private File cachedImage(String name) throws IOException {
    if (name == null || !name.matches(CACHE_NAME_PATTERN)) throw new IOException("Invalid cached image");
    File root = cacheDirectory();
    File file = new File(root, name).getCanonicalFile();
    if (!root.equals(file.getParentFile())) throw new IOException("Invalid cache location");
    return file;
  }

  /**
   * Swallows every IOException, so catch blocks can call it while pendingCacheName is still null.
   */
  private void discardCachedImage(String name) {
    try {
      File file = cachedImage(name);
      if (file.isFile()) file.delete();
    } catch (IOException ignored) {}
  }

  /**
   * The call stays alive until the activity result, so the large base64 entry is dropped here.
   * Keys are copied to a list first so nothing is removed while the key iterator is in use.
   */
  private void retainSmallCallData(PluginCall call, String fileName, String cacheName) {
    JSObject data = call.getData();
    List<String> keys = new ArrayList<>();
    for (Iterator<String> it = data.keys(); it.hasNext();) keys.add(it.next());
    for (String key : keys) data.remove(key);
    data.put("fileName", fileName);
    data.put("cacheName", cacheName);
  }

  @PluginMethod
  public void saveImage(PluginCall call) {
    saveDocument(call, false);
  }

  @PluginMethod
  public void saveModel(PluginCall call) {
    saveDocument(call, true);
  }

  private void saveDocument(PluginCall call, boolean model) {
    if (!saveInProgress.compareAndSet(false, true)) {
      call.reject("已有图片保存窗口打开，请先完成或取消当前保存。");
      return;
    }
    execute(() -> {
      String pendingCacheName = null;
      try {
        String extension = model ? "html" : "png";
        // A missing name defaults to "AES-scaffold." plus the extension. The regex allows 1 to 160
        // letters, digits, dots, underscores or hyphens before the extension, so
        // "AES-scaffold.png" passes and "a b.png" fails.
        String fileName = call.getString("fileName", "AES-scaffold." + extension);
        if (!fileName.matches("[A-Za-z0-9._-]{1,160}\\." + extension)) {
          throw new IllegalArgumentException("Invalid filename");
        }
        byte[] data;
        if (model) {
          String encoded = call.getString("base64");
          if (encoded == null || encoded.length() > 24_000_000) throw new IllegalArgumentException("Invalid model size");
          data = Base64.decode(encoded, Base64.DEFAULT);
          // The first 15 bytes, decoded as UTF-8, must equal "<!doctype html>" ignoring case. The
          // length check before it keeps that range in bounds.
          if (data.length < 15 || data.length > 16_000_000
            || !new String(data, 0, 15, StandardCharsets.UTF_8).equalsIgnoreCase("<!doctype html>")) {
            throw new IllegalArgumentException("Invalid HTML model");
          }
        } else {
          data = decodePng(call);
        }
        File directory = cacheDirectory();
        if (!directory.isDirectory() && !directory.mkdirs()) {
          throw new IOException("Unable to prepare image cache");
        }
        pendingCacheName = "scaffold-" + UUID.randomUUID() + "." + extension;
        File cached = cachedImage(pendingCacheName);
        // createNewFile returns false if the file already exists, so an existing file is never
        // overwritten.
        if (!cached.createNewFile()) throw new IOException("Unable to create image cache");
        try (FileOutputStream output = new FileOutputStream(cached)) {
          output.write(data);
        }
        retainSmallCallData(call, fileName, pendingCacheName);
        String cacheName = pendingCacheName;
        // The picker has to start on the main thread. If launching fails, cleanup and rejection
        // run back on the background executor.
        getBridge().executeOnMainThread(() -> {
          try {
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(model ? "text/html" : "image/png");
            i.putExtra(Intent.EXTRA_TITLE, fileName);
            startActivityForResult(call, i, "saveResult");
          } catch (Exception ex) {
            execute(() -> {
              discardCachedImage(cacheName);
              saveInProgress.set(false);
              call.reject("无法打开图片保存窗口，请重试。", ex);
            });
          }
        });
      } catch (Exception ex) {
        // Drops the payload from the rejected call and deletes any partly written cache file.
        call.getData().remove("base64");
        discardCachedImage(pendingCacheName);
        saveInProgress.set(false);
        call.reject("无法准备保存图片，请重新下载。", ex);
      }
    });
  }

  @ActivityCallback
  private void saveResult(PluginCall call, ActivityResult result) {
    // With no call delivered, only the flag is cleared, because the cache name was stored only in
    // the call data.
    if (call == null) {
      saveInProgress.set(false);
      return;
    }
    Intent intent = result.getData();
    Uri uri = intent == null ? null : intent.getData();
    boolean cancelled = result.getResultCode() != Activity.RESULT_OK || uri == null;
    execute(() -> {
      String cacheName = call.getString("cacheName");
      try {
        if (cancelled) {
          JSObject response = new JSObject();
          response.put("cancelled", true);
          call.resolve(response);
          return;
        }
        File cached = cachedImage(cacheName);
        // Repeats the decode size limits. The 8-byte minimum also admits HTML, which is at least
        // 15 bytes.
        if (!cached.isFile() || cached.length() < 8 || cached.length() > 16_000_000) {
          throw new IOException("Temporary image is unavailable; please download again");
        }
        try (FileInputStream input = new FileInputStream(cached);
             OutputStream output = getContext().getContentResolver().openOutputStream(uri, "wt")) {
          if (output == null) throw new IOException("No writable file");
          byte[] buffer = new byte[32768];
          int read;
          while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
          output.flush();
        }
        JSObject response = new JSObject();
        response.put("saved", true);
        call.resolve(response);
      } catch (Exception ex) {
        call.reject("图片保存失败，请重新下载或选择其他位置。", ex);
      } finally {
        // Also runs after the cancelled return, so cancellation, success and failure all delete
        // the cache file and release the flag.
        discardCachedImage(cacheName);
        saveInProgress.set(false);
      }
    });
  }
}
