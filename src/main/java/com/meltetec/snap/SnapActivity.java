package com.meltetec.snap;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;

import com.meltetec.mcapp.accounts.AccountActivity;

/**
 * Base of the campaign screens. The "theme", "color" and "dark_color" extras pick the look of the
 * current image source, every screen of this app started through startActivity gets this screen's
 * extras, and a screen that is left (not finished) is saved as the draft to reopen.
 */
public class SnapActivity extends AccountActivity {

    /**
     * The theme colour, from the "color" extra. Without the extra it is the theme's colorPrimary.
     */
    protected int color;
    protected int darkColor;

    private boolean shouldSaveState = true;
    private boolean rememberTaskStack = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before the window and content are created.
        setTheme(getIntent().getIntExtra("theme", R.style.SnapTheme));
        super.onCreate(savedInstanceState);
        color = getIntent().getIntExtra("color", themeColor(R.attr.colorPrimary));
        darkColor = getIntent().getIntExtra("dark_color", themeColor(R.attr.colorPrimaryDark));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Subclasses set their toolbar in onCreate, so the action bar exists by now.
        setColor(color, darkColor);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && !isTaskRoot()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A finishing screen is not saved: DetailsActivity and PreviewActivity clear the saved
        // state just before they finish.
        if (shouldSaveState && rememberTaskStack && !isFinishing()) {
            SnapApp.saveState(getIntent());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies this screen's extras into an intent for a screen of this app. Extras the intent
     * already carries are kept.
     */
    @Override
    public void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        Bundle current = getIntent().getExtras();
        if (component != null && getPackageName().equals(component.getPackageName())
                && current != null) {
            Bundle extras = new Bundle(current);
            if (intent.getExtras() != null) {
                extras.putAll(intent.getExtras());
            }
            intent.replaceExtras(extras);
        }
        super.startActivity(intent);
    }

    public int getColor() {
        return color;
    }

    /**
     * Paints the action bar with color and, from API 21, the status bar with darkColor.
     */
    public void setColor(int color, int darkColor) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(darkColor);
        }
    }

    public void setTitle(String title, int titleColor) {
        setTitle(title);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextColor(titleColor);
        }
    }

    public void setShouldSaveState(boolean shouldSaveState) {
        this.shouldSaveState = shouldSaveState;
    }

    public void setRememberTaskStack(boolean rememberTaskStack) {
        this.rememberTaskStack = rememberTaskStack;
    }

    private int themeColor(int attr) {
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
