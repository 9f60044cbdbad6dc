package br.com.alsavel.gloobplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import br.com.alsavel.gloobplay.activities.DispatcherActivity;
import br.com.alsavel.gloobplay.activities.MainActivity;
import br.com.alsavel.gloobplay.network.api.GloobApi;
import br.com.alsavel.gloobplay.support.Devices;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RetrofitError;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the replacement servers, started once for the whole run, the main
 * looper run until the app gets somewhere (Retrofit posts its answers there), and the start of the
 * app from its launcher as the host does it.
 */
public final class TestSupport {

    private static StubServer sServer;

    private TestSupport() {
    }

    /**
     * Each Robolectric sandbox (another graphics mode or instrumented package) has its own copy of
     * these classes, so the server another sandbox started is stopped to free the port.
     */
    public static StubServer server() {
        Object running = System.getProperties().get(StubServer.class.getName());
        if (sServer == null || running != sServer) {
            if (running != null) {
                try {
                    running.getClass().getMethod("stop").invoke(running);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
            sServer = StubServer.start();
            System.getProperties().put(StubServer.class.getName(), sServer);
        }
        return sServer;
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    fail("Timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for the given time, so that late answers arrive. */
    public static void runFor(long millis) {
        final long end = System.currentTimeMillis() + millis;
        waitFor("time to pass", () -> System.currentTimeMillis() > end);
    }

    /**
     * Puts api in the GloobApi field that holds the API of one request type (gloobVod,
     * gloobProviders...); returns what the field held, to be put back.
     */
    public static GloobApi.Gloob swapApi(String field, GloobApi.Gloob api) throws ReflectiveOperationException {
        Field holder = GloobApi.class.getDeclaredField(field);
        holder.setAccessible(true);
        GloobApi.Gloob held = (GloobApi.Gloob) holder.get(null);
        holder.set(null, api);
        return held;
    }

    /** An API whose every call goes to the handler. */
    public static GloobApi.Gloob apiThrough(InvocationHandler handler) {
        return (GloobApi.Gloob) Proxy.newProxyInstance(GloobApi.Gloob.class.getClassLoader(), new Class<?>[]{GloobApi.Gloob.class}, handler);
    }

    /** Answers a call with a network error on the main looper, as Retrofit does when offline. */
    public static Object failOffline(final Callback<?> callback, final String url) {
        new Handler(Looper.getMainLooper()).post(() -> callback.failure(RetrofitError.networkError(url, new IOException("offline"))));
        return null;
    }

    /** The activity the app asked to start last, created and resumed. */
    public static <T extends Activity> T startedActivity(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts DispatcherActivity with the intent, waits for the ad screen and closes it. */
    public static MainActivity startApp(Intent intent) {
        server();
        final DispatcherActivity dispatcher = Robolectric.buildActivity(DispatcherActivity.class, intent).setup().get();
        waitFor("the ad screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dispatcher.findViewById(R.id.fragment_banner_ads_close) != null;
            }
        });
        dispatcher.findViewById(R.id.fragment_banner_ads_close).performClick();
        MainActivity main = startedActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    public static MainActivity startApp() {
        return startApp(new Intent(Intent.ACTION_MAIN));
    }

    /** Taps a menu entry of MainActivity as a user does: on phones the menu is expanded first. */
    public static void openFromMenu(MainActivity main, int buttonId) {
        if (!Devices.isTablet()) {
            main.findViewById(R.id.gloob_menu_bt_menu_expand).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        main.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
