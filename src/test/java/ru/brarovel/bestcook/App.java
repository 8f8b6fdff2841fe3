package ru.brarovel.bestcook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;


import com.squareup.picasso.PicassoProvider;
import com.vk.sdk.VKServiceActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.brarovel.bestcook.Adapters.RecipeAdapter;

/** Test helpers: the app started the way its launcher starts it, and waits for its background work. */
final class App {
    /** Launches SplashActivity as the launcher does and follows it to MainActivity. */
    static MainActivity start() {
        newProcess();
        Intent launcher = Intent.makeMainActivity(new ComponentName(RuntimeEnvironment.getApplication(), SplashActivity.class));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * What a new process of the app has: INTERNET granted at install, Picasso's provider created,
     * and no statics of an earlier test (Robolectric keeps library classes loaded between tests).
     */
    private static void newProcess() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Robolectric.setupContentProvider(PicassoProvider.class, "ru.brarovel.bestcook.com.squareup.picasso");
        try {
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
            Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
            snackbars.setAccessible(true);
            snackbars.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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

    /** Runs the main looper until the requests sent so far have answered: HTTPRequest runs them one at a time. */
    static void answered() {
        FutureTask<Void> mark = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(mark);
        waitFor(mark::isDone);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a recipe the way the lists do. */
    static RecipeActivity openRecipe(int id) {
        newProcess();
        return Robolectric.buildActivity(RecipeActivity.class, new Intent().putExtra("RECIPE_ID", id)).setup().get();
    }

    /** Runs the main looper until value gives something other than null or false. */
    static <T> T waitFor(Supplier<T> value) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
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

    /** The list that the screen shows now, once its adapter holds at least count items. */
    static RecyclerView list(Activity activity, int count) {
        return list(activity.getWindow().getDecorView(), count);
    }

    static RecyclerView list(View root, int count) {
        return waitFor(() -> {
            RecyclerView list = root.findViewById(R.id.recyclerViewMain);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() >= count ? list : null;
        });
    }

    /** The row at position, scrolled into view and laid out. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        return waitFor(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        });
    }

    static String recipeName(RecyclerView list, int position) {
        return ((RecipeAdapter) list.getAdapter()).getItem(position).getName();
    }

    /** The text of the message shown now. */
    static String snackbar(Activity activity) {
        TextView text = waitFor(() -> activity.findViewById(R.id.snackbar_text));
        return text.getText().toString();
    }

    /** Clicks the drawer item with that name as a user does. */
    static void clickDrawer(MainActivity main, String name) {
        for (IDrawerItem item : main.navDrawer.getDrawerItems()) {
            if (item instanceof PrimaryDrawerItem && name.equals(((PrimaryDrawerItem) item).getName().getText())) {
                ((PrimaryDrawerItem) item).getOnDrawerItemClickListener().onItemClick(null, 0, item);
                return;
            }
        }
        fail("no drawer item " + name);
    }

    /** Clicks the drawer item and waits until its screen shows its subtitle. */
    static void showScreen(MainActivity main, String item, String subtitle) {
        clickDrawer(main, item);
        waitFor(() -> subtitle.equals(String.valueOf(main.toolbar.getSubtitle())));
    }

    /** The toolbar's menu item with that title, once the menu holds it. */
    static MenuItem menuItem(Activity activity, String title) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return waitFor(() -> {
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) return menu.getItem(i);
                if (menu.getItem(i).hasSubMenu()) {
                    Menu sub = menu.getItem(i).getSubMenu();
                    for (int j = 0; j < sub.size(); j++) {
                        if (title.equals(String.valueOf(sub.getItem(j).getTitle()))) return sub.getItem(j);
                    }
                }
            }
            return null;
        });
    }

    /** Clicks the toolbar's menu item with that title as a user does. */
    static void clickMenu(Activity activity, String title) {
        MenuItem item = menuItem(activity, title);
        ((MenuBuilder) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()).performItemAction(item, 0);
    }

    /** Signs in from the drawer: VK's own activity takes VK's answer and hands its result back. */
    static Intent vkSignIn(MainActivity main) {
        clickDrawer(main, "Авторизация");
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(VKServiceActivity.class.getName(), login.getComponent().getClassName());
        VKServiceActivity vk = Robolectric.buildActivity(VKServiceActivity.class, login).get();
        Intent answer = new Intent().putExtra("access_token", "token-42").putExtra("user_id", "42").putExtra("expires_in", "0");
        vk.onActivityResultPublic(VKServiceActivity.VKServiceType.Authorization.getOuterCode(), Activity.RESULT_OK, answer);
        shadowOf(main).receiveResult(login, shadowOf(vk).getResultCode(), shadowOf(vk).getResultIntent());
        return login;
    }
}
