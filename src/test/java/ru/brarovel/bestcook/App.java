package ru.brarovel.bestcook;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;


import com.squareup.picasso.PicassoProvider;

import java.io.IOException;
import java.net.Socket;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: the app started the way its launcher starts it, and waits for its background work. */
final class App {
    /** Launches SplashActivity as the launcher does and follows it to MainActivity. */
    static MainActivity start() {
        // INTERNET is a normal permission: Android grants it at install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Robolectric.setupContentProvider(PicassoProvider.class, "ru.brarovel.bestcook.com.squareup.picasso");
        Intent launcher = Intent.makeMainActivity(new ComponentName(RuntimeEnvironment.getApplication(), SplashActivity.class));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Starts the stub server of stubs/server and waits until it listens; close() stops it. */
    static AutoCloseable startServer() throws Exception {
        Process process = new ProcessBuilder("python3", "stubs/server/server.py").inheritIO().start();
        AutoCloseable stop = () -> {
            process.destroy();
            process.waitFor();
        };
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("127.0.0.1", 80)) {
                return stop;
            } catch (IOException e) {
                Thread.sleep(25);
            }
        }
        stop.close();
        throw new IOException("the stub server did not start");
    }

    /** Runs the main looper until value gives something other than null or false. */
    static <T> T waitFor(Supplier<T> value) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
        return null;
    }
}
