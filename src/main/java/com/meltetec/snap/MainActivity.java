/*
 * The entry screen: it first makes sure an account exists, then sends a picked image on to
 * cropping. onCreate signs in through OAuthActivity when needed, or else calls start, which begins
 * the first lists download on its own thread and reopens a saved draft intent. Each of the three
 * buttons launches a source under its own request code. onActivityResult turns each source's
 * result into a Uri and passes it to startCrop. The request code is also the image_from code, so
 * sourceExtras picks the theme and colours from the same number.
 */
package com.meltetec.snap;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.io.File;

/**
 * The launcher. Signs in when no account is stored, starts the first lists download, reopens a
 * saved draft, and otherwise offers the three image sources. The picked image goes to
 * CropActivity with the source's theme, colours and image_from code.
 */
public class MainActivity extends SnapActivity {

    // Request codes, also the image_from codes: 0 camera, 1 photos, 3 Instagram.
    private static final int CAMERA = 0;
    private static final int PHOTOS = 1;
    private static final int INSTAGRAM = 3;
    /**
     * LOGIN lies outside the image_from codes, so onActivityResult can tell the sign-in result
     * apart from the image sources.
     */
    private static final int LOGIN = 10;

    private static final String STATE_CAMERA_PHOTO_URI = "camera_photo_uri";

    /**
     * Set before the camera is launched and read when it returns. It is saved in the instance
     * state because this activity may be rebuilt while the camera app is open.
     */
    private Uri cameraPhotoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher is never the draft to reopen.
        setShouldSaveState(false);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        setUpSource(R.id.main_camera, CAMERA, R.color.snap_blue);
        setUpSource(R.id.main_photos, PHOTOS, R.color.snap_yellow);
        setUpSource(R.id.main_instagram, INSTAGRAM, R.color.snap_red);

