/*
 * Tests the scaffold plugin's saveImage and saveModel, each of which takes Base64 bytes and an
 * optional file name. A valid call opens a create-document picker with the matching MIME type and
 * title. The picked content URI then receives the exact bytes, the call resolves saved, and the
 * scaffold-exports cache directory empties afterwards, while a cancelled picker resolves
 * cancelled. Bytes that don't fit the method's format, bad names, and a second save while a picker
 * is open are refused.
 */
package com.braviria.rental;

import static com.braviria.rental.WebLayer.options;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import com.getcapacitor.JSObject;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScaffoldExportTest {
    /**
     * This is the image fixture: saveImage accepts these bytes but refuses their first four bytes
     * on their own.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};
    private static final byte[] MODEL = "<!DOCTYPE html><p>Scaffold</p>".getBytes(StandardCharsets.UTF_8);
    private final WebLayer web = new WebLayer();

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private File cache() {
        return new File(web.activity.getCacheDir(), "scaffold-exports");
    }

    /**
     * Runs one full save. It sends the call, checks the picker request, and answers with a content
     * URI whose stream collects the written bytes. It then waits for the cache directory to empty,
     * since removal may come after the result.
     */
    private void assertSaved(String method, byte[] bytes, String fileName, String type) throws Exception {
        String callback = web.send("ScaffoldExport", method, options("base64", base64(bytes), "fileName", fileName));
        Intent request = web.picker().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals(type, request.getType());
        assertEquals(fileName, request.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream document = web.pick(Uri.parse("content://documents/" + fileName));
        JSObject result = web.result(callback);
        assertTrue(result.toString(), result.getJSObject("data").getBoolean("saved"));
        assertArrayEquals(bytes, document.toByteArray());
        web.await(() -> cache().list().length == 0 ? true : null);
    }

    @Test
    public void saveImageWritesThePngToTheChosenDocument() throws Exception {
        assertSaved("saveImage", PNG, "site-7.png", "image/png");
    }

    @Test
    public void saveModelWritesTheHtmlToTheChosenDocument() throws Exception {
        assertSaved("saveModel", MODEL, "model.html", "text/html");
    }

    @Test
    public void cancelledPickerResolvesCancelledAndDropsTheCache() throws Exception {
        String callback = web.send("ScaffoldExport", "saveImage", options("base64", base64(PNG)));
        // Without fileName, the picker title falls back to a fixed default whose extension matches
        // the method.
        assertEquals("AES-scaffold.png", web.picker().intent.getStringExtra(Intent.EXTRA_TITLE));
        web.answer(Activity.RESULT_CANCELED, null);
        assertTrue(web.result(callback).getJSObject("data").getBoolean("cancelled"));
        web.await(() -> cache().list().length == 0 ? true : null);
    }

    @Test
    public void badInputIsRejectedAndTheNextSaveIsAccepted() throws Exception {
        // These are refused in order: no data, a short prefix of the PNG bytes, bytes of another
        // format, a name with a space, and an .html name for an image.
        JSObject[] bad = {
            options(),
            options("base64", base64(new byte[] {(byte) 0x89, 'P', 'N', 'G'})),
            options("base64", base64("GIF89a-not-a-png".getBytes(StandardCharsets.UTF_8))),
            options("base64", base64(PNG), "fileName", "a b.png"),
            options("base64", base64(PNG), "fileName", "scaffold.html"),
        };
        for (JSObject options : bad) {
            assertFalse(options.toString(), web.call("ScaffoldExport", "saveImage", options).getBoolean("success"));
        }
        // saveModel also checks the content, so PNG bytes under an .html name are refused.
        assertFalse(web.call("ScaffoldExport", "saveModel", options("base64", base64(PNG), "fileName", "m.html")).getBoolean("success"));
        // None of the refused calls started a picker, so the next started activity is this valid
        // save's, with the default .html title.
        web.send("ScaffoldExport", "saveModel", options("base64", base64(MODEL)));
        assertEquals("AES-scaffold.html", web.picker().intent.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void secondSaveWhilePickerIsOpenIsRejected() throws Exception {
        String first = web.send("ScaffoldExport", "saveImage", options("base64", base64(PNG)));
        web.picker();
        // The first save is still waiting on its picker, so a call to the other method is refused
        // too. The first save still resolves cancelled once its picker is answered.
        assertFalse(web.call("ScaffoldExport", "saveModel", options("base64", base64(MODEL))).getBoolean("success"));
        web.answer(Activity.RESULT_CANCELED, null);
        assertTrue(web.result(first).getJSObject("data").getBoolean("cancelled"));
    }
}
