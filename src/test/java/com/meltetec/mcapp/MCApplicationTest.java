/*
 * Tests MCApplication's account store, its sign-in path when the MailChimp app is missing, and two
 * properties of BitmapMagic's image loading. The account test adds, switches and removes accounts
 * through static MCApplication calls and checks what each lookup then returns. The image tests
 * download a PNG from the base class's server into the cache directory, start loads into
 * ImageViews on AsyncTask's pool, and wait for results on the main looper. One counts the
 * process's open descriptors around repeated loads; the other makes an older load finish after a
 * newer cached one and checks that the view keeps the newer image.
 */
package com.meltetec.mcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;

import com.meltetec.api.model.Profile;
import com.meltetec.mcapp.util.BitmapMagic;
import com.meltetec.snap.SnapTestBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MCApplicationTest extends SnapTestBase {

    @Test
    public void addsSwitchesAndRemovesAccounts() throws Exception {
        // signIn from the base class returns the account's name, which keys every later lookup.
        String first = signIn();
        assertEquals("Corner Shop", first);
        assertEquals(SEED_KEY, MCApplication.getApiKey(first));
        assertEquals("owner", MCApplication.getAccountRole(first));
        assertEquals(first, MCApplication.getAccountByDcUniqueId("dcu77"));

        Profile second = new Profile();
        second.loadFromJson(new JSONObject().put("account_name", "Second Shop").put("dc_unique_id", "dcu88").put("role", "admin"));
        // A second account built from a profile JSON and its own key.
        MCApplication.addAccount(second, "otherkey-us2");
        MCApplication.setCurrentAccount("Second Shop");
        assertEquals("Second Shop", MCApplication.getCurrentAccount());
        // Sets are compared because the order of getAccounts is not part of this check.
        assertEquals(new HashSet<>(Arrays.asList(first, "Second Shop")), new HashSet<>(MCApplication.getAccounts()));

        // Removing the current account drops its key and makes the remaining account current.
        MCApplication.removeAccount("Second Shop");
        assertNull(MCApplication.getApiKey("Second Shop"));
        assertEquals(Arrays.asList(first), MCApplication.getAccounts());
        assertEquals(first, MCApplication.getCurrentAccount());
    }

    @Test
    public void signInWithoutTheMailChimpAppOffersToInstallIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback fails the test, because without the app no account may come back.
        MCApplication.signInToMailChimp(activity, false, account -> fail("signed in as " + account));
        // The host's part: Robolectric's AccountManager answers a request made with an activity only
        // when an account arrives; with no authenticator for the type it then fails as a device does.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("someone", "com.meltetec"));
        // The dialog appears only after the account manager's request fails, so the test polls for
        // it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_title_install_mailchimp), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work the button click posts before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming opens the store page for the MailChimp app.
        assertEquals("market://details?id=com.meltetec.mailchimp", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void imageLoadsCloseTheFilesTheyOpen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File photo = photo();
        ImageView view = new ImageView(app);
        // The first load warms up the cache and pool, and the test waits for it to finish.
        BitmapMagic.loadBitmapFromFile(app, photo.getPath(), view, null, 100);
        waitFor(() -> bitmap(view) != null);
        // The baseline is taken after that first load, so descriptors it keeps open for good are
        // not counted as leaks.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            BitmapMagic.decodeFile(photo, 100);
            BitmapMagic.loadBitmapFromFile(app, photo.getPath(), view, null, 100); // from the cache
        }
        // Twenty rounds each open the file at least once, so one leaked descriptor per round would
        // exceed the slack of 10.
        assertTrue("descriptors left open", new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void aRecycledViewKeepsTheCachedImageItGotLast() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File photo = photo();
        ImageView shown = new ImageView(app), recycled = new ImageView(app);
        // Puts the photo in the cache under its path, so the later file load on the recycled view
        // is answered from it.
        BitmapMagic.loadBitmapFromFile(app, photo.getPath(), shown, null, 100);
        waitFor(() -> bitmap(shown) != null);
        // The earlier item's image arrives slowly, after the view has been given the cached one.
        CountDownLatch reading = new CountDownLatch(1), arrived = new CountDownLatch(1);
        // Each read signals that the load has started reading, then blocks until the test lets it
        // go, so the slow result arrives after the cached one.
        InputStream slow = new FilterInputStream(new FileInputStream(photo)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                reading.countDown();
                try {
                    arrived.await();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                return super.read(b, off, len);
            }
        };
        BitmapMagic.loadBitmapFromStream(app, slow, "earlier item", recycled, null, 100);
        // Waits until the slow load is running on the pool before the view is given its next
        // image.
        reading.await();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The completed-task count before release lets the test tell when the slow task has
        // finished.
        long done = pool.getCompletedTaskCount();
        // The recycled view now shows the cached image, while the older stream load is still
        // blocked.
        BitmapMagic.loadBitmapFromFile(app, photo.getPath(), recycled, null, 100);
        // Releases the slow read; its result must not replace the newer image.
        arrived.countDown();
        waitFor(() -> pool.getCompletedTaskCount() > done);
        // Delivers whatever the finished task posted to the main thread before comparing.
        shadowOf(Looper.getMainLooper()).idle();
        // The recycled view must hold the very bitmap the cache gave the first view.
        assertSame(bitmap(shown), bitmap(recycled));
    }

    /**
     * Downloads the server's PNG into the cache directory, replacing any copy an earlier call
     * left.
     */
    private File photo() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (InputStream in = new URL(server.url() + "/img/storefront.png").openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /**
     * Null when the view has no drawable yet; otherwise the drawable is assumed to be a
     * BitmapDrawable.
     */
    private static Bitmap bitmap(ImageView view) {
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
