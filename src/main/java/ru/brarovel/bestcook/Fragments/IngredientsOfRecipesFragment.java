/*
 * Builds the shopping-cart screen from local SQLite. The first query returns one row per recipe
 * that has cart entries, because of GROUP BY on the recipe id. For each recipe, the ingredients
 * JSON is parsed, and a second query picks out the cart rows whose ingredient_num indexes into
 * that array. Each picked entry becomes its first two strings plus the cart row id. The grouped
 * results go to IngredientsOfRecipesAdapter together with the open database and the list view. A
 * tap opens RecipeActivity for that recipe.
 */
package ru.brarovel.bestcook.Fragments;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import ru.brarovel.bestcook.Adapters.IngredientsOfRecipesAdapter;
import ru.brarovel.bestcook.MainActivity;
import ru.brarovel.bestcook.R;
import ru.brarovel.bestcook.RecipeActivity;
import ru.brarovel.bestcook.Utils.GridAutofitLayoutManager;
import ru.brarovel.bestcook.Utils.GridSpacingItemDecoration;
import ru.brarovel.bestcook.Utils.MainFragment;
import ru.brarovel.bestcook.Utils.RecipesDataBase;
import ru.brarovel.bestcook.Utils.RecyclerViewEmptySupport;

public class IngredientsOfRecipesFragment extends MainFragment {
    private RecipesDataBase recipesDataHelper;
    private SQLiteDatabase recipeDB;
    private RecyclerViewEmptySupport listView;
    /**
     * Reused across view recreations and cleared in onCreateView before reloading.
     */
    private ArrayList<IngredientsOfRecipesAdapter.CartIngredient> ingredients = new ArrayList<>();

    public IngredientsOfRecipesFragment() {
        //Обязательно пустой конструктор
    }

    //Событие создания
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout parent = (LinearLayout) inflater.inflate(R.layout.container_list, container, false);
        recipesDataHelper = new RecipesDataBase(context);
        // Opened before the queries because both the loading loop and the adapter use this handle.
        recipeDB = recipesDataHelper.getReadableDatabase();
        listView = parent.findViewById(R.id.recyclerViewMain);
        listView.setEmptyView(parent.findViewById(R.id.emptyRecyclerViewMain));

        ingredients.clear();
        // формируем курсор для перемещения по записям
        Cursor cursor = recipeDB.rawQuery("SELECT `name`,`image`,`ingredients`,`recipes_cache`.`id` FROM `ingredients_cart` " +
                "INNER JOIN `recipes_cache` ON `ingredients_cart`.`recipe_id`=`recipes_cache`.`id` GROUP BY `recipes_cache`.`id`", null);
        // One pass per recipe; a JSON failure anywhere inside skips only that recipe, and the loop
        // continues.
        while (cursor.moveToNext()) {
            try {
                // The ingredients column is expected to hold a JSON array of arrays; unparsable
                // text jumps to the catch and the recipe is left out.
                JSONArray jsonIngredientsArray = new JSONArray(cursor.getString(2));
                ArrayList<String[]> ingredientsList = new ArrayList<>();

                // The recipe id is bound as a string parameter. Try-with-resources closes this
                // cursor even when JSON parsing throws inside.
                try (Cursor cartCursor = recipeDB.rawQuery("SELECT `ingredient_num`,`id` FROM `ingredients_cart` WHERE `recipe_id`=?", new String[]{String.valueOf(cursor.getInt(3))})) {
                    while (cartCursor.moveToNext()) {
                        // ingredient_num is a position in the recipe's array. If the array has 3
                        // entries and a cart row holds 5, getJSONArray throws and the whole recipe
                        // is dropped, not just that row.
                        JSONArray ingredient = jsonIngredientsArray.getJSONArray(cartCursor.getInt(0));
                        if (ingredient != null)
                            ingredientsList.add(new String[]{ingredient.getString(0), ingredient.getString(1), cartCursor.getString(1)});
                    }
                }

                // Column 1 (image) is passed before column 0 (name), matching the CartIngredient
                // constructor's order rather than the query's.
                ingredients.add(new IngredientsOfRecipesAdapter.CartIngredient(cursor.getString(1), cursor.getString(0), ingredientsList, cursor.getInt(3)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();

        Integer count = GridAutofitLayoutManager.getDisplayColumns(context, 1);
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(count, StaggeredGridLayoutManager.VERTICAL);
        // Spacing uses the same column count as the manager so gutters line up with the columns.
        listView.addItemDecoration(new GridSpacingItemDecoration(count, 15, true, 0));
        manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        listView.setLayoutManager(manager);
        // The adapter receives recipeDB, so the database must stay open while the list is shown.
        // It is closed with the view.
        IngredientsOfRecipesAdapter adapter = new IngredientsOfRecipesAdapter(ingredients, getLayoutInflater(), recipeDB, listView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position indexes ingredients directly, since the adapter holds this same
                // list in the same order.
                int position = listView.getChildAdapterPosition(view);
                IngredientsOfRecipesAdapter.CartIngredient ingredient = ingredients.get(position);
                Intent recipeActivity = new Intent(context, RecipeActivity.class);
                recipeActivity.putExtra("RECIPE_ID", ingredient.getRecipeId());
                startActivity(recipeActivity);
            }
        });
        listView.setAdapter(adapter);
        return parent;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closing here ends the database handle the adapter was given, so the adapter must not be
        // used after the view is destroyed.
        recipesDataHelper.close();
    }

    @Override
    public void finalize() throws Throwable {
        // Guards cover an instance whose onCreateView never ran, leaving both fields null.
        if (recipesDataHelper != null)
            recipesDataHelper.close();
        if (recipeDB != null)
            recipeDB.close();
        super.finalize();
    }

    @Override
    protected void onActivityCreated(MainActivity main) {
        // Only the title is set here; the cart contents were already loaded in onCreateView.
        callback.setToolbarTitle("Корзина покупок");
    }

}
