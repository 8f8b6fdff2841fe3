/*
 * Shows recipes either as tiles (VIEW_TILED) or as classic cards (VIEW_CLASSIC). The mode is fixed
 * in the constructor and applied in onCreateViewHolder. A classic card shows a shortened
 * description and a spinner while Picasso loads the picture. It also holds a horizontal nested
 * list of tags, whose clicks pass the tag id to ITag. Its bookmark icon appears only for recipe
 * ids found in the favorites table when the adapter was built. addAll and setAll change the
 * backing list and notify RecyclerView, and getItem maps a position back to its Recipe.
 */
package ru.brarovel.bestcook.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ru.brarovel.bestcook.R;
import ru.brarovel.bestcook.Utils.RecipesDataBase;

public class RecipeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Display modes. They are Integer objects, so the mode is compared with equals.
     */
    public static Integer VIEW_CLASSIC = 2;
    public static Integer VIEW_TILED = 1;

    /**
     * Set only in the constructor. Any value other than VIEW_TILED produces classic cards.
     */
    private Integer viewMode;
    private ITag iTag;
    private ArrayList<Recipe> recipes;
    private Context context;

    private View.OnClickListener onClickListener;

    /**
     * Recipe ids read from favorites once, during construction. Favorites changed later are
     * reflected only by a new adapter.
     */
    private ArrayList<Integer> bookMarkList = new ArrayList<>();

    /**
     * A tag's label plus its id. The id is what ITag.onTagSelected receives.
     */
    public static class RecipeTag {
        private final String name;
        private final Integer id;

        public RecipeTag(String name, Integer id) {
            this.name = name;
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public Integer getId() {
            return id;
        }
    }

    public static class Recipe {
        private final String name;
        private final String description;
        private final String image;
        private final ArrayList<RecipeTag> tags;
        private final int id;

        public Recipe(String name, String description, String image, ArrayList<RecipeTag> tags, int id) {
            this.name = name;
            this.description = description;
            this.image = image;
            this.tags = tags;
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getImage() {
            return image;
        }

        public ArrayList<RecipeTag> getTags() {
            return tags;
        }

        public int getId() {
            return id;
        }
    }

    private static class ViewHolderTile extends RecyclerView.ViewHolder {
        TextView title;
        ImageView preview;

        ViewHolderTile(View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.preview);
            title = itemView.findViewById(R.id.title);
        }
    }


    private static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView description;
        ImageView preview;
        ImageView bookMark;
        RecyclerView tags;
        ProgressBar loader;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.textView);
            description = itemView.findViewById(R.id.textView2);
            preview = itemView.findViewById(R.id.imageView);
            bookMark = itemView.findViewById(R.id.imageView2);
            tags = itemView.findViewById(R.id.tags);
            loader = itemView.findViewById(R.id.progressBar2);
        }
    }

    /**
     *
     * @param recipes массив рецептов
     * @param onClickListener клик
     */
    public RecipeAdapter(ArrayList<Recipe> recipes, Context context, ITag iTag, Integer viewMode, View.OnClickListener onClickListener) {
        this.recipes = recipes;
        this.onClickListener = onClickListener;
        this.iTag = iTag;
        this.viewMode = viewMode;
        this.context = context;

        // Reads the database on the calling thread before the adapter is usable.
        loadBookmarks(context);

        setHasStableIds(true);
    }

    /**
     * Adds every recipe_id in favorites to bookMarkList. Duplicates do no harm, since the list is
     * only searched with indexOf.
     */
    private void loadBookmarks(Context context) {
        RecipesDataBase db = new RecipesDataBase(context);
        SQLiteDatabase sdb = db.getWritableDatabase();
        Cursor cursor = sdb.rawQuery("SELECT `recipe_id` FROM `favorites`", null);
        while (cursor.moveToNext()) {
            this.bookMarkList.add(cursor.getInt(0));
        }
        cursor.close();
        db.close();
        sdb.close();
    }

    /**
     * Starts with an empty list, to be filled later through addAll or setAll.
     */
    public RecipeAdapter(Context context, ITag iTag, Integer viewMode, View.OnClickListener onClickListener) {
        this(new ArrayList<Recipe>(), context, iTag, viewMode, onClickListener);
    }

    /**
     * After appending, size minus the added count is the old size. With an old size of 0 a full
     * refresh is sent. Otherwise the new range is inserted there. For example, 10 existing plus 5
     * new gives notifyItemRangeInserted(10, 5).
     */
    public void addAll(ArrayList<Recipe> recipes) {
        this.recipes.addAll(recipes);
        if (this.recipes.size()-recipes.size() == 0) notifyDataSetChanged();
        else notifyItemRangeInserted(this.recipes.size()-recipes.size(), recipes.size());
    }

    /**
     * Replaces the contents inside the same list object, then refreshes everything.
     */
    public void setAll(ArrayList<Recipe> recipes) {
        this.recipes.clear();
        this.recipes.addAll(recipes);
        notifyDataSetChanged();
    }

    public Recipe getItem(int i) {
        return recipes.get(i);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout follows viewMode rather than a view type. getItemViewType is not overridden,
        // so every holder is of one kind.
        if (viewMode.equals(VIEW_TILED)) { //плиткой
            View tile = LayoutInflater.from(parent.getContext()).inflate(R.layout.recipe_tile_item_list, parent, false);
            tile.setOnClickListener(onClickListener);
            return new ViewHolderTile(tile);
        }
        //классическое представление
        CardView v = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.recipe_item_list, parent, false);
        v.setOnClickListener(onClickListener);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, int i) {
        final Recipe item = recipes.get(i);

        if (viewHolder instanceof ViewHolderTile) { //плиткой
            ViewHolderTile viewHolderTile = (ViewHolderTile) viewHolder;
            // Clearing the bitmap first keeps a recycled tile from showing the previous recipe's
            // picture while the new one loads.
            viewHolderTile.preview.setImageBitmap(null);
            viewHolderTile.title.setText(item.getName());
            Picasso.get()
                    .load("http://recipes.example/images/" + item.getImage())
                    .into(viewHolderTile.preview);
        } else { //классическое представление
            final ViewHolder viewHolderContent = (ViewHolder) viewHolder;

            viewHolderContent.title.setText(item.getName());
            // Descriptions longer than 200 characters are cut to the first 200 and followed by "
            // ...". A 250-character text shows 200 plus the ellipsis, while one of exactly 200 is
            // shown whole.
            viewHolderContent.description.setText(item.getDescription().length() > 200 ? item.getDescription().substring(0, 200) + " ..." : item.getDescription());
            viewHolderContent.preview.setImageBitmap(null);
            // The spinner is shown on each bind and hidden in both the success and the error
            // callback.
            viewHolderContent.loader.setVisibility(View.VISIBLE);
            Picasso.get()
                    .load("http://recipes.example/images/" + item.getImage())
                    .into(viewHolderContent.preview, new Callback() {
                        @Override
                        public void onSuccess() {
                            viewHolderContent.loader.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            viewHolderContent.loader.setVisibility(View.GONE);
                        }
                    });

            // Each bind creates a new layout manager and a new RecipeTagsAdapter for this card's
            // tag row.
            viewHolderContent.tags.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            RecipeTagsAdapter adapter = new RecipeTagsAdapter(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped chip's position in the nested list indexes this recipe's tag
                    // list. The recipe comes from the item captured at bind time.
                    int tagPosition = viewHolderContent.tags.getChildAdapterPosition(v);
                    iTag.onTagSelected(item.getTags().get(tagPosition).getId());
                }
            });
            adapter.setItems(item.getTags());
            viewHolderContent.tags.setAdapter(adapter);

            /* Bookmarks manager */
            viewHolderContent.bookMark.setVisibility(bookMarkList.indexOf(item.getId()) == -1 ? View.GONE : View.VISIBLE);
        }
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

    /**
     * Receives the id of the tag tapped in a classic card.
     */
    public interface ITag {
        void onTagSelected(int id);
    }
}
