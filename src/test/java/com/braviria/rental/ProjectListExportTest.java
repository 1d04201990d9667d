package com.braviria.rental;

import static com.braviria.rental.WebLayer.options;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProjectListExportTest {
    private static final String CSV = "Projekt,Größe,Preis\nHalle 3,120 m²,4.500 €\n";
    private final WebLayer web = new WebLayer();

    @Test
    public void saveCsvWritesUtf8TextToTheChosenDocument() throws Exception {
        String callback = web.send("ProjectListExport", "saveCsv", options("fileName", "projects.csv", "text", CSV));
        Intent request = web.picker().intent;
        assertEquals("text/csv", request.getType());
        assertEquals("projects.csv", request.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream document = web.pick(Uri.parse("content://documents/projects.csv"));
        assertTrue(web.result(callback).getJSObject("data").getBoolean("saved"));
        assertEquals(CSV, new String(document.toByteArray(), StandardCharsets.UTF_8));
        web.await(() -> new File(web.activity.getCacheDir(), "project-list-exports").list().length == 0 ? true : null);
    }

    @Test
    public void badNameOrTextIsRejected() throws Exception {
        StringBuilder large = new StringBuilder();
        while (large.length() <= 2_000_000) large.append("a,b,c\n");
        JSObject[] bad = {
            options("text", CSV),
            options("fileName", "-list.csv", "text", CSV),
            options("fileName", "list.txt", "text", CSV),
            options("fileName", "list.csv"),
            options("fileName", "list.csv", "text", ""),
            options("fileName", "list.csv", "text", "a\u0000b"),
            options("fileName", "list.csv", "text", large.toString()),
            options("fileName", "list.csv", "text", "€".repeat(700_000)),
        };
        for (JSObject options : bad) {
            assertFalse(options.getString("fileName"), web.call("ProjectListExport", "saveCsv", options).getBoolean("success"));
        }
    }

    @Test
    public void secondSaveIsRejectedAndAFileDestinationFails() throws Exception {
        String first = web.send("ProjectListExport", "saveCsv", options("fileName", "a.csv", "text", CSV));
        web.picker();
        assertFalse(web.call("ProjectListExport", "saveCsv", options("fileName", "b.csv", "text", CSV)).getBoolean("success"));
        web.answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.csv")));
        assertFalse(web.result(first).getBoolean("success"));
        web.send("ProjectListExport", "saveCsv", options("fileName", "b.csv", "text", CSV));
        assertEquals("b.csv", web.picker().intent.getStringExtra(Intent.EXTRA_TITLE));
    }
}
