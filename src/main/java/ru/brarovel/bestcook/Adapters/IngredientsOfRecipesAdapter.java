/*
 * Shows a shopping list grouped by recipe. Each row is one CartIngredient with a name, a picture
 * and its ingredient lines, built by hand inside a LinearLayout. onBindViewHolder reuses the
 * layout's existing child views, inflates extra ones when needed and removes leftovers. Each
 * line's done button deletes its ingredients_cart row through the shared SQLiteDatabase and
 * removes the line from the in-memory list. It then refreshes the group, or removes it once empty,
 * and shows a Snackbar on the coordinator view.
 */
package ru.brarovel.bestcook.Adapters;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ru.brarovel.bestcook.R;

public class IngredientsOfRecipesAdapter extends RecyclerView.Adapter<IngredientsOfRecipesAdapter.ViewHolder> {
    private SQLiteDatabase db;
    private ArrayList<CartIngredient> ingredients;
    private View.OnClickListener callBack;
    private LayoutInflater layoutInflater;
    private View coordinatorLayout;

    /**
     * One recipe's group of cart lines. Each String[] is read as follows: [0] is the ingredient
     * name shown in bold, [1] is the text for textView9, and [2] is the ingredients_cart id used
     * in the delete.
     */
    public static class CartIngredient {
        private final String image;
        private final String name;
        private final ArrayList<String[]> ingredients;
        private final int recipeId;

        public CartIngredient(String image, String name, ArrayList<String[]> ingredients, int recipeId) {
            this.image = image;
            this.name = name;
            this.ingredients = ingredients;
            this.recipeId = recipeId;
        }

        public String getImage() {
            return image;
        }

        public String getName() {
            return name;
        }

        public ArrayList<String[]> getIngredients() {
            return ingredients;
        }

        public int getRecipeId() {
            return recipeId;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView preview;
        LinearLayout ingredients;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.textView);
            preview = itemView.findViewById(R.id.imageView);
            ingredients = itemView.findViewById(R.id.ingredients);
        }
    }

    public IngredientsOfRecipesAdapter(
        ArrayList<CartIngredient> ingredients,
        LayoutInflater layoutInflater,
        SQLiteDatabase db, View coordinatorLayout,
        View.OnClickListener callBack
    ) {
        this.ingredients = ingredients;
        this.callBack = callBack;
        this.coordinatorLayout = coordinatorLayout;
        this.db = db;
        this.layoutInflater = layoutInflater;
        // getItemId returns recipeId, so recipe ids must be unique within the list for stable ids
        // to hold.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public IngredientsOfRecipesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ingredient_cart_item_list, parent, false);
        v.setOnClickListener(callBack);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull IngredientsOfRecipesAdapter.ViewHolder viewHolder, int i) {

        final CartIngredient cartIngredient = ingredients.get(i);

        viewHolder.name.setText(cartIngredient.getName());

        ArrayList<String[]> ingredient = cartIngredient.getIngredients();

        // index is both the number of the line being bound and the slot among the LinearLayout's
        // children that it fills.
        int index = 0;
        for (final String[] item : ingredient) {
            // The picture depends only on the group. When the group has no lines the loop never
            // runs, so no picture is requested and all child lines are removed below.
            Picasso.get()
                    .load("http://recipes.example/images/" + cartIngredient.getImage())
                    .into(viewHolder.preview);

            // A line view left from an earlier bind is reused at this slot. Otherwise one is
            // inflated without attaching and added, so the children grow to match the line count.
            View view = viewHolder.ingredients.getChildAt(index);
            if (view == null) {
                view = layoutInflater.inflate(R.layout.ingredient_cart_subitem, viewHolder.ingredients, false);
                viewHolder.ingredients.addView(view);
            }

            // Html.fromHtml without flags is deprecated from API 24 (N), hence the version check.
            // Both branches wrap the name in bold.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                ((TextView) view.findViewById(R.id.textView8)).setText(Html.fromHtml(("<b>"+item[0]+"</b>"), Html.FROM_HTML_MODE_COMPACT));
            } else {
                ((TextView) view.findViewById(R.id.textView8)).setText(Html.fromHtml("<b>"+item[0]+"</b>"));
            }
            // The line's index within the group at bind time, captured for the click handler.
            final int ingredient_num = index;
            view.findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row id is passed as a bound argument rather than concatenated into the
                    // SQL.
                    db.execSQL("DELETE FROM `ingredients_cart` WHERE `id`=?", new String[]{item[2]});

                    // The group is found again by recipe id rather than by the bound position,
                    // because earlier removals can shift groups. If the group is gone, the list is
                    // left alone but the Snackbar still shows.
                    int i = 0, count = IngredientsOfRecipesAdapter.this.ingredients.size(); while (i < count && cartIngredient.getRecipeId() != IngredientsOfRecipesAdapter.this.ingredients.get(i).getRecipeId()) i++;
                    if (i < count) {
                        ArrayList<String[]> ingredient = IngredientsOfRecipesAdapter.this.ingredients.get(i).getIngredients();
                        // This removes by index. For example, with lines [A,B,C], tapping B
                        // removes index 1 and leaves [A,C]. notifyItemChanged then rebinds the
                        // row, and the handlers capture the new indexes 0 and 1.
                        ingredient.remove(ingredient_num);
                        // Once the last line is gone, the whole recipe row leaves the list and
                        // RecyclerView is told of the removal at i.
                        if (ingredient.isEmpty()) {
                            IngredientsOfRecipesAdapter.this.ingredients.remove(i);
                            notifyItemRemoved(i);
                        } else {
                            notifyItemChanged(i);
                        }
                    }
                    Snackbar.make(coordinatorLayout, "Список покупок обновлен (- "+item[0]+")", Snackbar.LENGTH_LONG).show();
                }
            });
            ((TextView) view.findViewById(R.id.textView9)).setText(item[1]);

            // The pre-increment moves index to the next slot. When index equals the line count,
            // the current view is the last line and its background resource is cleared. For
            // example, with 3 lines this happens when index becomes 3.
            if (ingredient.size() == ++index) view.setBackgroundResource(0);
        }

        // Trims children left from a longer earlier bind. Removing a child shifts the next one
        // down into the same index. For example, with 5 children and 2 lines, the children at 2, 3
        // and 4 are removed one after another at index 2.
        View view = viewHolder.ingredients.getChildAt(index);
        while (view != null) {
            viewHolder.ingredients.removeView(view);
            view = viewHolder.ingredients.getChildAt(index);
        }
    }

    @Override
    public int getItemCount() {
        return ingredients.size();
    }

    @Override
    public long getItemId(int position) {
        // The group's recipe id is used as its stable id.
        return ingredients.get(position).getRecipeId();
    }
}
