package ru.brarovel.bestcook.Utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Favourites, the recipes cached for offline reading and the ingredients cart.
 */
public class RecipesDataBase extends SQLiteOpenHelper {

    public RecipesDataBase(Context context) {
        super(context, "recipes.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE `favorites` (`recipe_id` INTEGER)");
        // Порядок колонок важен: в них пишется INSERT ... VALUES (?,?,?,?,?,?,?)
        db.execSQL("CREATE TABLE `recipes_cache` (`name` TEXT, `image` TEXT, `description` TEXT, `ingredients` TEXT, `yield` TEXT, `cooking` TEXT, `id` INTEGER PRIMARY KEY)");
        db.execSQL("CREATE TABLE `ingredients_cart` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `ingredient_num` INTEGER, `recipe_id` INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
