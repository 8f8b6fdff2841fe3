package ru.brarovel.bestcook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.vk.sdk.VKAccessToken;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.brarovel.bestcook.Fragments.RecipesFragment;
import ru.brarovel.bestcook.Utils.RecipesDataBase;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private AutoCloseable server;

    @Before
    public void startServer() throws Exception {
        RecipesFragment.FILTER_APPLY.clear();
        server = App.startServer();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    private static String names(RecyclerView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) names.append(App.recipeName(list, i)).append(';');
        return names.toString();
    }

    @Test
    public void categoriesOpenRecipesAndFilterTheCatalogueByHeader() {
        MainActivity main = App.start();
        App.showScreen(main, "Категории", "Категории");
        RecyclerView list = App.list(main, 12);
        assertEquals("Супы", ((TextView) App.row(list, 0).findViewById(R.id.textView13)).getText().toString());

        App.row(list, 2).performClick();
        Intent recipe = shadowOf(main).getNextStartedActivity();
        assertEquals(RecipeActivity.class.getName(), recipe.getComponent().getClassName());
        assertEquals(2, recipe.getIntExtra("RECIPE_ID", 0));

        View salads = App.row(list, 4);
        assertEquals("Салаты", ((TextView) salads.findViewById(R.id.textView13)).getText().toString());
        salads.findViewById(R.id.button3).performClick();
        RecyclerView catalogue = App.list(main, 1);
        App.waitFor(() -> names(catalogue).equals("Салат Цезарь;Салат с грибами;Рыбный салат;"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.filter_list).getVisibility());
    }

    /** Scrolls to the end while the server is down, then again once it is back: the next page loads. */
    private void nextPageAfterAFailedOne(MainActivity main, RecyclerView list) throws Exception {
        server.close();
        App.row(list, 4);
        App.answered();
        server = App.startServer();
        App.row(list, 0);
        App.row(list, 4);
        App.list(main, 10);
    }

    @Test
    public void catalogueLoadsTheNextPagesOnScroll() throws Exception {
        MainActivity main = App.start();
        RecyclerView list = App.list(main, 5);
        nextPageAfterAFailedOne(main, list);
        assertEquals("Пирог с курицей", App.recipeName(list, 6));
        App.row(list, 9);
        App.list(main, 13);
        App.row(list, 12);
        App.waitFor(() -> !main.findViewById(R.id.progressbar_Horizontal).isShown());
        assertEquals(13, list.getAdapter().getItemCount());

        App.clickMenu(main, "Поиск");
        ((SearchView) App.menuItem(main, "Поиск").getActionView()).setQuery("а", true);
        App.waitFor(() -> list.getAdapter().getItemCount() == 5 && App.recipeName(list, 1).equals("Уха"));
        App.row(list, 4);
        App.list(main, 10);
        assertEquals("Паста с курицей", App.recipeName(list, 9));
    }

    @Test
    public void searchReloadsTheCatalogueAndCollapsingClearsIt() {
        MainActivity main = App.start();
        RecyclerView list = App.list(main, 5);
        App.clickMenu(main, "Поиск");
        SearchView search = (SearchView) App.menuItem(main, "Поиск").getActionView();
        search.setQuery("САЛАТ", true);
        App.waitFor(() -> names(list).equals("Салат Цезарь;Салат с грибами;Рыбный салат;"));

        search.setQuery("нет такого", true);
        App.waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(main.findViewById(R.id.emptyRecyclerViewMain).isShown());

        App.menuItem(main, "Поиск").collapseActionView();
        App.list(main, 5);
        assertFalse(main.findViewById(R.id.emptyRecyclerViewMain).isShown());
    }

    private static AlertDialog openFilter(MainActivity main, int button, String title) {
        main.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return dialog;
    }

    private static CheckedTextView tag(AlertDialog dialog, int position) {
        return (CheckedTextView) App.row(dialog.findViewById(R.id.recyclerView), position);
    }

    @Test
    public void filtersCheckNarrowAndClearTheirGroupsTags() {
        MainActivity main = App.start();
        RecyclerView list = App.list(main, 5);
        assertEquals("Блюдо", ((TextView) main.findViewById(R.id.filter_dish_type)).getText().toString());
        openFilter(main, R.id.filter_ingredients, "Ингредиенты");
        openFilter(main, R.id.filter_destiny, "Назначение");
        openFilter(main, R.id.filter_kitchen, "Кухня");

        AlertDialog dialog = openFilter(main, R.id.filter_dish_type, "Тип блюда");
        RecyclerView tags = dialog.findViewById(R.id.recyclerView);
        assertEquals(4, tags.getAdapter().getItemCount());
        ((EditText) dialog.findViewById(R.id.EditBox)).setText("сал");
        App.waitFor(() -> tags.getAdapter().getItemCount() == 1);
        CheckedTextView salads = tag(dialog, 0);
        assertEquals("Салаты", salads.getText().toString());
        salads.performClick();
        assertTrue(salads.isChecked());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.waitFor(() -> names(list).equals("Салат Цезарь;Салат с грибами;Рыбный салат;"));

        dialog = openFilter(main, R.id.filter_kitchen, "Кухня");
        tag(dialog, 0).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.waitFor(() -> names(list).equals("Салат с грибами;"));

        dialog = openFilter(main, R.id.filter_dish_type, "Тип блюда");
        assertTrue(tag(dialog, 1).isChecked());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        App.waitFor(() -> list.getAdapter().getItemCount() == 5 && App.recipeName(list, 0).equals("Куриный суп с лапшой"));
        assertEquals("[31]", RecipesFragment.FILTER_APPLY.toString());
    }

    @Test
    public void aTagOnACardShowsTheCatalogueForThatTag() {
        MainActivity main = App.start();
        RecyclerView list = App.list(main, 5);
        RecyclerView tags = App.row(list, 0).findViewById(R.id.tags);
        View chicken = App.row(tags, 0);
        assertEquals("Курица", ((TextView) chicken).getText().toString());
        chicken.performClick();
        App.waitFor(() -> names(list).equals("Куриный суп с лапшой;Салат Цезарь;Пирог с курицей;Паста с курицей;"));

        App.clickDrawer(main, "Популярное");
        RecyclerView popular = App.list(main, 5);
        assertEquals("Пицца Маргарита", App.recipeName(popular, 0));
        App.row(App.row(popular, 0).findViewById(R.id.tags), 0).performClick();
        App.waitFor(() -> "Список рецептов".equals(main.toolbar.getSubtitle()));
        RecyclerView catalogue = App.list(main, 1);
        App.waitFor(() -> names(catalogue).equals("Салат Цезарь;Сырные булочки;Пицца Маргарита;Картофельная запеканка;Жульен с грибами;"));
    }

    @Test
    public void viewModeIsRememberedAtTheNextStart() {
        MainActivity main = App.start();
        RecyclerView list = App.list(main, 5);
        assertTrue(App.row(list, 0).findViewById(R.id.tags) != null);
        App.clickMenu(main, "Карточки");
        App.clickMenu(main, "Карточки");
        assertEquals(1, App.list(main, 5).getItemDecorationCount());
        App.clickMenu(main, "Плитка");
        RecyclerView tiles = App.list(main, 5);
        assertEquals("Куриный суп с лапшой", ((TextView) App.row(tiles, 0).findViewById(R.id.title)).getText().toString());

        RecyclerView again = App.list(App.start(), 5);
        assertTrue(App.row(again, 0).findViewById(R.id.preview) != null);
    }

    @Test
    public void newsShowsUntilClosedAndNotAgainForTheSameVersion() {
        MainActivity main = App.start();
        View news = main.findViewById(R.id.latest_news_container);
        App.waitFor(news::isShown);
        assertEquals("Новое! Теперь рецепты можно фильтровать по кухне.", ((TextView) main.findViewById(R.id.latest_news)).getText().toString());
        main.findViewById(R.id.latest_news_close).performClick();
        assertFalse(news.isShown());

        MainActivity next = App.start();
        App.list(next, 5);
        assertFalse(next.findViewById(R.id.latest_news_container).isShown());
    }

    @Test
    public void popularLoadsTheNextPageOnScroll() throws Exception {
        MainActivity main = App.start();
        App.showScreen(main, "Популярное", "Популярные рецепты");
        RecyclerView list = App.list(main, 5);
        assertEquals("Пицца Маргарита;Салат Цезарь;Куриный суп с лапшой;Паста с курицей;Пирог с курицей;", names(list));
        nextPageAfterAFailedOne(main, list);
        assertEquals("Рыба по-французски", App.recipeName(list, 5));
    }

    @Test
    public void randomRecipesChangeOnRefresh() {
        MainActivity main = App.start();
        App.showScreen(main, "Случайные рецепты", "Случайные рецепты");
        RecyclerView list = App.list(main, 4);
        String first = names(list);
        for (int i = 0; i < 5 && names(list).equals(first); i++) {
            App.clickMenu(main, "Обновить");
            App.waitFor(() -> !main.findViewById(R.id.progressbar_Horizontal).isShown());
        }
        assertNotEquals(first, names(list));
        assertEquals(4, list.getAdapter().getItemCount());
    }

    private static SQLiteDatabase database() {
        return new RecipesDataBase(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private static void cache(SQLiteDatabase db, int id, String name, String ingredients) {
        db.execSQL("INSERT INTO `recipes_cache` VALUES (?,?,?,?,?,?,?)", new Object[]{name, "soup.png", "Описание", ingredients, "2 порции", "[]", id});
    }

    /** Destroys and creates again the view of the screen shown, its fragment kept. */
    private static RecyclerView recreateView(MainActivity main, int count) {
        App.list(main, count);
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment shown = fragments.findFragmentById(R.id.container);
        fragments.beginTransaction().detach(shown).commitNow();
        fragments.beginTransaction().attach(shown).commitNow();
        RecyclerView list = App.list(main, count);
        assertEquals(count, list.getAdapter().getItemCount());
        return list;
    }

    @Test
    public void favouritesListTheDatabasesRecipesAndOpenThem() {
        SQLiteDatabase db = database();
        cache(db, 3, "Уха", "[]");
        cache(db, 7, "Пирог с курицей", "[]");
        cache(db, 8, "Сырные булочки", "[]");
        db.execSQL("INSERT INTO `favorites` VALUES (3), (8)");
        MainActivity main = App.start();
        App.showScreen(main, "Избранное", "Избранное");
        RecyclerView list = recreateView(main, 2);
        View second = App.row(list, 1);
        assertEquals("Сырные булочки", ((TextView) second.findViewById(R.id.textView)).getText().toString());
        second.performClick();
        assertEquals(8, shadowOf(main).getNextStartedActivity().getIntExtra("RECIPE_ID", 0));
    }

    private static ViewGroup cartIngredients(RecyclerView list, int position) {
        return App.row(list, position).findViewById(R.id.ingredients);
    }

    private static long cartRows(SQLiteDatabase db) {
        return DatabaseUtils.queryNumEntries(db, "ingredients_cart");
    }

    @Test
    public void cartGroupsIngredientsPerRecipeAndDoneRemovesThem() {
        SQLiteDatabase db = database();
        cache(db, 1, "Куриный суп с лапшой", "[[\"Курица\",\"100 г\"],[\"Лапша\",\"50 г\"],[\"Соль\",\"по вкусу\"]]");
        cache(db, 5, "Салат с грибами", "[[\"Грибы\",\"200 г\"]]");
        db.execSQL("INSERT INTO `ingredients_cart` (`ingredient_num`,`recipe_id`) VALUES (0,1), (2,1), (0,5)");
        MainActivity main = App.start();
        App.clickDrawer(main, "Корзина ингредиентов");
        RecyclerView list = recreateView(main, 2);
        ViewGroup soup = cartIngredients(list, 0);
        assertEquals("Куриный суп с лапшой", ((TextView) App.row(list, 0).findViewById(R.id.textView)).getText().toString());
        assertEquals(2, soup.getChildCount());
        assertEquals("Соль", ((TextView) soup.getChildAt(1).findViewById(R.id.textView8)).getText().toString());
        assertEquals("по вкусу", ((TextView) soup.getChildAt(1).findViewById(R.id.textView9)).getText().toString());

        soup.getChildAt(0).findViewById(R.id.buttonDone).performClick();
        assertEquals(2, cartRows(db));
        assertEquals("Список покупок обновлен (- Курица)", App.snackbar(main));
        App.waitFor(() -> cartIngredients(list, 0).getChildCount() == 1);
        assertEquals("Соль", ((TextView) cartIngredients(list, 0).getChildAt(0).findViewById(R.id.textView8)).getText().toString());

        cartIngredients(list, 1).getChildAt(0).findViewById(R.id.buttonDone).performClick();
        App.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, cartRows(db));

        App.row(list, 0).performClick();
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("RECIPE_ID", 0));
    }

    @Test
    public void removeAdsStartsThePurchaseAndAnswersUnpaidWithoutAStore() {
        MainActivity main = App.start();
        View ad = main.findViewById(R.id.adView);
        App.waitFor(ad::isShown);
        App.clickDrawer(main, "Отключить рекламу");
        assertEquals("Ошибка при подключении подписки", App.snackbar(main));
        assertTrue(ad.isShown());
        assertTrue(BestCook.get().getAdsActive());
    }

    @Test
    public void vkSignInHoldsTheTokenAndSignOutResetsTheDrawerItem() {
        MainActivity main = App.start();
        Intent login = App.vkSignIn(main);
        assertEquals("42", VKAccessToken.currentToken().userId);

        App.clickDrawer(main, "Авторизация");
        assertNull(VKAccessToken.currentToken());
        assertEquals("Вы успешно вышли из аккаунта", App.snackbar(main));
        assertEquals("Авторизация", ((PrimaryDrawerItem) main.navDrawer.getDrawerItem(7)).getName().getText());

        // Refused in VK's activity
        shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertNull(VKAccessToken.currentToken());
        assertEquals("Для авторизации необходимо разрешить доступ приложению", App.snackbar(main));
    }

    @Test
    public void weOnVkOpensTheGroupInTheBrowser() {
        MainActivity main = App.start();
        App.clickDrawer(main, "Мы ВКонтакте");
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://social.example/group", browser.getDataString());
    }

    @Test
    public void selfUpdateDownloadsTheNewBuildAndHandsItToTheInstaller() throws Exception {
        JSONObject start = new JSONObject(App.start().getIntent().getStringExtra("response"))
                .put("self_update_enabled", true).put("build_code", 24);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("response", start.toString())).setup().get();
        assertEquals("Загружается новая версия приложения…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        Intent install = App.waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://ru.brarovel.bestcook.RecipeActivity/cache/update.apk", install.getDataString());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/update.apk")), Files.readAllBytes(new File(main.getCacheDir(), "update.apk").toPath()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static AlertDialog backPrompt(MainActivity main) {
        main.onBackPressed();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the dialog; its listener runs on the main looper. */
    private static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void resetVoteTime() {
        RuntimeEnvironment.getApplication().getSharedPreferences("bestCook", Context.MODE_PRIVATE).edit().putInt("voteTime", 0).apply();
    }

    private static int voteTime() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("bestCook", Context.MODE_PRIVATE).getInt("voteTime", 0);
    }

    @Test
    public void backAsksForARatingAndRemembersEachAnswer() {
        MainActivity main = App.start();
        AlertDialog prompt = backPrompt(main);
        assertTrue(prompt.isShowing());
        answer(prompt, AlertDialog.BUTTON_NEUTRAL);
        long inAnHour = System.currentTimeMillis() / 1000 + 3600;
        assertTrue(Math.abs(voteTime() - inAnHour) < 5);
        assertTrue(main.isFinishing());

        MainActivity later = App.start();
        Dialog last = ShadowDialog.getLatestDialog();
        later.onBackPressed();
        assertEquals(last, ShadowDialog.getLatestDialog());
        assertTrue(later.isFinishing());

        resetVoteTime();
        MainActivity rate = App.start();
        answer(backPrompt(rate), AlertDialog.BUTTON_POSITIVE);
        assertEquals(-1, voteTime());
        assertEquals("market://details?id=ru.brarovel.bestcook", shadowOf(rate).getNextStartedActivity().getDataString());

        resetVoteTime();
        MainActivity never = App.start();
        answer(backPrompt(never), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(-1, voteTime());
        assertTrue(never.isFinishing());
        assertNull(shadowOf(never).getNextStartedActivity());
    }
}
