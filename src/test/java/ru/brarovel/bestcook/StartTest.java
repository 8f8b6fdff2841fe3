/*
 * Robolectric tests check how MainActivity starts according to the server's answer. With the
 * server running, the drawer holds ten items and the recipe catalogue opens with ads shown. With
 * no server, or with an answer that has no groups, the drawer keeps only favourites and the
 * ingredient cart, and the favourites fragment opens.
 */
package ru.brarovel.bestcook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.brarovel.bestcook.Fragments.FavoritesRecipesFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void onlineStartFillsTheDrawerAndOpensTheCatalogue() throws Exception {
        // Try-with-resources closes the server even when an assertion fails.
        try (AutoCloseable server = App.startServer()) {
            MainActivity main = App.start();

            assertEquals(10, main.navDrawer.getDrawerItems().size());
            // The drawer item with identifier 2, the recipe list, is selected first.
            assertEquals(2, main.navDrawer.getCurrentSelection());
            assertEquals("Список рецептов", main.toolbar.getSubtitle());
            RecyclerView list = main.findViewById(R.id.recyclerViewMain);
            App.waitFor(() -> list.getAdapter().getItemCount() == 5);
            assertEquals("Куриный суп с лапшой", App.recipeName(list, 0));
            // Unpaid: the ads show
            App.waitFor(() -> main.findViewById(R.id.adView).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void offlineStartShowsFavouritesAndCartOnly() {
        // No server is started here, so the start request fails and the activity falls back to
        // offline mode.
        MainActivity main = App.start();

        assertEquals(2, main.navDrawer.getDrawerItems().size());
        assertEquals("Избранное", ((PrimaryDrawerItem) main.navDrawer.getDrawerItems().get(0)).getName().getText());
        assertEquals("Корзина ингредиентов", ((PrimaryDrawerItem) main.navDrawer.getDrawerItems().get(1)).getName().getText());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FavoritesRecipesFragment);
        TextView message = main.findViewById(R.id.snackbar_text);
        assertTrue(message.getText().toString().startsWith("Интернет соединение отсутствует!"));
    }

    @Test
    public void aStartAnswerWithoutGroupsFallsBackToTheOfflineMode() {
        // The start answer is handed in through the "response" extra; JSON carrying only "news"
        // has no groups, which triggers the same fallback.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("response", "{\"news\":{}}")).setup().get();
        assertEquals(2, main.navDrawer.getDrawerItems().size());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FavoritesRecipesFragment);
    }
}
