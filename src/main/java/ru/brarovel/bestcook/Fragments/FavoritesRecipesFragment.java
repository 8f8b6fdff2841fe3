/*
 * Lists favourite recipes from the local SQLite cache. Each time the view is created, the
 * favorites table is joined with recipes_cache, the rows are copied into Recipe objects, and a
 * FavoritesRecipeAdapter is attached. A tap opens RecipeActivity with that recipe's id. The helper
 * is closed when the view is destroyed, and finalize closes any handles still referenced.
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

import ru.brarovel.bestcook.Adapters.FavoritesRecipeAdapter;
import ru.brarovel.bestcook.Adapters.RecipeAdapter;
import ru.brarovel.bestcook.MainActivity;
import ru.brarovel.bestcook.R;
import ru.brarovel.bestcook.RecipeActivity;
import ru.brarovel.bestcook.Utils.GridAutofitLayoutManager;
import ru.brarovel.bestcook.Utils.MainFragment;
import ru.brarovel.bestcook.Utils.RecipesDataBase;
import ru.brarovel.bestcook.Utils.RecyclerViewEmptySupport;

public class FavoritesRecipesFragment extends MainFragment {
    private RecipesDataBase recipesDataHelper;
    private SQLiteDatabase recipeDB;
    private RecyclerViewEmptySupport listView;
    /**
     * The field outlives the view, so onCreateView clears it before reloading; otherwise
     * favourites would repeat each time the view is rebuilt.
     */
    private ArrayList<RecipeAdapter.Recipe> recipes = new ArrayList<>();

    public FavoritesRecipesFragment() {
        //Обязательно пустой конструктор
    }

    //Событие создания
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout parent = (LinearLayout) inflater.inflate(R.layout.container_list, container, false);
        listView = parent.findViewById(R.id.recyclerViewMain);
        listView.setEmptyView(parent.findViewById(R.id.emptyRecyclerViewMain));

        recipesDataHelper = new RecipesDataBase(context);
        // The database handle is kept in a field and closed with the view.
        recipeDB = recipesDataHelper.getReadableDatabase();

        recipes.clear();
        // формируем курсор для перемещения по записям
        Cursor cursor = recipeDB.rawQuery("SELECT `name`,`description`,`image`,`id` FROM `favorites`" +
                " INNER JOIN `recipes_cache` ON `favorites`.`recipe_id`=`recipes_cache`.`id`", null);
        // The inner join yields only favourites that have a cached recipe row. Columns 0 to 3
        // (name, description, image, id) map in that order to the Recipe constructor, with an
        // empty tag list.
        while (cursor.moveToNext()) {
            recipes.add(new RecipeAdapter.Recipe(cursor.getString(0), cursor.getString(1), cursor.getString(2), new ArrayList<>(), cursor.getInt(3)));
        }
        // All rows are already copied into recipes, so the cursor can be closed before the adapter
        // exists.
        cursor.close();

        FavoritesRecipeAdapter adapter = new FavoritesRecipeAdapter(recipes, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position indexes recipes directly because the adapter was built from this
                // same list in the same order.
                int position = listView.getChildAdapterPosition(view);
                RecipeAdapter.Recipe recipe = recipes.get(position);
                Intent recipeActivity = new Intent(context, RecipeActivity.class);
                recipeActivity.putExtra("RECIPE_ID", recipe.getId());
                startActivity(recipeActivity);
            }
        });
        // The second argument differs from the categories screen (1 here, 2 there) and is passed
        // straight to the shared column helper.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(GridAutofitLayoutManager.getDisplayColumns(context, 1), StaggeredGridLayoutManager.VERTICAL);
        manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        listView.setLayoutManager(manager);
        listView.setAdapter(adapter);
        return parent;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the helper created in onCreateView, so each rebuilt view opens its own
        // helper.
        recipesDataHelper.close();
    }

    @Override
    public void finalize() throws Throwable {
        // Null checks cover an instance whose view was never created, since both fields are only
        // set in onCreateView.
        if (recipesDataHelper != null)
            recipesDataHelper.close();
        if (recipeDB != null)
            recipeDB.close();
        super.finalize();
    }

    @Override
    protected void onActivityCreated(MainActivity main) {
        // Only the title is set here; the data was already loaded synchronously in onCreateView.
        callback.setToolbarTitle("Избранное");
    }

}
