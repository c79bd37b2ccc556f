/*
 * Shows an image from the launching intent in a crop view once read-storage permission is
 * available, and on Next turns the crop into a new PNG and opens DetailsActivity with it. Next
 * runs a chain of steps in order: deletePreviousFiles empties the photo directory, the media scan
 * of the last deleted file (or a direct call) runs saveCroppedImage, and the scan of the new file
 * passes its content URI to startDetailsActivityWithContentURI. mNextClickable is shared across
 * these steps so that only one chain runs at a time. A from_replace_image launch rebuilds a
 * DetailsActivity back stack; a plain launch just starts DetailsActivity.
 */
package com.meltetec.snap;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.lyft.android.scissors.SnapCropView;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class CropActivity extends SnapActivity {

    private SnapCropView mCropView;
    private CircleProgressBar mCircleProgressBar;
    /**
     * Stays false until the image has loaded. It is cleared when Next starts the save chain, so
     * repeat taps are ignored, and set true again when the crop fails or before leaving this
     * screen.
     */
    private boolean mNextClickable = false;
    private Uri uri;
    /**
     * Assigned in onCreateOptionsMenu; the image-loaded listener enables it, so the menu must
     * exist by the time loading finishes.
     */
    private MenuItem mNextItem;
    /**
     * Given only to the scan of the last deleted file, so the new crop is saved once the directory
     * clean-up has been handed to the media scanner.
     */
    private MediaScannerConnection.OnScanCompletedListener onImageDeleteScanListener = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String s, Uri uri) {
            saveCroppedImage();
        }
    };
    /**
     * The Uri passed here is the one the media scanner reports for the new PNG, and it becomes the
     * image handed to the details screen.
     */
    private MediaScannerConnection.OnScanCompletedListener onImageSaveScanListener = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(final String s, final Uri uri) {
            startDetailsActivityWithContentURI(uri);
        }
    };
    /**
     * Copied from the intent in permissionGranted; it picks which of the two ways
     * startDetailsActivityWithContentURI reopens the details screen.
     */
    private boolean fromReplaceImage;


    /**
     * Request code that onRequestPermissionsResult matches to know which request answered.
     */
    private static final int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION = 1;

    /**
     * Launch for a new image: the caption goes under "message", the key DetailsActivity reads as
     * the message.
     */
    public static Intent newIntent(Context context, Uri image, int imageFrom, String caption) {
        Intent intent = new Intent(context, CropActivity.class);
        intent.putExtra("image", image);
        intent.putExtra("message", caption);
        intent.putExtra("image_from", imageFrom);
        return intent;
    }

    /**
     * Launch for replacing the image of an existing details screen; putExtras runs after image and
     * message are set, so bundle entries with those keys replace them.
     */
    public static Intent newIntent(Context context, Uri image, String caption, Bundle fromDetailsFragment) {
        Intent intent = new Intent(context, CropActivity.class);
        intent.putExtra("image", image);
        intent.putExtra("message", caption);
        intent.putExtras(fromDetailsFragment);
        intent.putExtra("from_replace_image", true);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        // Runtime permission requests exist only from Android M; on older versions the permission
        // is granted at install, so setup runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_READ_EXTERNAL_STORAGE_PERMISSION);

        } else {
            permissionGranted();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_EXTERNAL_STORAGE_PERMISSION:
                // An empty grantResults array is treated like a denial: the user sees an error and
                // the screen closes.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    permissionGranted();


                } else {
                    Toast.makeText(CropActivity.this, R.string.read_external_storage_permissions_error, Toast.LENGTH_SHORT).show();
                    finish();
                }
            default:
                break;
        }
    }

    private void permissionGranted() {
        // The flag is cleared on the stored intent once read, so later reads of that intent see
        // false while this field keeps the value for the current run.
        fromReplaceImage = getIntent().getBooleanExtra("from_replace_image", false);
        if (fromReplaceImage) {
            getIntent().putExtra("from_replace_image", false);
            setShouldSaveState(false);
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getString(R.string.title_crop));
        mCircleProgressBar = (CircleProgressBar) findViewById(R.id.crop_progress_bar);
        mCropView = (SnapCropView) findViewById(R.id.crop_view);
        uri = getIntent().getParcelableExtra("image");
        mCircleProgressBar.setShowArrow(false);
        mCircleProgressBar.setColorSchemeColors(getColor());
        // When loading ends the spinner is hidden and Next becomes usable.
        mCropView.setOnImageLoadedListener(new SnapCropView.OnImageLoadedListener() {
            @Override
            public void onImageLoaded() {
                mCircleProgressBar.setVisibility(View.INVISIBLE);
                mNextClickable = true;
                mNextItem.setEnabled(true);
            }
        });
        // Queued on the view's message queue so loading starts after the current setup pass rather
        // than inside onCreate.
        mCropView.post(new Runnable() {
            @Override
            public void run() {
                mCropView.setImageURI(uri);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.next, menu);
        mNextItem = menu.findItem(R.id.next);
        // Next starts disabled; the image-loaded listener enables it.
        mNextItem.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.next:

                if (mNextClickable) {
                    mNextClickable = false;
                    // Created if missing so that listFiles in deletePreviousFiles has a directory
                    // to list.
                    File mediaStorageDir = new File(SnapApp.getSnapPhotoDirectory());
                    if (!mediaStorageDir.exists()) {
                        mediaStorageDir.mkdirs();
                    }

                    deletePreviousFiles(mediaStorageDir);
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Deletes every file in the photo directory, so only the newest crop remains there. With no
     * files the save runs at once. From KitKat each deleted path is scanned so the media store
     * drops it, and only the final scan carries a listener: with three files, indexes 0 and 1 are
     * scanned with no callback and index 2 with onImageDeleteScanListener. Before KitKat a
     * media-mounted broadcast for the directory is sent instead and the save follows directly.
     */
    private void deletePreviousFiles(File mediaStorageDir) {
        File[] previousFiles = mediaStorageDir.listFiles();
        if (previousFiles.length == 0) {
            saveCroppedImage();
        } else {
            for (int i = 0; i < previousFiles.length; i++) {
                File f = previousFiles[i];
                if (f.exists()) {
                    f.delete();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The scan of the last deleted file triggers saving the new image
                    if (i == previousFiles.length - 1) {
                        MediaScannerConnection.scanFile(CropActivity.this, new String[]{f.getAbsolutePath()}, null, onImageDeleteScanListener);
                    } else {
                        MediaScannerConnection.scanFile(CropActivity.this, new String[]{f.getAbsolutePath()}, null, null);
                    }
                }
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://" + SnapApp.getSnapPhotoDirectory())));
                saveCroppedImage();
            }
        }
    }

    private void saveCroppedImage() {
        // Named from the current time in milliseconds, as snap_img_<millis>.png, so each save gets
        // a new file name.
        String filePath = SnapApp.getSnapPhotoDirectory() + "/snap_img_" + System.currentTimeMillis() + ".png";
        final File file = new File(filePath);
        try {
            // get() blocks until the crop has been written. On failure the error is shown and Next
            // is re-enabled so the user can retry; nothing is scanned or opened.
            mCropView.extensions().crop().into(file).get();
        } catch (InterruptedException | ExecutionException e) {
            mNextClickable = true;
            // The toast is posted to the UI thread because this method can be reached from a scan
            // callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CropActivity.this, R.string.crop_error, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        // Scanning the new file makes the media scanner report its content URI to
        // onImageSaveScanListener.
        MediaScannerConnection.scanFile(CropActivity.this, new String[]{file.getAbsolutePath()}, null, onImageSaveScanListener);

    }

    /**
     * In replace mode the new URI is written into this screen's intent, and a task stack of
     * DetailsActivity's parents plus a DetailsActivity carrying every extra of that intent is
     * started. Both paths re-enable Next and then finish on the UI thread before starting the next
     * screen.
     */
    private void startDetailsActivityWithContentURI(final Uri contentUri) {
        if (fromReplaceImage) {
            Intent intent = getIntent();
            intent.putExtra("image", contentUri);
            final TaskStackBuilder builder = TaskStackBuilder.create(CropActivity.this);
            builder.addParentStack(DetailsActivity.class);
            final Intent i = new Intent(CropActivity.this, DetailsActivity.class);

            i.putExtras(intent);
            builder.addNextIntent(i);
            mNextClickable = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CropActivity.this.finish();
                    builder.startActivities();
                }
            });
        } else {
            // A new image carries only the image URI; startActivity forwards this screen's other
            // extras, the caption among them.
            final Intent intent = new Intent(CropActivity.this, DetailsActivity.class);

            intent.putExtra("image", contentUri);
            mNextClickable = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FiBa.log(CropActivity.this, "Source Cropped", "Performed Crop", mCropView.isCropped());
                    CropActivity.this.finish();
                    startActivity(intent);
                }
            });
        }
    }
}
