/*
 * Collects a three-level smiley rating and free text, posts them as a form entry over Retrofit,
 * and finishes with the chosen rating as its result. A press on an icon goes through the shared
 * touch listener, which fires that icon's click listener to record the rating and restyle all
 * three icons, and drives one spring that shrinks the pressed icon. The send menu item starts the
 * upload on a worker thread. On success a toast is shown, the rating is returned under
 * EXTRA_FEEDBACK_SMILEY and the activity finishes; on a failed response or IOException the send
 * item is restored so the user can retry.
 */
package com.meltetec.snap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.meltetec.snap.data.RetrofitServiceGenerator;
import com.meltetec.snap.data.WufooWebService;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class FeedbackActivity extends SnapActivity {

    /**
     * Result extra holding the rating string: "Bad", "Good" or "Excellent" as set by the icon
     * listeners, or "none" if no icon was chosen before sending.
     */
    public static final String EXTRA_FEEDBACK_SMILEY = "FeedbackActivity.ExtraFeedbackSmiley";

    private ImageView mNotGoodImageView;
    private ImageView mGoodImageView;
    private ImageView mExcellentImageView;
    private TextView mNotGoodTextView;
    private TextView mGoodTextView;
    private TextView mExcellentTextView;
    private EditText mFeedbackEditText;
    /**
     * Shared by the click listeners, which set the rating, and by the upload thread, which reads
     * the rating and copies in the typed text.
     */
    private Feedback mFeedback;
    private MenuItem mSendMenuItem;
    /**
     * One spring serves all three icons, and its current value scales whichever view mTouchedView
     * points to.
     */
    private Spring mSpring;
    /**
     * Set on ACTION_DOWN before the spring's end value changes, so later spring updates scale the
     * icon that was just pressed.
     */
    private View mTouchedView;

    /**
     * Selects "Bad" and re-enables send. Only the bad icon uses its selected drawable and the
     * primary text colour, and the other two icons are greyed; the Good and Excellent listeners
     * follow the same pattern for their own icon.
     */
    private View.OnClickListener mNotGoodOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mSendMenuItem.setEnabled(true);
            // A null action view removes the loading indicator that onOptionsItemSelected puts on
            // the item while a send is running.
            MenuItemCompat.setActionView(mSendMenuItem, null);

            mFeedback.setSmileyRating("Bad");
            mNotGoodImageView.setImageResource(R.drawable.bad_selected);
            mGoodImageView.setImageResource(R.drawable.good);
            mExcellentImageView.setImageResource(R.drawable.excellent);
            mNotGoodTextView.setTextColor(getResources().getColor(R.color.text_primary));
            mGoodTextView.setTextColor(getResources().getColor(R.color.unselected_text_gray));
            mExcellentTextView.setTextColor(getResources().getColor(R.color.unselected_text_gray));
        }
    };

    /**
     * Same pattern as the Bad listener, but selecting "Good".
     */
    private View.OnClickListener mGoodOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mSendMenuItem.setEnabled(true);
            MenuItemCompat.setActionView(mSendMenuItem, null);

            mFeedback.setSmileyRating("Good");
            mNotGoodImageView.setImageResource(R.drawable.bad);
            mGoodImageView.setImageResource(R.drawable.good_selected);
            mExcellentImageView.setImageResource(R.drawable.excellent);
            mNotGoodTextView.setTextColor(getResources().getColor(R.color.unselected_text_gray));
            mGoodTextView.setTextColor(getResources().getColor(R.color.text_primary));
            mExcellentTextView.setTextColor(getResources().getColor(R.color.unselected_text_gray));
        }
    };

    /**
     * Same pattern again, but selecting "Excellent".
     */
    private View.OnClickListener mExcellentOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mSendMenuItem.setEnabled(true);
            MenuItemCompat.setActionView(mSendMenuItem, null);

            mFeedback.setSmileyRating("Excellent");
            mNotGoodImageView.setImageResource(R.drawable.bad);
            mGoodImageView.setImageResource(R.drawable.good);
            mExcellentImageView.setImageResource(R.drawable.excellent_selected);
            mNotGoodTextView.setTextColor(getResources().getColor(R.color.unselected_text_gray));
            mGoodTextView.setTextColor(getResources().getColor(R.color.unselected_text_gray));
            mExcellentTextView.setTextColor(getResources().getColor(R.color.text_primary));
        }
    };

    /**
     * Shared by all three icons. Returning true for ACTION_DOWN consumes the gesture, so the
     * view's own click handling never runs. Up and cancel release the spring; other actions return
     * false and leave the spring where it is.
     */
    View.OnTouchListener mOnTouchSpringListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mTouchedView = v;
                    consumed = true;
                    // The gesture is consumed here, so the click listener is fired by hand and the
                    // rating is recorded on press rather than on release.
                    v.callOnClick();
                    // An end value of 0.25 gives a target scale of 1 - 0.25 * 0.5 = 0.875 in the
                    // update listener.
                    mSpring.setEndValue(0.25);
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    consumed = true;
                    // Going back to 0 lets the spring settle to scale 1, the icon's full size.
                    mSpring.setEndValue(0);
                    break;
                }
            }

            return consumed;
        }
    };

    /**
     * Carries no extras; the caller gets the rating back through the result intent.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, FeedbackActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRememberTaskStack(false);
        setContentView(R.layout.activity_feedback);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getString(R.string.feedback));

        // A fresh Feedback with rating "none" and empty text is made whether or not state is being
        // restored, so a rating picked before recreation is not carried over.
        if (savedInstanceState != null) {
            mFeedback = new Feedback();
        } else {
            mFeedback = new Feedback();
        }

        mNotGoodImageView = (ImageView) findViewById(R.id.not_good_imageview);
        mGoodImageView = (ImageView) findViewById(R.id.good_imageview);
        mExcellentImageView = (ImageView) findViewById(R.id.excellent_imageview);
        mNotGoodTextView = (TextView) findViewById(R.id.not_good_textview);
        mGoodTextView = (TextView) findViewById(R.id.good_textview);
        mExcellentTextView = (TextView) findViewById(R.id.excellent_textview);
        mFeedbackEditText = (EditText) findViewById(R.id.feedback_edittext);

        mNotGoodImageView.setOnClickListener(mNotGoodOnClickListener);
        mGoodImageView.setOnClickListener(mGoodOnClickListener);
        mExcellentImageView.setOnClickListener(mExcellentOnClickListener);

        SpringSystem springSystem = SpringSystem.create();
        // Rebound tension 700 and friction 15 set how fast the icon snaps and how much it
        // overshoots.
        SpringConfig config = new SpringConfig(700, 15);

        mSpring = springSystem.createSpring();
        mSpring.setSpringConfig(config);
        mSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                float value = (float) spring.getCurrentValue();
                // Value 0 gives full size and 0.25 gives 0.875; any overshoot past 0.25 shrinks
                // the icon a little more before it settles.
                float scale = 1 - (value * .5f);
                mTouchedView.setScaleX(scale);
                mTouchedView.setScaleY(scale);
            }
        });

        mNotGoodImageView.setOnTouchListener(mOnTouchSpringListener);
        mGoodImageView.setOnTouchListener(mOnTouchSpringListener);
        mExcellentImageView.setOnTouchListener(mOnTouchSpringListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // hide keyboard if present
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mFeedbackEditText.getWindowToken(), 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.send, menu);
        // Kept so the icon listeners and the upload callbacks can toggle it; it is only assigned
        // once the options menu has been created.
        mSendMenuItem = menu.findItem(R.id.send_feedback);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send_feedback) {
            // The item is disabled and shows a loading view while the request runs. This blocks a
            // second send until a failure path restores the item or the activity finishes.
            mSendMenuItem.setEnabled(false);
            MenuItemCompat.setActionView(mSendMenuItem, R.layout.menu_item_loading);

            sendEntryToWufoo();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Logs an analytics event, then on a new thread builds the Wufoo service and posts the text,
     * user id, rating and the platform tag "android". call.execute() is synchronous, so it blocks
     * only this worker thread. Toasts and menu changes are posted back through runOnUiThread.
     */
    private void sendEntryToWufoo() {
        FiBa.log(FeedbackActivity.this, "Sent Feedback");
        new Thread() {
            public void run() {
                try {
                    final String WUFOO_URL = "https://feedback.example/";
                    final String WUFOO_API_KEY = "YOUR_WUFOO_API_KEY";
                    final String WUFOO_USER = "YOUR_WUFOO_USER";
                    WufooWebService service = RetrofitServiceGenerator.createService(
                            WufooWebService.class, WUFOO_URL, WUFOO_API_KEY, WUFOO_USER);

                    // The text is read at send time, so every edit made up to the moment of
                    // sending is included.
                    mFeedback.setFeedbackText(mFeedbackEditText.getText().toString());

                    Call<ResponseBody> call = service.postFormEntry(
                            mFeedback.getFeedbackText(),
                            SnapApp.getUserIdString(),
                            mFeedback.getSmileyRating(),
                            "android");

                    Response<ResponseBody> response = call.execute();

                    // isSuccessful is true only for HTTP 2xx. Any other status takes the else
                    // branch and is logged with the same "Network Error" attribute as an
                    // IOException.
                    if (response.isSuccessful()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FeedbackActivity.this,
                                        R.string.feedback_success,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                        Answers.getInstance().logCustom(new CustomEvent("Feedback Sent")
                                .putCustomAttribute("Success", Boolean.toString(true)));

                        Intent returnIntent = new Intent();
                        returnIntent.putExtra(EXTRA_FEEDBACK_SMILEY, mFeedback.getSmileyRating());
                        // The result is set before finish so the caller receives RESULT_OK with
                        // the rating.
                        setResult(RESULT_OK,returnIntent);

                        finish();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Any non-2xx response shows the generic error message rather than
                                // the network one.
                                Toast.makeText(FeedbackActivity.this,
                                        R.string.feedback_other_error,
                                        Toast.LENGTH_LONG).show();

                                mSendMenuItem.setEnabled(true);
                                MenuItemCompat.setActionView(mSendMenuItem, null);
                            }
                        });

                        Answers.getInstance().logCustom(new CustomEvent("Feedback Sent")
                                .putCustomAttribute("Success", Boolean.toString(false))
                                .putCustomAttribute("Error", "Network Error"));
                    }
                } catch (IOException e) {
                    // An IOException from execute covers failures such as a lost connection. The
                    // send item is restored so the user can retry.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FeedbackActivity.this,
                                    R.string.feedback_network_error,
                                    Toast.LENGTH_LONG).show();

                            mSendMenuItem.setEnabled(true);
                            MenuItemCompat.setActionView(mSendMenuItem, null);
                        }
                    });

                    Answers.getInstance().logCustom(new CustomEvent("Feedback Sent")
                            .putCustomAttribute("Success", Boolean.toString(false))
                            .putCustomAttribute("Error", "Network Error"));
                }
            }
        }.start();
    }

    /**
     * Holds the rating and text; the no-argument constructor starts with rating "none" and empty
     * text.
     */
    public class Feedback {
        String mSmileyRating;
        String feedbackText;

        public Feedback() {
            this("none", "");
        }

        public Feedback(String smileyRating, String feedbackText) {
            mSmileyRating = smileyRating;
            this.feedbackText = feedbackText;
        }

        public String getSmileyRating() {
            return mSmileyRating;
        }

        public void setSmileyRating(String smileyRating) {
            this.mSmileyRating = smileyRating;
        }

        public String getFeedbackText() {
            return feedbackText;
        }

        public void setFeedbackText(String feedbackText) {
            this.feedbackText = feedbackText;
        }
    }
}
