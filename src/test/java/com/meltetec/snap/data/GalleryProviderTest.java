/*
 * Checks the gallery document provider under Robolectric against the test base's server. The main
 * path first asks SnapApp to refresh an account's gallery and waits for its worker threads. It
 * then walks the provider the way a picker would: the roots, the account folder's children, one
 * image's metadata, the full download and a thumbnail. One test first restarts the server from an
 * edited copy of the seed so the account name holds a plus, then runs the same path. Another test
 * asks for the type of a document id built by hand, with no refresh.
 */
package com.meltetec.snap.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import com.meltetec.api.Constants;
import com.meltetec.snap.SnapApp;
import com.meltetec.snap.SnapTestBase;
import com.meltetec.snap.UrlUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

public class GalleryProviderTest extends SnapTestBase {

    private static final String AUTH = GalleryProvider.AUTHORITY;

    @Test
    public void pickerShowsAccountGalleryAndOpensImages() throws Exception {
        pickerShowsGalleryOf(signIn());
    }

    /** The folder and image names show for an account name that URL-encoding changes. */
    @Test
    public void accountNameWithPlusKeepsItsGallery() throws Exception {
        // The test base's server is replaced. The seed file is read, its account_name is set to a
        // value with a plus and a space, the result is written to a temporary file, and a new
        // server is started from that file.
        server.stop();
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(ReplacementServer.SEED)), "UTF-8"));
        seed.getJSONObject("account").put("account_name", "Fern+Fig Studio");
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes("UTF-8"));
        // Port 0 lets the system choose a free port, so the URL can only be read from this new
        // instance once it has bound.
        server = new ReplacementServer(0, file.toString());
        // This has to come after the new server starts, because the property value carries the
        // port that url() reports.
        System.setProperty(Constants.SERVER_PROPERTY, server.url());
        pickerShowsGalleryOf(signIn());
    }

    @Test
    public void secureImageUrlIsAnImage() throws Exception {
        Robolectric.buildContentProvider(GalleryProvider.class).create();
        // The id is built by hand in the same account, colon, URL form that the gallery rows use,
        // here with an https URL. No refresh runs in this test.
        Uri doc = DocumentsContract.buildDocumentUri(AUTH, "acct:https://img.example/a.png");
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(doc, null, (Bundle) null, null)) {
            c.moveToFirst();
            assertEquals("image/*", c.getString(c.getColumnIndex(Document.COLUMN_MIME_TYPE)));
        }
    }

    private void pickerShowsGalleryOf(String account) throws Exception {
        Robolectric.buildContentProvider(GalleryProvider.class).create();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        SnapApp.refreshGalleryAsync(RuntimeEnvironment.getApplication(), account);
        // The refresh thread rewrites the rows once per page (delete, then inserts): let it finish.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Threads are matched by the name of their own class, so only threads whose class is
            // nested in SnapApp (named SnapApp$...) are waited for. A plain Thread running a
            // Runnable would not match.
            if (t.getClass().getName().startsWith(SnapApp.class.getName() + "$")) {
                // The 10-second bound keeps a stuck refresh from hanging the test; the assertions
                // below then fail instead.
                t.join(10000);
            }
        }

        // One root per account; its document is the account folder. (DocumentsProvider takes only
        // the Bundle form of query.)
        String root;
        try (Cursor c = resolver.query(DocumentsContract.buildRootsUri(AUTH), null, (Bundle) null, null)) {
            // Exactly one root is expected, the one for the signed-in account.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(account, c.getString(c.getColumnIndex(Root.COLUMN_SUMMARY)));
            root = c.getString(c.getColumnIndex(Root.COLUMN_DOCUMENT_ID));
            // The root's document id is the URL-encoded account name. This is what the plus test
            // exercises: there the encoded id differs from the summary.
            assertEquals(UrlUtils.urlEncode(account), root);
        }

        // The folder holds the server's gallery, as refreshGallery stored it.
        List<String> names = new ArrayList<>();
        String image = null;
        long size = 0;
        try (Cursor c = resolver.query(DocumentsContract.buildChildDocumentsUri(AUTH, root), null, (Bundle) null, null)) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex(Document.COLUMN_DISPLAY_NAME)));
                // The first row is kept as the image to open, with its reported size for
                // comparison with the real download.
                if (c.getPosition() == 0) {
                    image = c.getString(c.getColumnIndex(Document.COLUMN_DOCUMENT_ID));
                    size = c.getLong(c.getColumnIndex(Document.COLUMN_SIZE));
                }
            }
        }
        // assertEquals on lists checks order too, so the rows must come back in exactly this
        // order.
        assertEquals(Arrays.asList("storefront.png", "coffee.png", "flowers.png"), names);
        assertEquals(account + ":" + server.url() + "/img/storefront.png", image);

        Uri doc = DocumentsContract.buildDocumentUri(AUTH, image);
        try (Cursor c = resolver.query(doc, null, (Bundle) null, null)) {
            c.moveToFirst();
            assertEquals("storefront.png", c.getString(c.getColumnIndex(Document.COLUMN_DISPLAY_NAME)));
            assertEquals("image/*", c.getString(c.getColumnIndex(Document.COLUMN_MIME_TYPE)));
        }

        // Opening downloads the full image; the thumbnail is the smaller one.
        // (The descriptors are not closed: ParcelFileDescriptor.close needs java.io opened on JDK 17.)
        byte[] full = read(new FileInputStream(resolver.openFileDescriptor(doc, "r").getFileDescriptor()));
        // The size column must match the byte count of the full download.
        assertEquals(size, full.length);
        assertPng(full);
        Bundle opts = new Bundle();
        opts.putParcelable(ContentResolver.EXTRA_SIZE, new Point(96, 96));
        AssetFileDescriptor afd = resolver.openTypedAssetFileDescriptor(doc, "image/*", opts);
        byte[] thumb = read(new FileInputStream(afd.getFileDescriptor()));
        assertPng(thumb);
        // The thumbnail must be smaller than the full image, which shows that the two requests
        // were served differently.
        assertTrue(thumb.length < full.length);
    }

    private static void assertPng(byte[] b) {
        // Arrays.copyOf pads a shorter array with zeros, so a stream of fewer than four bytes
        // fails the comparison instead of throwing.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(b, 4));
    }

    private static byte[] read(InputStream in) throws IOException {
        // The try-with-resources closes the given stream even when a read throws.
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // The loop stops when read returns -1 at the end of the stream.
            for (int n; (n = s.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        }
    }
}
