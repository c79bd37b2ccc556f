/*
 * Application subclass that, on start, installs leak watching, initializes the Facebook SDK and
 * typefaces, opens eight private SharedPreferences files into static fields and enables
 * Crashlytics through Fabric. Static helpers then read and write small values in those files,
 * keyed by account, list, segment or user id, so none of them may run before onCreate has assigned
 * the fields. updateLists pulls an account's mailing lists, segment sizes and account details from
 * MailChimpApi into the Database and the preference files. refreshGalleryAsync rebuilds the
 * account's gallery rows on a worker thread through a content provider batch. saveState and
 * getSavedState turn a screen's Intent extras into a JSON string in the "prefs" file and back.
 */
package com.meltetec.snap;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.FacebookSdk;
import com.meltetec.api.Gallery;
import com.meltetec.api.MailChimpApi;
import com.meltetec.api.MailChimpApiException;
import com.meltetec.api.model.AccountDetails;
import com.meltetec.api.model.list.MailingList;
import com.meltetec.api.model.list.SegmentResults;
import com.meltetec.mcapp.MCApplication;
import com.meltetec.mcapp.accounts.AccountActivity;
import com.meltetec.mcapp.util.Logger;
import com.meltetec.snap.data.ContentDescriptor;
import com.meltetec.snap.data.Database;
import com.meltetec.snap.util.TypefaceUtils;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapApp extends MCApplication {

    /**
     * Key of the token inside the "prefs" file; set, read and removed only by the three Instagram
     * token methods.
     */
    private static final String INSTAGRAM_TOKEN = "instagram_token";
    /**
     * Prefix of segment size keys in the "segments" file; for example list "abc" and segment 7
     * give the key "segment_key_abc_7".
     */
    private static final String SEGMENT_KEY = "segment_key_";

    /**
     * Key in the "prefs" file that holds the JSON snapshot written by saveState and read by
     * getSavedState.
     */
    public static final String SAVE_STATE = "save_state";

    /**
     * All eight handles stay null until onCreate assigns them, so any static getter or setter
     * called earlier throws a NullPointerException.
     */
    private static SharedPreferences affiliateLinks;
    private static SharedPreferences listsAreBootstrapped;
    private static SharedPreferences logo;
    private static SharedPreferences planTypeCaptured;
    private static SharedPreferences segments;
    private static SharedPreferences preferences;
    private static SharedPreferences userEmail;
    private static SharedPreferences userId;

    /**
     * Page size sent as "limit" with each gallery listing request.
     */
    private static final int LIMIT = 100;
    private RefWatcher refWatcher;

    /**
     * Casts the application context, so this throws ClassCastException unless the running
     * application is a SnapApp.
     */
    public static RefWatcher getRefWatcher(Context context) {
        SnapApp application = (SnapApp) context.getApplicationContext();
        return application.refWatcher;
    }

    public SnapApp() {
        super("Snap");
    }

    @Override
    public void onCreate() {
        // The parent's setup runs first; the preference files are opened before Crashlytics
        // starts, so only the Fabric step follows them.
        super.onCreate();
        refWatcher = LeakCanary.install(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        TypefaceUtils.initialize(getApplicationContext());
        preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        segments = getSharedPreferences("segments", Context.MODE_PRIVATE);
        affiliateLinks = getSharedPreferences("plan_types", Context.MODE_PRIVATE);
        userId = getSharedPreferences("user_id", Context.MODE_PRIVATE);
        userEmail = getSharedPreferences("user_email", Context.MODE_PRIVATE);
        listsAreBootstrapped = getSharedPreferences("lists_are_bootstrapped", Context.MODE_PRIVATE);
        logo = getSharedPreferences("logo", Context.MODE_PRIVATE);
        planTypeCaptured = getSharedPreferences("plan_type_captured", Context.MODE_PRIVATE);

        // Crashlytics core is built with reporting switched on explicitly and then registered
        // through Fabric.with for this application.
        final Crashlytics crashlytics =
                new Crashlytics.Builder()
                        .core(new CrashlyticsCore.Builder().disabled(false).build())
                        .build();
        Fabric.with(this, crashlytics);
    }

    /**
     * Runs every request on the calling thread, so it blocks until all list, segment and account
     * calls finish. The bootstrapped flag is set only as the last step, so an exception at any
     * earlier point leaves it unset, while preference values already written stay in place.
     */
    public static void updateLists(Context context, String account) {
        try {
            String key = getApiKey(account);
            MailChimpApi api = new MailChimpApi(key);
            List<MailingList> lists = api.lists();
            Database db = new Database(context);
            HashMap<String, SegmentResults> segments = new HashMap<>();
            for (MailingList list : lists) {
                String id = list.getId();
                // Segments are fetched one list at a time; each result is kept in the map for
                // insertLists and also drives the per-list flag below.
                SegmentResults results = api.getSegments(id, null);
                segments.put(id, results);
                // Only saved segments count toward this flag; a list with static segments but no
                // saved ones is stored as having none.
                SnapApp.setHasSegments(id, !results.getSavedSegments().isEmpty());
                for(SegmentResults.SavedSegment segment : results.getSavedSegments()) {
                    int segmentId = segment.getId();
                    // Each segment is sized by a segmentTest call whose rules name the segment id;
                    // the returned count is cached per list and segment for getSegmentUserCount.
                    JSONObject rules = new JSONObject().put("saved_segment_id", segmentId);
                    int memberCount = api.segmentTest(id, rules);
                    SnapApp.setSegmentUserCount(id, segmentId, memberCount);
                }
                for(SegmentResults.StaticSegment segment : results.getStaticSegments()) {
                    int segmentId = segment.getId();
                    JSONObject rules = new JSONObject().put("saved_segment_id", segmentId);
                    int memberCount = api.segmentTest(id, rules);
                    SnapApp.setSegmentUserCount(id, segmentId, memberCount);
                }
            }
            // Stored lists are replaced only after every list and segment request has succeeded,
            // so a failed request leaves the previous rows untouched.
            db.deleteLists(account);
            db.insertLists(account, lists, segments);
            AccountDetails details = api.getAccountDetails("modules",
                    "orders",
                    "rewards-credits",
                    "rewards-inspections",
                    "rewards-referrals",
                    "rewards-applied",
                    "integrations");
            SnapApp.setUserEmail(details.getContact().getEmail());
            // getPlanTypeCaptured returns an empty string until setPlanTypeCaptured marks the user
            // id, so the plan type event is logged once per user id per installation.
            if (TextUtils.isEmpty(SnapApp.getPlanTypeCaptured(details.getUserId()))) {
                // log plan type
                Answers.getInstance().logCustom(new CustomEvent("Connected Account").putCustomAttribute("Plan type", details.getPlanType().toString()));
                SnapApp.setPlanTypeCaptured(details.getUserId());
            }
            SnapApp.setUserId(details.getUserId());
            // Only free plans store an affiliate link; for other plans any link saved earlier for
            // the account is kept.
            if (details.getPlanType() == AccountDetails.PlanType.free) {
                SnapApp.setAffiliateLink(account, details.getAffiliateLink());
            }
            setListsAreBootstrapped(account, true);
        } catch (MailChimpApiException
                | IOException
                | JSONException e) {
            Logger.e("Unable to update lists for account " + account + ": ", e);
        }
    }

    /**
     * Starts a new thread on every call; the synchronized refreshGallery makes overlapping
     * refreshes wait for one another on the class lock.
     */
    public static void refreshGalleryAsync(final Context context, final String account) {
        // Run refreshGallery in background so it doesn't block on network or sql
        final Thread galleryThread = new Thread() {
            @Override
            public void run() {
                refreshGallery(context, account);
            }
        };
        galleryThread.start();
    }

    /**
     * Does nothing when the account is empty. Otherwise the batch starts with a delete of the
     * account's gallery rows, and each page's inserts are appended to that same list.
     */
    private static synchronized void refreshGallery(Context context, String account) {
        Database db = new Database(context);
        String key = getApiKey(account);
        int start = 0;
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        if (!TextUtils.isEmpty(account)) {
            ContentProviderOperation delete = ContentProviderOperation
                    .newDelete(AccountActivity.createUri(ContentDescriptor.Gallery.CONTENT_URI, account))
                    .withSelection("account=?", new String[]{account})
                    .build();
            operations.add(delete);
            int resultCount;
            do {
                try {
                    // start is sent as 0, 1, 2 on successive passes because it is incremented
                    // after use; each page asks for at most LIMIT items.
                    JSONArray data = Gallery.listGalleryImages(key, new JSONObject().put("start", start++).put("limit", LIMIT))
                            .getJSONArray("data");
                    resultCount = data.length();
                    List<ContentProviderOperation> insertOperations = db.newInsertGalleryImages(account, data);
                    operations.addAll(insertOperations);
                    // The list is never cleared, so every pass reapplies the delete plus all
                    // inserts so far. If pages return 100, 40 and then 0 items, the third batch
                    // holds one delete and 140 inserts and the loop then stops.
                    context.getContentResolver().applyBatch("com.meltetec.snap.provider", operations);
                } catch (JSONException e) {
                    // Any exception ends the refresh, leaving the rows as the last successful
                    // batch left them.
                    return;
                } catch (IOException | MailChimpApiException e) {
                    e.printStackTrace();
                    return;
                } catch (IllegalArgumentException
                        | RemoteException
                        | OperationApplicationException e) {
                    return;
                }
            } while (resultCount > 0);
        }
    }

    public static void setAffiliateLink(String account, String affiliateLink) {
        affiliateLinks.edit().putString(account, affiliateLink).apply();
    }

    public static String getAffiliateLink(String account) {
        // Returns null when no link was ever stored for the account.
        return affiliateLinks.getString(account, null);
    }

    public static void setUserId(String id) {
        userId.edit().putString("user_id_string", id).apply();
    }

    public static String getUserIdString() {
        // Returns an empty string until setUserId has run.
        return userId.getString("user_id_string", "");
    }

    public static void setUserEmail(String email) {
        userEmail.edit().putString("user_email_string", email).apply();
    }

    public static String getUserEmail() {
        return userEmail.getString("user_email_string", "");
    }

    public static void setHasSegments(String listId, boolean hasSegments) {
        segments.edit().putBoolean(listId, hasSegments).apply();
    }

    public static boolean hasSegments(String listId) {
        // Lists never seen by updateLists report false.
        return segments.getBoolean(listId, false);
    }

    public static void setPlanTypeCaptured(String userId) {
        // The stored value is only a marker; the getter checks it for emptiness.
        planTypeCaptured.edit().putString(userId, "captured").apply();
    }

    public static String getPlanTypeCaptured(String userId) {
        return planTypeCaptured.getString(userId, "");
    }

    public static void setListsAreBootstrapped(String account, boolean isBootstrapped) {
        listsAreBootstrapped.edit().putBoolean(account, isBootstrapped).apply();
    }

    public static boolean areListsBootstrapped(String account) {
        return listsAreBootstrapped.getBoolean(account, false);
    }

    public static void setLogo(String account, Uri uri) {
        // uri must be non-null, since toString is called on it before storing.
        logo.edit().putString(account + "upstreamLogo", String.valueOf(uri.toString())).apply();
    }

    /**
     * Returns null both when no logo was saved and when an empty string was stored.
     */
    public static Uri getLogo(String account) {
        String path = logo.getString(account + "upstreamLogo", "");
        if (TextUtils.isEmpty(path)) {
            return null;
        } else {
            return Uri.parse(path);
        }
    }

    /**
     * Width and height go under the account name plus "width" and "height", in two separate edits.
     */
    public static void setLogoOrigDimens(String account, int width, int height) {
        logo.edit().putInt(account + "width", width).apply();
        logo.edit().putInt(account + "height", height).apply();
    }

    /**
     * Each entry is -1 when not saved, so a caller gets [-1, -1] for an account with no stored
     * logo.
     */
    public static int[] getLogoOrigDimens(String account) {
        return new int[] {
                logo.getInt(account + "width", -1),
                logo.getInt(account + "height", -1)
        };
    }

    /**
     * Removes the logo entry and both dimension entries together.
     */
    public static void clearLogo(String account) {
        logo.edit().remove(account + "upstreamLogo").apply();
        logo.edit().remove(account + "width").apply();
        logo.edit().remove(account + "height").apply();
    }

    public static void setInstagramToken(String token) {
        preferences.edit().putString(INSTAGRAM_TOKEN, token).apply();
    }

    public static String getInstagramToken() {
        return preferences.getString(INSTAGRAM_TOKEN, null);
    }

    public static void invalidateInstagramToken() {
        // After this, getInstagramToken returns null.
        preferences.edit().remove(INSTAGRAM_TOKEN).apply();
    }

    /**
     * Needs an Intent with an explicit component, since getComponent is dereferenced. Intents for
     * InstagramActivity are skipped, leaving any earlier snapshot in place; every other call
     * overwrites it.
     */
    public static void saveState(Intent intent) {
        if (!intent.getComponent().getShortClassName().equals(".InstagramActivity")) {
            Map<String, Object> state = new HashMap<>();
            state.put("theme", intent.getIntExtra("theme", R.style.SnapTheme));
            state.put("color", intent.getIntExtra("color", 0));
            state.put("dark_color", intent.getIntExtra("dark_color", 0));
            state.put("account", intent.getStringExtra("account"));
            state.put("component", intent.getComponent().flattenToString());
            state.put("template", intent.getStringExtra("template"));
            state.put("title", intent.getStringExtra("title"));
            state.put("message", intent.getStringExtra("message"));
            // String.valueOf turns a missing Parcelable into the text "null", so image and logo
            // are always stored; getSavedState tests for that text.
            state.put("image", String.valueOf(intent.getParcelableExtra("image")));
            state.put("image_link", intent.getStringExtra("image_link"));
            state.put("button_title", intent.getStringExtra("button_title"));
            // A missing image_from is saved as -1, so the key is always present.
            state.put("image_from", intent.getIntExtra("image_from", -1));
            state.put("logo", String.valueOf(intent.getParcelableExtra("logo")));
            state.put("list_id", intent.getStringExtra("list_id"));
            state.put("target", intent.getStringExtra("target"));
            state.put("target_list", intent.getStringExtra("target_list"));
            state.put("target_group", intent.getStringExtra("target_group"));
            state.put("target_segment", intent.getStringExtra("target_segment"));
            state.put("target_subscribers", intent.getStringExtra("target_subscribers"));
            state.put("segment_id", intent.getStringExtra("segment_id"));
            state.put("segment_name", intent.getStringExtra("segment_name"));

            List<String> list = intent.getStringArrayListExtra("subscribers");
            if (list != null) {
                state.put("subscribers", new JSONArray(list));
            }
            // Absent extras are left out rather than stored as JSON null, which reads back as "null".
            state.values().removeAll(Collections.singleton(null));
            preferences.edit().putString(SAVE_STATE, new JSONObject(state).toString()).apply();
        }
    }

    public static void invalidateSaveState() {
        preferences.edit().remove(SAVE_STATE).apply();
    }

    /**
     * Returns null when nothing is saved or the JSON cannot be read. account and component use
     * getString, so a snapshot saved without an account extra throws, is logged, and yields null.
     */
    public static Intent getSavedState() {
        String stateStr = preferences.getString(SAVE_STATE, null);
        if (stateStr != null) {
            try {
                Intent intent = new Intent();
                JSONObject state = new JSONObject(stateStr);
                intent.putExtra("theme", state.optInt("theme",
                        R.style.SnapTheme));
                intent.putExtra("color", state.optInt("color"));
                intent.putExtra("dark_color", state.optInt("dark_color"));
                intent.putExtra("account", state.getString("account"));
                intent.setComponent(ComponentName.unflattenFromString(state.getString("component")));
                // optString turns absent keys into empty strings, so string extras that were null
                // when saved come back as "" instead of null.
                intent.putExtra("template", state.optString("template"));
                intent.putExtra("title", state.optString("title", ""));
                intent.putExtra("message", state.optString("message", ""));
                intent.putExtra("image_link", state.optString("image_link", ""));
                intent.putExtra("button_title", state.optString("button_title", ""));
                // Falls back to 0 only if the key is missing; saveState always writes it.
                intent.putExtra("image_from", state.optInt("image_from"));
                String logo = state.getString("logo");
                // The text "null" comes from a missing Parcelable in saveState and is restored as
                // a null Uri extra.
                intent.putExtra("logo", logo.equals("null") ? null : Uri.parse(logo));
                String image = state.getString("image");
                intent.putExtra("image", image.equals("null") ? null : Uri.parse(image));
                intent.putExtra("list_id", state.optString("list_id"));
                intent.putExtra("target", state.optString("target"));
                intent.putExtra("target_list", state.optString("target_list"));
                intent.putExtra("target_group", state.optString("target_group"));
                intent.putExtra("target_segment", state.optString("target_segment"));
                intent.putExtra("target_subscribers", state.optString("target_subscribers"));
                intent.putExtra("segment_id", state.optString("segment_id"));
                intent.putExtra("segment_name", state.optString("segment_name"));

                // isNull is true for an absent key, so the subscribers extra is set only when
                // saveState stored a list.
                if (!state.isNull("subscribers")) {
                    JSONArray jsonArray = state.optJSONArray("subscribers");
                    ArrayList<String> subscribers = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        subscribers.add(jsonArray.getString(i));
                    }
                    intent.putExtra("subscribers", subscribers);
                }
                return intent;
            } catch (JSONException e) {
                Logger.e("Unable to retrieve state:", e);
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match against three role names; null or any other text gives false.
     */
    public static boolean roleCanUseSnap(String role) {
        final List<String> allowedRoles = Arrays.asList("owner", "admin", "manager");
        return allowedRoles.contains(role);
    }

    public static void setSegmentUserCount(String listId, int segmentId, int targetSize) {
        segments.edit().putInt(SEGMENT_KEY + listId + "_" + segmentId, targetSize).apply();
    }

    /**
     * Returns 0 for list and segment pairs that updateLists has not sized.
     */
    public static int getSegmentUserCount(String listId, int segmentId) {
        return segments.getInt(SEGMENT_KEY + listId + "_" + segmentId, 0);
    }

    /**
     * Only builds the path to a Snap folder under the public Pictures directory; the folder is not
     * created here.
     */
    public static String getSnapPhotoDirectory() {
        String publicPicturesPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getAbsolutePath();
        return publicPicturesPath + "/Snap";
    }
}
