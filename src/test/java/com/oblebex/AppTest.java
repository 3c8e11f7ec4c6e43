package com.oblebex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvalia.Constants;
import com.oblebex.server.RechargeServer;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * Base of the app tests: a fresh web service stand-in per test with the networking stand-in
 * pointed at it, a logged-out session, and helpers to type, click and wait.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String RETAILER = "9876543210", RETAILER_PWD = "1234";
    protected static final String PG_MEMBER = "9876500001", PG_PWD = "4321";
    protected static final String DISTRIBUTOR = "9876500002", DISTRIBUTOR_PWD = "1111";
    protected RechargeServer server;
    protected Application app;

    @Before
    public void startServer() {
        server = RechargeServer.start();
        System.setProperty("androidnetworking.redirect", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.oblebex.com.squareup.picasso");
        new BaseActivity().logout(app);
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (answers arrive from worker threads). */
    protected void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("condition not reached in time");
            }
            sleep();
        }
    }

    /** Runs the main looper for a while, so that pending answers are handled. */
    protected void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(View view) {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /** The text of the latest toast, the message beside the icon for the app's own toasts. */
    protected static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        if (toast.getView() instanceof ViewGroup) {
            ViewGroup layout = (ViewGroup) toast.getView();
            return ((TextView) layout.getChildAt(layout.getChildCount() - 1)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    protected void waitForToast(String text) {
        waitUntil(() -> text.equals(toast()));
    }

    /** Taps the home grid cell of the function. */
    protected void tap(HomePage home, String function) {
        GridView grid = home.findViewById(R.id.gridView1);
        click(grid.getAdapter().getView(Constants.finalArray.indexOf(function), null, grid));
    }

    /** Starts the activity that the given one started last, as the system would. */
    protected <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(cls.getName()));
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Logs in from the launcher and returns the home screen once its first requests are done. */
    protected HomePage login(String mobile, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        type(login, R.id.et_mobile, mobile);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_login);
        waitUntil(login::isFinishing);
        HomePage home = open(login, HomePage.class);
        settle();
        return home;
    }
}
