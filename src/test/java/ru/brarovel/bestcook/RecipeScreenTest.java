/*
 * Robolectric tests drive RecipeActivity through its tabs, favourites, sharing, ingredient cart,
 * cooking timers and comments, then check the screen, started intents, alarms, notifications and
 * the rows the app keeps in its local SQLite tables. Before each test a server is started with
 * App.startServer, and the After hook closes it. Recipe loading is asynchronous, so each check
 * waits through App.waitFor until the toolbar subtitle, a list or a snackbar reaches the expected
 * state. Offline cases close the server partway through and then reopen recipes to see what the
 * cache alone can show.
 */
package ru.brarovel.bestcook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.vk.sdk.VKSdk;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import ru.brarovel.bestcook.Adapters.RecipesActivityTabAdapter;
import ru.brarovel.bestcook.Utils.RecipesDataBase;
import ru.brarovel.bestcook.Utils.TimerNotification;

@RunWith(RobolectricTestRunner.class)
public class RecipeScreenTest {
    /**
     * Handle to the server started for each test; offline tests close it early to cut the
     * connection.
     */
    private AutoCloseable server;

    @Before
    public void startServer() throws Exception {
        server = App.startServer();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        // Logging out keeps a VK sign-in made by one test from carrying into the next, where it
        // would change the comment bar and favourite handling.
        VKSdk.logout();
    }

