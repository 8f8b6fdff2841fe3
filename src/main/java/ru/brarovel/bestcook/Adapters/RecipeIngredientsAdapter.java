/*
 * Lists a recipe's ingredients and lets the user toggle each one in a shopping-cart table in the
 * local SQLite database. Each ingredient is a JSON array with name and amount; binding shows them
 * and queries ingredients_cart by ingredient position and recipe id to choose between the cart and
 * done icons. A tap on the icon deletes the matching row if present or inserts one otherwise, then
 * cross-fades the icon. One writable database, opened in the constructor, is shared by every bind
 * and click.
 */
package ru.brarovel.bestcook.Adapters;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;
import org.json.JSONException;

import ru.brarovel.bestcook.R;
import ru.brarovel.bestcook.Utils.RecipesDataBase;

public class RecipeIngredientsAdapter extends RecyclerView.Adapter<RecipeIngredientsAdapter.ViewHolder> {
    private JSONArray ingredients;
    private Activity activity;

    private SQLiteDatabase db;
    private RecipesDataBase dbHelper;
    /**
     * Kept as a string because it is only used as an SQL argument.
     */
    private String recipeId;

    /**
     * Shared fade-in played after each icon swap; fade-out animations are created per click.
     */
    private Animation anim_in;

    public RecipeIngredientsAdapter(Activity activity, JSONArray data, Integer id) {
        this.activity = activity;
        this.ingredients = data;
        this.recipeId = id.toString();

        dbHelper = new RecipesDataBase(activity);
        // Opened once here and reused by every query and update in this adapter.
        db = dbHelper.getWritableDatabase();

        anim_in = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);

        setHasStableIds(true);
    }

    /**
     * Runs when the adapter is garbage-collected, closing the helper and then the database if
     * either exists.
     */
    @Override
    public void finalize() throws Throwable {
        if (dbHelper != null) {
            dbHelper.close();
        }

        if (db != null) {
            db.close();
        }

        super.finalize();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Called when the adapter is removed from its RecyclerView.
        dbHelper.close();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, amount;
        ImageButton addToCartList;

        ViewHolder(View item) {
            super(item);
            title = item.findViewById(R.id.textView4);
            amount = item.findViewById(R.id.textView5);
            addToCartList = item.findViewById(R.id.imageButton);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.ingredient_item_list, parent, false);
        return new ViewHolder(item);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            JSONArray item = ingredients.getJSONArray(position);
            final String itemName = item.getString(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.title.setText(Html.fromHtml("<b>" + itemName + "</b>", Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.title.setText(Html.fromHtml("<b>" + itemName + "</b>"));
            }
            holder.amount.setText(item.getString(1));

            // Reset first because holders are reused for other ingredients.
            holder.addToCartList.setImageResource(R.drawable.ic_ingredient_cart);

            // A third element selects the done icon, but the cart query below sets the icon again
            // in every case.
            if (item.length() == 3) {
                holder.addToCartList.setImageResource(R.drawable.ic_done);
            }

            // Cart rows are keyed by ingredient position and recipe id, so the cart state depends
            // on the order of the ingredient array.
            Cursor cursor = db.rawQuery("SELECT `id` FROM `ingredients_cart` WHERE `ingredient_num`=? AND `recipe_id`=?", new String[]{String.valueOf(holder.getAdapterPosition()), recipeId});
            holder.addToCartList.setImageResource(cursor.moveToNext() ? R.drawable.ic_done : R.drawable.ic_ingredient_cart);
            cursor.close();

            holder.addToCartList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // своя анимация на каждое нажатие, со своим слушателем
                    final Animation anim_out = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
                    // Queried again at click time so the toggle follows the table's current state,
                    // not the state at bind.
                    Cursor cursor = db.rawQuery("SELECT `id` FROM `ingredients_cart` WHERE `ingredient_num`=? AND `recipe_id`=?", new String[]{String.valueOf(holder.getAdapterPosition()), recipeId});
                    if (cursor.moveToNext()) {
                        // Removes the row by the id the query just found.
                        db.execSQL("DELETE FROM `ingredients_cart` WHERE `id`=?", new String[]{String.valueOf(cursor.getInt(0))});

                        // The icon is swapped only after the fade-out ends, then faded back in
                        // with the shared animation.
                        anim_out.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationEnd(Animation animation) {
                                holder.addToCartList.setImageResource(R.drawable.ic_ingredient_cart);
                                holder.addToCartList.startAnimation(anim_in);
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        Snackbar.make(activity.findViewById(android.R.id.content), "Список покупок обновлен (- " + itemName + ")", Snackbar.LENGTH_LONG).show();
                        holder.addToCartList.startAnimation(anim_out);
                    } else {
                        // No row existed, so one is added for this position and recipe.
                        db.execSQL("INSERT INTO `ingredients_cart` (`ingredient_num`,`recipe_id`) VALUES (?,?)", new String[]{String.valueOf(holder.getAdapterPosition()), recipeId});

                        anim_out.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationEnd(Animation animation) {
                                holder.addToCartList.setImageResource(R.drawable.ic_done);
                                holder.addToCartList.startAnimation(anim_in);
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        Snackbar.make(activity.findViewById(android.R.id.content), "Список покупок обновлен (+ " + itemName + ")", Snackbar.LENGTH_LONG).show();
                        holder.addToCartList.startAnimation(anim_out);
                    }
                    // Closed after either branch, once the row id has been read.
                    cursor.close();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return ingredients.length();
    }

    /**
     * Ids equal positions, matching setHasStableIds(true) in the constructor.
     */
    @Override
    public long getItemId(int position) { return position; }
}
