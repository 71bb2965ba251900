/*
 * Base for tests against the stub MarketServer. The server starts once per JVM. Before each test,
 * its recorded state is reset and two static singleton fields are nulled by reflection, so the
 * next access rebuilds them on that test's Application. waitFor is the polling loop that
 * subclasses use to wait for background work.
 */
package com.altero.market.enduser;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altero.market.enduser.data.DataRequestHandler;
import com.altero.market.enduser.provider.Accounts;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;

import stub.MarketServer;

/**
 * Base of the tests that run the app against the stand-in server in stubs/. The server is started
 * once per JVM and reset before each test; the app's process-wide singletons are dropped, since
 * every test gets a new Application.
 */
@RunWith(MarketTestRunner.class)
public abstract class MarketTestCase {

    @BeforeClass
    public static void startServer() {
        MarketServer.start();
    }

    @Before
    public void resetState() throws Exception {
        MarketServer.reset();
        // The field names must match the declarations exactly. After a rename, getDeclaredField
        // throws NoSuchFieldException and every test fails in setup.
        clearStatic(Accounts.class, "sInstance");
        clearStatic(DataRequestHandler.class, "mInstance");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Runs the main looper, letting its clock move on so that delayed messages and layout passes
     * run too, until the condition holds; fails after 20 seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round advances the looper clock by 20 ms so posted delays come due. The real
            // sleep below gives background threads wall-clock time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
