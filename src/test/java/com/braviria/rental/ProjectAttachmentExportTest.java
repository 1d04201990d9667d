/*
 * Drives the attachment export plugin through its chunked upload. begin opens a session for a
 * named file of a declared size and returns an id. append writes Base64 chunks at a given offset
 * and reports the bytes written so far. save opens the document picker and copies the finished
 * file there, and abort drops the session. The project-attachment-exports cache directory holds
 * the partial file and is expected to be empty after save or abort. The tests check that only one
 * session is open at a time and that bad names, sizes, offsets and data are refused.
 */
package com.braviria.rental;

import static com.braviria.rental.WebLayer.options;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import com.getcapacitor.JSObject;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProjectAttachmentExportTest {
    private final WebLayer web = new WebLayer();
    /**
     * The file is 100,000 bytes, so a first 65,536-byte chunk leaves a shorter second one. The i *
     * 31 pattern varies from byte to byte, so reordered or dropped chunks change the saved
     * content.
     */
    private final byte[] file = new byte[100_000];

    {
        for (int i = 0; i < file.length; i++) file[i] = (byte) (i * 31);
    }

    private JSObject call(String method, Object... options) throws Exception {
        return web.call("ProjectAttachmentExport", method, options(options));
    }

    /**
     * Success is asserted here because later steps need the id from data. The name holds a
     * non-ASCII letter and a space, which begin must accept.
     */
    private String begin(long size) throws Exception {
        JSObject result = call("begin", "fileName", "Übergabe protokoll.pdf", "type", "application/pdf", "size", size);
        assertTrue(result.toString(), result.getBoolean("success"));
        return result.getJSObject("data").getString("id");
    }

    /**
     * The offset sent is the start of the slice, which the plugin compares with what it has
     * already written.
     */
    private JSObject append(String id, int from, int to) throws Exception {
        String chunk = Base64.getEncoder().encodeToString(Arrays.copyOfRange(file, from, to));
        return call("append", "id", id, "offset", from, "data", chunk);
    }

    private File[] cache() {
        return new File(web.activity.getCacheDir(), "project-attachment-exports").listFiles();
    }

    @Test
    public void fileInChunksIsSavedWhole() throws Exception {
        String id = begin(file.length);
        assertEquals(65_536, append(id, 0, 65_536).getJSObject("data").getLong("written"));
        // written is a running total, so after the second chunk it equals the full length rather
        // than the chunk's 34,464 bytes.
        assertEquals(file.length, append(id, 65_536, file.length).getJSObject("data").getLong("written"));
        String save = web.send("ProjectAttachmentExport", "save", options("id", id));
        Intent request = web.picker().intent;
        assertEquals("application/pdf", request.getType());
        assertEquals("Übergabe protokoll.pdf", request.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream document = web.pick(Uri.parse("content://documents/protokoll"));
        assertTrue(web.result(save).getJSObject("data").getBoolean("saved"));
        assertArrayEquals(file, document.toByteArray());
        // The cache may be emptied only after the result arrives, so the test polls until the
        // directory is empty.
        web.await(() -> cache().length == 0 ? true : null);
    }

    @Test
    public void abortDropsTheSessionAndItsCacheFile() throws Exception {
        String id = begin(file.length);
        append(id, 0, 1000);
        assertEquals(1, cache().length);
        assertTrue(call("abort", "id", id).getBoolean("success"));
        assertEquals(0, cache().length);
        // After abort the id is unknown, so a further chunk fails. begin then succeeds, showing
        // that no session is left open.
        assertFalse(append(id, 1000, 2000).getBoolean("success"));
        begin(10);
    }

    @Test
    public void beginRejectsBadNameSizeAndASecondSession() throws Exception {
        // Each row fails one check: a missing or blank name, a slash, a line break, a
        // 241-character name, a missing or negative size, and a size one byte over 500 MiB.
        Object[][] bad = {
            {"size", 10},
            {"fileName", " ", "size", 10},
            {"fileName", "a/b.pdf", "size", 10},
            {"fileName", "a\nb.pdf", "size", 10},
            {"fileName", "x".repeat(241), "size", 10},
            {"fileName", "a.pdf"},
            {"fileName", "a.pdf", "size", -1},
            {"fileName", "a.pdf", "size", 500L * 1024 * 1024 + 1},
        };
        for (Object[] options : bad) assertFalse(call("begin", options).getBoolean("success"));
        begin(10);
        // While one session is open, a second begin is refused even for a different name.
        assertFalse(call("begin", "fileName", "b.pdf", "size", 10).getBoolean("success"));
    }

    @Test
    public void appendRejectsWrongOffsetUnknownIdBadDataAndOverflow() throws Exception {
        String id = begin(2000);
        // The session expects offset 0, so a chunk starting at 10 is refused. Also refused are an
        // id that begin never returned, text that is not Base64, empty data, and 2001 bytes
        // against a declared 2000.
        assertFalse(append(id, 10, 20).getBoolean("success"));
        assertFalse(append("00000000-0000-0000-0000-000000000000", 0, 10).getBoolean("success"));
        assertFalse(call("append", "id", id, "offset", 0, "data", "not base64!").getBoolean("success"));
        assertFalse(call("append", "id", id, "offset", 0, "data", "").getBoolean("success"));
        assertFalse(append(id, 0, 2001).getBoolean("success"));
        // The refused appends wrote nothing, because a full 2000-byte chunk at offset 0 still
        // succeeds.
        assertEquals(2000, append(id, 0, 2000).getJSObject("data").getLong("written"));
    }

    @Test
    public void saveOfAShortFileIsRejected() throws Exception {
        String id = begin(2000);
        append(id, 0, 1000);
        // Only 1000 of the 2000 declared bytes are written, so save refuses. Once the file is
        // complete, save with the right id reaches the picker.
        assertFalse(call("save", "id", id).getBoolean("success"));
        append(id, 1000, 2000);
        assertFalse(call("save", "id", "00000000-0000-0000-0000-000000000000").getBoolean("success"));
        web.send("ProjectAttachmentExport", "save", options("id", id));
        web.picker();
    }
}
