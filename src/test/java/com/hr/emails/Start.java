package com.hr.emails;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.koushikdutta.async.http.AsyncSSLSocketMiddleware;
import com.koushikdutta.ion.Ion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * The start (README: mvn -q test -Dtest=Start): under Robolectric, starts the backend's
 * replacement, points the app's requests at it, opens the manifest's launcher activity, waits for
 * the update check and prints what the screen shows. The tests open the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Backend backend = serve(0);
        Activity home = launch();
        StringBuilder screen = new StringBuilder();
        print(home.getWindow().getDecorView(), screen);
        System.out.println(screen + "toast: " + ShadowToast.getTextOfLatestToast());
        backend.stop();
    }

    /** Starts the backend's replacement on the given port (0: a free one) and points Ion at it. */
    static Backend serve(int port) throws Exception {
        Backend backend = new Backend();
        port = backend.start(port);
        AsyncSSLSocketMiddleware https = Ion.getDefault(RuntimeEnvironment.getApplication())
                .getHttpClient().getSSLSocketMiddleware();
        https.enableProxy("127.0.0.1", port);
        https.setSSLContext(backend.tls);
        https.setTrustManagers(backend.trust);
        return backend;
    }

    /** Opens the launcher activity that the manifest declares and waits for its update check. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        await(() -> ShadowToast.getTextOfLatestToast() != null
                || activity.findViewById(R.id.updateContainer).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void print(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            screen.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int x = 0; x < ((ViewGroup) view).getChildCount(); x++) {
                print(((ViewGroup) view).getChildAt(x), screen);
            }
        }
    }
}
