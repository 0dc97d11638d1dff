package com.zallevex.snap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallevex.snap.prefs.AppConfig;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.stubserver.StubServer;

import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the app under Robolectric against the stand-in server on the manifest's port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Started once per sandbox and reset before each test, rather than restarted for every test.
     */
    protected static StubServer server;

    protected Context context;

    /** Stops the server of this class loader; kept JVM-wide, as each Robolectric sandbox (e.g. another GraphicsMode) loads its own AppTestBase. */
    private static Runnable stopServer;

    @Before
    public void startServer() throws Exception {
        // A restart is needed when this loader has no server yet, or when the JVM-wide stopper
        // belongs to another loader's server.
        if (server == null || System.getProperties().get("snap.stubserver.stop") != stopServer) {
            Object other = System.getProperties().get("snap.stubserver.stop");
            // The other sandbox's server is stopped first, since both listen on the same default
            // port.
            if (other instanceof Runnable) {
                ((Runnable) other).run();
            }
            server = StubServer.start(StubServer.DEFAULT_PORT);
            stopServer = server::stop;
            // System properties are shared by every class loader, so they carry the stopper across
            // sandboxes.
            System.getProperties().put("snap.stubserver.stop", stopServer);
        }
        // Reset before each test, so data written by one test is not seen by the next.
        server.reset();
        context = RuntimeEnvironment.getApplication();
        AppConfig.setVersionCode(context, 0);
    }

    /** Stores a session for the seeded account as LoginHandler does after a login. */
    protected void logIn(String phone, String realname) {
        // commit writes synchronously, so the session is stored before the next screen reads it.
        PrefsHelper.getSessionEditor(context)
                .putString("access_token", server.signIn(phone, "123456"))
                .putString("member_id", server.memberId(phone))
                .putString("phone", phone)
                .putString("realname", realname)
                .commit();
    }

    /** Runs the main looper until the condition holds (network answers arrive from OkHttp's threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // A 10 s deadline. The looper is idled before each check, so callbacks that OkHttp's
        // threads posted run, and each 20 ms sleep gives those threads time to answer.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Fails rather than returns, so a test never goes on past a condition that was not met.
        fail("condition not met in time");
    }

    /** Lets pending network calls finish and their callbacks run. */
    protected static void settle() {
        // 25 rounds of 20 ms give about 0.5 s with no condition checked; a call slower than that
        // is not waited for.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final idle runs whatever arrived during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lets bindService hand the app the service's own binder, as Android would (Robolectric hands null). */
    protected static <T extends Service> T serveBinding(Class<T> serviceClass) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), serviceClass);
        // The service is created but not started; its onBind runs once here, and that binder is
        // what every bind to this component receives.
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** Runs the IntentService intents the app started (Robolectric only records them), as Android would. */
    protected static void runStartedServices() throws Exception {
        Intent intent;
        // Loops until the queue is empty, so services started while another one is handled also
        // run.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // handleIntent runs onHandleIntent on the test thread, so its work is done when the
            // call returns.
            Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
        }
    }

    private static java.nio.file.Path sdCard;

    /**
     * Mounts shared storage as a device has it: Pictures and the other public dirs under the one root that
     * the FileProvider maps (Robolectric puts them apart), the same root in every test of the run.
     */
    protected static void mountSdCard() throws java.io.IOException {
        // Created once and never deleted, so files from earlier tests stay under the same root.
        if (sdCard == null) {
            sdCard = java.nio.file.Files.createTempDirectory("sdcard");
        }
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(sdCard);
        // The public directories are set to the same root, so Pictures and the rest sit under it,
        // as on a device.
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(sdCard);
    }

    /** Every visible text under the view, in layout order. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A view that is GONE or INVISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each text is followed by " | ", so the result ends with a separator, and tests match
            // runs like "a | b | ".
            sb.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /** The bytes a link (a shared page or a media URL) serves. */
    protected static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