    /**
     * Opens the app's own RecipesDataBase, so the assertions read exactly the rows the activity
     * wrote.
     */
    private static SQLiteDatabase database() {
        return new RecipesDataBase(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private static RecipeActivity loaded(RecipeActivity recipe, String name) {
        // The subtitle showing the recipe name is the sign that loading has finished;
        // String.valueOf turns a null subtitle into "null", so an unset toolbar never matches.
        App.waitFor(() -> name.equals(String.valueOf(recipe.TOOLBAR.getSubtitle())));
        return recipe;
    }

    /** Selects the tab at index and gives its fragment's view. */
    private static android.view.View tab(RecipeActivity recipe, int index) {
        TabLayout tabs = recipe.findViewById(R.id.tabs);
        tabs.getTabAt(index).select();
        ViewPager pager = recipe.findViewById(R.id.viewpager);
        // The pager creates the fragment's view lazily after the tab is selected, so this polls
        // until getView returns a non-null view and then hands it back.
        return App.waitFor(() -> ((RecipesActivityTabAdapter) pager.getAdapter()).getItem(index).getView());
    }

    private static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String cachedName(int id) {
        try (Cursor c = database().rawQuery("SELECT `name` FROM `recipes_cache` WHERE `id` = ?", new String[]{String.valueOf(id)})) {
            // Gives null when the cache has no row for the id.
            return c.moveToNext() ? c.getString(0) : null;
        }
    }

    @Test
    public void aRecipeOpensFromTheCatalogueWithItsTabsAndIsCached() {
        MainActivity main = App.start();
        App.row(App.list(main, 5), 0).performClick();
        // Robolectric records started activities without launching them, so the recorded intent is
        // replayed into a freshly built RecipeActivity.
        Intent open = shadowOf(main).getNextStartedActivity();
        RecipeActivity recipe = loaded(Robolectric.buildActivity(RecipeActivity.class, open).setup().get(), "Куриный суп с лапшой");
        App.waitFor(() -> ((ImageView) recipe.findViewById(R.id.imageViewplaces)).getDrawable() != null);
        TabLayout tabs = recipe.findViewById(R.id.tabs);
        // Online, four tabs are shown, with comments as the last one.
        assertEquals(4, tabs.getTabCount());
        assertEquals("Комментарии", tabs.getTabAt(3).getText().toString());

        android.view.View about = tab(recipe, 0);
        assertEquals("Куриный суп с лапшой: простой домашний рецепт на каждый день.", text(about, R.id.description));
        assertEquals("3 порции", text(about, R.id.yield));
        RecyclerView ingredients = App.list(tab(recipe, 1), 2);
        assertEquals("Курица", text(App.row(ingredients, 0), R.id.textView4));
        assertEquals("100 г", text(App.row(ingredients, 0), R.id.textView5));
        RecyclerView cooking = App.list(tab(recipe, 2), 3);
        assertEquals("Шаг: 2", text(App.row(cooking, 1), R.id.textView7));
        RecyclerView comments = App.list(tab(recipe, 3), 2);
        assertEquals("Анна Иванова", text(App.row(comments, 0), R.id.author));
        assertEquals("Очень вкусно, спасибо!", text(App.row(comments, 0), R.id.comment));

        assertEquals("Куриный суп с лапшой", cachedName(1));
        // Overwriting the cached name and then reopening online shows that a successful load
        // rewrites the cache rather than reading it.
        database().execSQL("UPDATE `recipes_cache` SET `name` = 'old' WHERE `id` = 1");
        loaded(App.openRecipe(1), "Куриный суп с лапшой");
        assertEquals("Куриный суп с лапшой", cachedName(1));
    }

    @Test
    public void anUnknownRecipeShowsTheErrorMessage() {
        RecipeActivity recipe = App.openRecipe(99);
        assertEquals("Ошибка, запрашиваемый рецепт не найден!", App.snackbar(recipe));
        // With no adapter on the pager, no tabs were built for the missing recipe.
        assertNull(((ViewPager) recipe.findViewById(R.id.viewpager)).getAdapter());
    }

    @Test
    public void offlineAFavouriteOpensFromTheCacheAndAnotherRecipeEmpty() throws Exception {
        // Both recipes are opened online first so that both are cached; only recipe 3 is then
        // marked favourite, so the offline half shows the cache being served for favourites only.
        loaded(App.openRecipe(3), "Уха");
        loaded(App.openRecipe(5), "Салат с грибами");
        database().execSQL("INSERT INTO `favorites` VALUES (3)");
        server.close();

        RecipeActivity favourite = loaded(App.openRecipe(3), "Уха");
        // Offline the favourite shows three tabs, without the comments tab.
        assertEquals(3, ((TabLayout) favourite.findViewById(R.id.tabs)).getTabCount());
        assertEquals("Соль", text(App.row(App.list(tab(favourite, 1), 3), 2), R.id.textView4));
        App.clickMenu(favourite, "Поделиться");
        // Offline, sharing starts no activity.
        assertNull(shadowOf(favourite).getNextStartedActivity());

        RecipeActivity other = App.openRecipe(5);
        // The ad view hiding marks the end of the failed load, after which no adapter and no
        // subtitle are expected.
        App.waitFor(() -> !other.findViewById(R.id.adView).isShown());
        assertNull(((ViewPager) other.findViewById(R.id.viewpager)).getAdapter());
        assertNull(other.TOOLBAR.getSubtitle());
    }

    private static boolean favourite(int id) {
        // True only when exactly one favourites row exists for the id.
        return DatabaseUtils.queryNumEntries(database(), "favorites", "recipe_id = ?", new String[]{String.valueOf(id)}) == 1;
    }

    @Test
    public void favouriteFromTheToolbarIsAddedToldToTheServerRemovedAndUndone() {
        MainActivity main = App.start();
        // Signing in makes the app also report the favourite to the server, which the popularity
        // check below depends on.
        App.vkSignIn(main);
        RecipeActivity recipe = loaded(App.openRecipe(7), "Пирог с курицей");
        App.clickMenu(recipe, "Добавить в избранное");
        assertTrue(favourite(7));
        assertEquals("Рецепт добавлен в избранное", App.snackbar(recipe));
        // The menu item is now expected to carry the opposite title, since the action toggles.
        App.menuItem(recipe, "Удалить из избранного");

        // The server counts the signed-in user's favourite: recipe 7 now ties with 13 and goes first
        App.clickDrawer(main, "Популярное");
        RecyclerView popular = App.list(main, 5);
        App.waitFor(() -> "Пирог с курицей".equals(App.recipeName(popular, 3)));

        App.clickMenu(recipe, "Удалить из избранного");
        assertFalse(favourite(7));
        assertEquals("Рецепт удален из избранного", App.snackbar(recipe));
        App.menuItem(recipe, "Добавить в избранное");
        // Pressing the snackbar's undo action puts the favourite back.
        recipe.findViewById(R.id.snackbar_action).performClick();
        assertTrue(favourite(7));
        App.waitFor(() -> "Рецепт вернулся в избранное".equals(App.snackbar(recipe)));
        App.menuItem(recipe, "Удалить из избранного");

        App.showScreen(main, "Избранное", "Избранное");
        assertEquals("Пирог с курицей", text(App.row(App.list(main, 1), 0), R.id.textView));
    }

    @Test
    public void shareSendsTheImageThroughTheFileProviderWithTheRecipesText() throws Exception {
        RecipeActivity recipe = loaded(App.openRecipe(1), "Куриный суп с лапшой");
        App.clickMenu(recipe, "Поделиться");
        Intent chooser = App.waitFor(() -> shadowOf(recipe).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        // The image is written to cache/images/image.png and shared through this provider URI
        // instead of a file path.
        assertEquals("content://ru.brarovel.bestcook.RecipeActivity/cache/images/image.png", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Куриный суп с лапшой\n\nИнгредиенты: \n\n * Курица - 100 г"));
        assertTrue(text, text.contains("Как приготовить: \n\n * Подготовьте все ингредиенты."));
        byte[] png = Files.readAllBytes(new File(recipe.getCacheDir(), "images/image.png").toPath());
        // A PNG file begins with a signature whose bytes 1 to 3 read "PNG".
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
    }

    private static int icon(ImageButton button) {
        // Identifies which icon is shown by the drawable resource it was created from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void anIngredientGoesToTheCartAndBack() {
        RecipeActivity recipe = loaded(App.openRecipe(1), "Куриный суп с лапшой");
        RecyclerView ingredients = App.list(tab(recipe, 1), 2);
        // Row 1 of the soup's ingredients is salt, stored in the cart as ingredient_num 1 of
        // recipe 1.
        ImageButton button = App.row(ingredients, 1).findViewById(R.id.imageButton);
        assertEquals(R.drawable.ic_ingredient_cart, icon(button));
        button.performClick();
        assertEquals("Список покупок обновлен (+ Соль)", App.snackbar(recipe));
        assertEquals(1, DatabaseUtils.queryNumEntries(database(), "ingredients_cart", "ingredient_num = 1 AND recipe_id = 1", null));
        App.waitFor(() -> icon(button) == R.drawable.ic_done);

        button.performClick();
        App.waitFor(() -> "Список покупок обновлен (- Соль)".equals(App.snackbar(recipe)));
        // Removing the only cart entry leaves the table empty.
        assertEquals(0, DatabaseUtils.queryNumEntries(database(), "ingredients_cart"));
        App.waitFor(() -> icon(button) == R.drawable.ic_ingredient_cart);

        // A third click adds salt again, so that the cart screen has one card to show.
        button.performClick();
        MainActivity main = App.start();
        App.clickDrawer(main, "Корзина ингредиентов");
        android.view.View card = App.row(App.list(main, 1), 0);
        assertEquals("Куриный суп с лапшой", text(card, R.id.textView));
        assertEquals("Соль", text(card, R.id.textView8));
    }

    private static void snackbar(RecipeActivity recipe, String text) {
        App.waitFor(() -> text.equals(App.snackbar(recipe)));
    }

    private static AlertDialog timerDialog(Button timer) {
        timer.performClick();
        // Gives the dialog that the click opened, taken from Robolectric's record of the latest
        // dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, such as scheduling the alarm
        // and showing the snackbar.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCookingTimerIsSetCancelledAndItsNotificationOpensTheCookingTab() throws Exception {
        RecipeActivity recipe = loaded(App.openRecipe(1), "Куриный суп с лапшой");
        Button timer = App.row(App.list(tab(recipe, 2), 3), 1).findViewById(R.id.button2);
        ShadowAlarmManager alarms = shadowOf(recipe.getSystemService(AlarmManager.class));
        // Time is taken before confirming so the default delay can be checked: the trigger should
        // be about now + 15 × 60 × 1000 = 900000 ms, within 5 s.
        long now = System.currentTimeMillis();
        ok(timerDialog(timer));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(Math.abs(alarm.triggerAtTime - now - 15 * 60 * 1000) < 5000);
        snackbar(recipe, "Таймер установлен!");
        // Compound drawables run left, top, right, bottom, so index 2 is the icon on the right.
        assertEquals(R.drawable.ic_timer_off, shadowOf(timer.getCompoundDrawables()[2]).getCreatedFromResId());

        // Clicking a button whose timer is already set cancels the timer without opening the
        // dialog.
        timer.performClick();
        snackbar(recipe, "Таймер отменен!");
        assertNull(alarms.peekNextScheduledAlarm());

        AlertDialog manual = timerDialog(timer);
        ((Spinner) manual.findViewById(R.id.spinner)).setSelection(5);
        // The spinner's selection callback runs on the main looper; idling lets the choice at
        // position 5 reveal the time picker.
        shadowOf(Looper.getMainLooper()).idle();
        TimePicker picker = manual.findViewById(R.id.timePicker);
        assertTrue(picker.isShown());
        picker.setHour(23);
        picker.setMinute(59);
        ok(manual);
        alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        // Calendar reads the trigger time in the local zone, where it must match the picked 23:59.
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(23, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, at.get(Calendar.MINUTE));

        // The alarm fires: Android hands its broadcast to the manifest's receiver
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The extra carries position 1, the cooking-step row whose timer was set.
        assertEquals(1, fired.getIntExtra("recipeTabCookPosition", -1));
        // Throws if the component is not declared as a receiver in the manifest, so the broadcast
        // has somewhere to go.
        recipe.getPackageManager().getReceiverInfo(fired.getComponent(), 0);
        new TimerNotification().onReceive(recipe, fired);
        Notification notification = shadowOf(recipe.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Время проверить готовность еды (Куриный суп с лапшой) !", shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        RecipeActivity cooking = loaded(Robolectric.buildActivity(RecipeActivity.class, open).setup().get(), "Куриный суп с лапшой");
        // The notification's intent opens the recipe with the cooking tab, index 2, selected.
        assertEquals(2, ((TabLayout) cooking.findViewById(R.id.tabs)).getSelectedTabPosition());
    }

    @Test
    public void signedInUsersSendCommentsAndTheListRefreshes() {
        App.vkSignIn(App.start());
        RecipeActivity recipe = loaded(App.openRecipe(1), "Куриный суп с лапшой");
        android.view.View bar = recipe.findViewById(R.id.sendCommentBar);
        // The comments list has to be loaded before the send bar's visibility means anything.
        App.list(tab(recipe, 3), 2);
        assertTrue(bar.isShown());
        tab(recipe, 0);
        assertFalse(bar.isShown());
        tab(recipe, 3);

        EditText message = recipe.findViewById(R.id.editText11);
        message.setText("Отличный суп");
        recipe.findViewById(R.id.button10).performClick();
        snackbar(recipe, "Комментарий успешно отправлен");
        // The input is cleared once the send succeeds.
        assertEquals("", message.getText().toString());
        // The refreshed list grows to three rows, and the new comment is the last one.
        android.view.View sent = App.row(App.list(tab(recipe, 3), 3), 2);
        assertEquals("Пользователь 42", text(sent, R.id.author));
        assertEquals("Отличный суп", text(sent, R.id.comment));

        // The button is re-enabled once the first send finishes; sending the now-empty text then
        // yields the error snackbar.
        App.waitFor(() -> recipe.findViewById(R.id.button10).isEnabled());
        recipe.findViewById(R.id.button10).performClick();
        snackbar(recipe, "При отправке комментария произошла ошибка!");
    }

    @Test
    public void signedOutTheCommentsTabAsksToSignIn() {
        RecipeActivity recipe = loaded(App.openRecipe(1), "Куриный суп с лапшой");
        App.list(tab(recipe, 3), 2);
        // Signed out, the comments tab asks for sign-in and keeps the send bar hidden.
        snackbar(recipe, "Авторизуйтесь, для отправки комментариев");
        assertFalse(recipe.findViewById(R.id.sendCommentBar).isShown());
    }
}
