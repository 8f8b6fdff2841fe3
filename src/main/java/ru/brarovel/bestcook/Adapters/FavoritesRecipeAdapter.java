/*
 * Binds a list of RecipeAdapter.Recipe objects to cards that show each recipe's name and picture.
 * The list is read by position in onBindViewHolder. Every card shares the click listener given to
 * the constructor, so the listener has to work out which recipe was tapped from the clicked view.
 */
package ru.brarovel.bestcook.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ru.brarovel.bestcook.R;

public class FavoritesRecipeAdapter extends RecyclerView.Adapter<FavoritesRecipeAdapter.ViewHolder> {
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView preview;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.textView);
            preview = itemView.findViewById(R.id.imageView);
        }
    }

    /**
     * Holds the caller's list object itself. After changing that list, the owner must call the
     * adapter's notify methods.
     */
    private ArrayList<RecipeAdapter.Recipe> recipes;
    private View.OnClickListener onClickListener;

    /**
     *
     * @param recipes рецепты
     * @param onClickListener клик
     */
    public FavoritesRecipeAdapter(ArrayList<RecipeAdapter.Recipe> recipes, View.OnClickListener onClickListener) {
        this.recipes = recipes;
        this.onClickListener = onClickListener;
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorites_recipe_item_list, parent, false);
        // Set once when the view is inflated. A recycled view keeps this same listener while it
        // shows other positions.
        v.setOnClickListener(onClickListener);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        RecipeAdapter.Recipe item = recipes.get(i);
        viewHolder.title.setText(item.getName());

        // The picture address is a fixed base address followed by the recipe's getImage() value.
        // No transform is applied here.
        Picasso.get()
                .load("http://recipes.example/images/" + item.getImage())
                .into(viewHolder.preview);
    }

    @Override
    public int getItemCount() {
        return recipes.size();
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, as getItemId returns it unchanged.
        return position;
    }
}
