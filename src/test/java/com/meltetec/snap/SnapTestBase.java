package com.meltetec.snap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meltetec.api.Constants;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ReplacementServer;

/**
 * Starts a fresh replacement server for each test and points the app's hosts at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SnapTestBase {

    /** The seeded account's api key on the replacement server. */
    protected static final String SEED_KEY = "seedkey-us1";

    protected ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        server = ReplacementServer.start();
        System.setProperty(Constants.SERVER_PROPERTY, server.url());
    }

    @After
    public void stopServer() {
        System.clearProperty(Constants.SERVER_PROPERTY);
        server.stop();
    }

    /** Stores the seeded account as sign-in does and returns its name. */
    protected String signIn() throws Exception {
        SnapApp.addAccount(SEED_KEY);
        return SnapApp.getCurrentAccount();
    }

    /** Runs the main looper, giving background work time, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
