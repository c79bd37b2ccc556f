/*
 * Prints the replacement server URL and launches MainActivity. The visible text of the launcher is
 * then printed. If the launcher starts OAuthActivity, that screen is built and printed too; any
 * other next screen is not printed.
 */
package com.meltetec.snap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (mvn test -Dtest=Start): launches the launcher under Robolectric against the
 * replacement server, as a device would on first start, and prints what its screens show.
 */
public class Start extends SnapTestBase {

    @Test
    public void launch() {
        System.out.println("Replacement server: " + server.url());
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only a sign-in screen is followed, since that is what a first start without an account
        // leads to.
        if (next != null && OAuthActivity.class.getName().equals(next.getComponent().getClassName())) {
            print(Robolectric.buildActivity(OAuthActivity.class, next).setup().get());
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    /**
     * A depth-first walk of the view tree. An invisible view hides its whole subtree, so the
     * return skips its children as well.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews with text are printed, which includes subclasses such as buttons and edit
        // fields.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("  [WebView] " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
