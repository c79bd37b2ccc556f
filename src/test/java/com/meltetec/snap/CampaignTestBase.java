package com.meltetec.snap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.meltetec.api.MailChimpApi;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Signs in and syncs the lists as the launcher does, then opens the campaign screens with the
 * extras the screens before them send.
 */
public abstract class CampaignTestBase extends SnapTestBase {

    protected Application app;
    protected String account;
    /** A real PNG file, as the crop screen leaves it. */
    protected Uri photo;

    @Before
    public void signInAndSync() throws Exception {
        app = RuntimeEnvironment.getApplication();
        account = signIn();
        SnapApp.updateLists(app, account);
        File file = new File(app.getCacheDir(), "photo.png");
        try (InputStream in = new URL(server.url() + "/img/storefront.png").openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        photo = Uri.fromFile(file);
    }

    /** The intent RecipientsActivity sends for the whole list a1b2c3, with the earlier screens' extras. */
    protected Intent previewIntent(String title) {
        return new Intent(app, PreviewActivity.class)
                .putExtra("account", account).putExtra("theme", R.style.SnapTheme)
                .putExtra("color", 0xff1e88e5).putExtra("image_from", 0)
                .putExtra("image", photo).putExtra("title", title)
                .putExtra("message", "Fresh beans, see shop.example")
                .putExtra("image_link", "shop.example/beans").putExtra("button_title", "Buy now")
                .putExtra("logo", (Uri) null).putExtra("template", "a_philosopher")
                .putExtra("list_id", "a1b2c3").putExtra("target", "target_list");
    }

    /**
     * Starts a screen as a device does: it is drawn, and its menu made, before the network
     * replies, so background work is held until then, and then run in turn as execute() runs it.
     */
    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        return activity;
    }

    /** Starts the preview and waits until it shows the campaign's HTML or an error. */
    protected PreviewActivity openPreview(Intent intent) throws Exception {
        PreviewActivity activity = start(PreviewActivity.class, intent);
        WebView web = activity.findViewById(R.id.preview_webview);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    /** Presses Send and confirms; returns the intent the preview then starts. */
    protected static Intent send(PreviewActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.send);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String shownHtml(PreviewActivity activity) {
        WebView web = activity.findViewById(R.id.preview_webview);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The campaigns on the server, newest first, as 2.0 campaigns/list gives them. */
    protected static JSONArray campaigns() throws Exception {
        return new JSONObject(new MailChimpApi(SEED_KEY).executeMethod("campaigns/list", new JSONObject()))
                .getJSONArray("data");
    }

    protected static String content(String cid) throws Exception {
        return new JSONObject(new MailChimpApi(SEED_KEY).executeMethod("campaigns/content",
                new JSONObject().put("cid", cid))).getString("html");
    }
}
