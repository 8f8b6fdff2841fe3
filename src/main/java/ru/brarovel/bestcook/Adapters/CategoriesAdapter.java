/*
 * Shows a flat JSON array in a staggered grid, where each element is either a category header or a
 * recipe tile. getItemViewType picks the kind by checking for an "image" key. onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it from the same array position.
 * Headers stretch across every column, and their button passes the category's "id" to the
 * MainViewCallback. Recipe tiles hand their clicks to the listener given to the constructor.
 */
package ru.brarovel.bestcook.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.brarovel.bestcook.R;
import ru.brarovel.bestcook.Utils.CircleTransform;
import ru.brarovel.bestcook.Utils.MainViewCallback;

public class CategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Header objects (no "image" key) and recipe objects (with "image") sit side by side here, and
     * adapter positions index straight into this array.
     */
    private JSONArray categories;
    private MainViewCallback callback;
    /**
     * View type codes. getItemViewType returns them and onCreateViewHolder tests them.
     */
    private static final int ITEM_HEADER = 1;
    private static final int ITEM_RECIPE = 2;

    private static class ViewHolderHeader extends RecyclerView.ViewHolder {
        TextView category;
        Button showMore;

        ViewHolderHeader(View itemView) {
            super(itemView);
            category = itemView.findViewById(R.id.textView13);
            showMore = itemView.findViewById(R.id.button3);
        }
    }

    private static class ViewHolderRecipe extends RecyclerView.ViewHolder {
        TextView name;
        ImageView imageView;

        ViewHolderRecipe(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.textView12);
            imageView = itemView.findViewById(R.id.imageView5);
        }
    }

    private View.OnClickListener callBackRecipe;

    public CategoriesAdapter(MainViewCallback callback, JSONArray categories, View.OnClickListener callBackRecipe) {
        this.callback = callback;
        this.categories = categories;
        this.callBackRecipe = callBackRecipe;
        // getItemId returns the position, so each id is simply the element's index in the array.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every type other than ITEM_HEADER falls through to the recipe layout, including
        // getItemViewType's fallback on a JSON error.
        if (viewType == ITEM_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_header_item_list, parent, false);
            return new ViewHolderHeader(v);
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_recipe_item_list, parent, false);
        // The recipe click listener is attached once per inflated view, not per bind, so the
        // handler must work out which item was tapped from the view itself.
        v.setOnClickListener(callBackRecipe);
        return new ViewHolderRecipe(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, int i) {
        try {
            JSONObject category = categories.getJSONObject(i);
            if (viewHolder instanceof ViewHolderHeader) {
                final ViewHolderHeader viewHolderHeader = (ViewHolderHeader) viewHolder;
                ((StaggeredGridLayoutManager.LayoutParams)viewHolder.itemView.getLayoutParams()).setFullSpan(true);
                viewHolderHeader.category.setText(category.getString("name"));
                viewHolderHeader.showMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The position is read when the click happens rather than captured
                            // from i, so the id follows the holder's current place in the array.
                            JSONObject category = categories.getJSONObject(viewHolder.getAdapterPosition());
                            callback.showRecipesFragmentWithTag(category.getInt("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                ViewHolderRecipe viewHolderRecipe = (ViewHolderRecipe) viewHolder;
                viewHolderRecipe.name.setText(category.getString("name"));
                // The picture address is a fixed base address followed by the object's "image"
                // value. CircleTransform crops the picture to a circle.
                Picasso.get()
                        .load("http://recipes.example/images/" + category.getString("image"))
                        .transform(new CircleTransform())
                        .into(viewHolderRecipe.imageView);
            }
        } catch (JSONException e) {
            // A missing key or bad index is only printed. Views set before the failure keep their
            // new values, and the rest keep what they had.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return categories.length();
    }

    @Override
    public int getItemViewType(int position) {
        // An object without "image" is a header. For example, {"id":3,"name":"Soups"} gives
        // ITEM_HEADER, while {"name":"Pie","image":"p.jpg"} gives ITEM_RECIPE. A JSONException
        // also ends in ITEM_RECIPE.
        try {
            JSONObject category = categories.getJSONObject(position);
            if (!category.has("image"))
                return ITEM_HEADER;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ITEM_RECIPE;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, matching the direct indexing into the array.
        return position;
    }
}