        // On recreation only the camera Uri is restored. Sign-in and start are not repeated, and a
        // pending LOGIN result still arrives in onActivityResult.
        if (savedInstanceState != null) {
            cameraPhotoUri = savedInstanceState.getParcelable(STATE_CAMERA_PHOTO_URI);
        } else if (!SnapApp.isLoggedIn()) {
            // The result comes back under LOGIN, and anything other than RESULT_OK closes this
            // screen.
            startActivityForResult(new Intent(this, OAuthActivity.class), LOGIN);
        } else {
            start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_CAMERA_PHOTO_URI, cameraPhotoUri);
    }

    /**
     * Runs once an account exists: the lists download on first use, then the saved draft.
     */
    private void start() {
        final String account = SnapApp.getCurrentAccount();
        // The lists are fetched only while the account is not yet marked as bootstrapped. The
        // application context is passed so the thread does not hold on to this activity.
        if (!SnapApp.areListsBootstrapped(account)) {
            final Context context = getApplicationContext();
            // A plain thread, not tied to this screen, so the download goes on even if the
            // activity finishes.
            new Thread() {
                @Override
                public void run() {
                    SnapApp.updateLists(context, account);
                }
            }.start();
        }

        // The saved intent names its screen and carries its extras. This screen stays below it,
        // so Back from the draft offers a new campaign.
        Intent saved = SnapApp.getSavedState();
        if (saved != null) {
            startActivity(saved);
        }
    }

    private void setUpSource(int buttonId, final int source, int colorRes) {
        View button = findViewById(buttonId);
        // Tints the button with its source's colour, the same colour that sourceExtras later
        // passes on for that source.
        ViewCompat.setBackgroundTintList(button,
                ColorStateList.valueOf(ContextCompat.getColor(this, colorRes)));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick(source);
            }
        });
    }

    private void pick(int source) {
        Intent intent;
        switch (source) {
            case CAMERA:
                // The camera writes to a new PNG, named by the current time in milliseconds, in
                // the snap photo directory, which is created first if missing.
                File dir = new File(SnapApp.getSnapPhotoDirectory());
                if (!dir.exists()) dir.mkdirs();
                cameraPhotoUri = Uri.fromFile(new File(dir, System.currentTimeMillis() + ".png"));
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
                break;
            case PHOTOS:
                // The account's MailChimp gallery appears in the document picker through
                // GalleryProvider, so it is refreshed first.
                SnapApp.refreshGalleryAsync(this, getAccount());
                // ACTION_OPEN_DOCUMENT needs KitKat. Older versions use ACTION_GET_CONTENT
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                } else {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                }
                intent.setType("image/*");
                break;
            // Only INSTAGRAM reaches the default case, since the buttons pass just these three
            // codes. InstagramActivity gets the same source extras as the crop screen.
            default:
                intent = sourceExtras(new Intent(this, InstagramActivity.class), INSTAGRAM);
                break;
        }
        // The source code is used as the request code, so onActivityResult can switch on it.
        startActivityForResult(intent, source);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case LOGIN:
                if (resultCode == RESULT_OK) {
                    start();
                } else {
                    finish();
                }
                break;
            case CAMERA:
                // With EXTRA_OUTPUT set, the photo is found through the saved Uri, so both the Uri
                // and the file on disk are checked.
                if (resultCode == RESULT_OK && cameraPhotoUri != null) {
                    File photoFile = new File(cameraPhotoUri.getPath());
                    if (photoFile.exists()) {
                        // Scanning adds the new photo to the media store, so other gallery apps
                        // can show it.
                        MediaScannerConnection.scanFile(this,
                                new String[]{photoFile.getAbsolutePath()}, null, null);
                        startCrop(cameraPhotoUri, CAMERA, null);
                    }
                }
                break;
            case PHOTOS:
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    startCrop(data.getData(), PHOTOS, null);
                }
                break;
            case INSTAGRAM:
                if (resultCode == RESULT_OK && data != null) {
                    // The Instagram screen returns the image Uri and the caption as extras, not as
                    // the result's data.
                    Uri uri = data.getParcelableExtra(InstagramActivity.INSTAGRAM_URI);
                    String caption = data.getStringExtra(InstagramActivity.INSTAGRAM_CAPTION);
                    startCrop(uri, INSTAGRAM, caption);
                }
                break;
        }
    }

    /**
     * A new image starts a new draft, so earlier subscriber selections are dropped.
     */
    private void startCrop(Uri image, int imageFrom, String caption) {
        DraftManager.init();
        startActivity(sourceExtras(CropActivity.newIntent(this, image, imageFrom, caption), imageFrom));
    }

    /**
     * Adds the theme, colours, image_from code and account of the source.
     */
    private Intent sourceExtras(Intent intent, int imageFrom) {
        int theme;
        int colorRes;
        int darkColorRes;
        // CAMERA falls to the default case and gets the blue theme, matching its button tint. For
        // example, imageFrom 1 gives the yellow theme and colours.
        switch (imageFrom) {
            case PHOTOS:
                theme = R.style.SnapTheme_Yellow;
                colorRes = R.color.snap_yellow;
                darkColorRes = R.color.snap_yellow_dark;
                break;
            case INSTAGRAM:
                theme = R.style.SnapTheme_Red;
                colorRes = R.color.snap_red;
                darkColorRes = R.color.snap_red_dark;
                break;
            default:
                theme = R.style.SnapTheme;
                colorRes = R.color.snap_blue;
                darkColorRes = R.color.snap_blue_dark;
                break;
        }
        intent.putExtra("theme", theme);
        // Colours are turned into ARGB ints here, so the receiving screen needs no resource
        // lookup.
        intent.putExtra("color", ContextCompat.getColor(this, colorRes));
        intent.putExtra("dark_color", ContextCompat.getColor(this, darkColorRes));
        intent.putExtra("image_from", imageFrom);
        // The account is passed along so the next screen works on the same account as this one.
        intent.putExtra("account", getAccount());
        return intent;
    }
}
