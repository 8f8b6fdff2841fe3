/*
 * Shows popular recipes in a staggered grid that grows as the user scrolls. onActivityCreated
 * requests the first page at offset 0, and a scroll listener then requests offsets 1, 2 and so on.
 * Both paths hand the JSON response to refresh, which appends the parsed recipes to the shared
 * adapter. Tapping a card opens RecipeActivity with that recipe's id, and tapping a tag passes the
 * tag id to the callback.
 */
package ru.brarovel.bestcook.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.brarovel.bestcook.Adapters.RecipeAdapter;
import ru.brarovel.bestcook.MainActivity;
import ru.brarovel.bestcook.R;
import ru.brarovel.bestcook.RecipeActivity;
import ru.brarovel.bestcook.Utils.GridAutofitLayoutManager;
import ru.brarovel.bestcook.Utils.GridSpacingItemDecoration;
import ru.brarovel.bestcook.Utils.HTTPRequest;
import ru.brarovel.bestcook.Utils.MainFragment;
import ru.brarovel.bestcook.Utils.RecyclerViewEmptySupport;

public class PopulateRecipesFragment extends MainFragment {

    private RecyclerViewEmptySupport listView;
    private RecipeAdapter adapter;
    /**
     * Kept as a field because the scroll listener reads visible positions and the item count from
     * it on every scroll event.
     */
    private StaggeredGridLayoutManager layoutManager;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.container_list, container, false);

        Integer columns = GridAutofitLayoutManager.getDisplayColumns(context, 1);
        layoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
        // With GAP_HANDLING_NONE the layout manager does not move items between spans to close
        // gaps, so cards already on screen stay put when a page is appended.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);

        listView = linearLayout.findViewById(R.id.recyclerViewMain);
        listView.setEmptyView(linearLayout.findViewById(R.id.emptyRecyclerViewMain));
        listView.addItemDecoration(new GridSpacingItemDecoration(columns, 15, true, 0));
        listView.setLayoutManager(layoutManager);

        adapter = new RecipeAdapter(context, new RecipeAdapter.ITag() {
            @Override
            public void onTagSelected(int id) {
                callback.showRecipesFragmentWithTag(id);
            }
        }, RecipeAdapter.VIEW_CLASSIC, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked card's adapter position maps it back to its Recipe, and only the id
                // is passed to RecipeActivity under the RECIPE_ID extra.
                RecipeAdapter.Recipe recipe = adapter.getItem(listView.getChildAdapterPosition(v));
                Intent intent = new Intent(context, RecipeActivity.class);
                intent.putExtra("RECIPE_ID", recipe.getId());
                startActivity(intent);
            }
        });
        listView.setAdapter(adapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Blocks a second request while one is in flight, since onScrolled is called many
            // times during a single gesture.
            private boolean isRequestLoading = false;
            // Starts at 1 because onActivityCreated already loads offset 0. It advances only after
            // a successful response, so a failed page is asked for again on the next qualifying
            // scroll.
            private int offset = 1;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int[] firstPositions = layoutManager.findFirstVisibleItemPositions(null);
                // Example: with 20 items loaded and the first visible item at position 11, 11 /
                // 20.0 = 0.55, which is over 0.5, so a page is requested. At position 10 the ratio
                // is exactly 0.5 and nothing happens. Only the first span's position is tested.
                int totals = layoutManager.getItemCount();
                // Load the next page once the first visible item is past half of the loaded list
                if (firstPositions != null && !isRequestLoading && (firstPositions[0] / (double) totals) > 0.5D) {
                    isRequestLoading = true;
                    new HTTPRequest(context, new HTTPRequest.ICallBack() {
                        @Override
                        public void onJSONData(Boolean success, JSONObject data) throws JSONException {
                            if (success) {
                                refresh(data);
                                isRequestLoading = false;
                                offset++;
                            } else isRequestLoading = false;
                        }
                    }).execute("?do=Popular&offset=" + offset);
                }
            }
        });

        return linearLayout;
    }

    /**
     * Expects recipes as an array of objects with name, description, image, id and a tags array of
     * name/id objects. The org.json getters throw JSONException on a missing key or a wrong type,
     * and because nothing is added until the loop ends, that discards the whole page.
     */
    private void refresh(JSONObject data) throws JSONException {
        JSONArray jsonArray = data.getJSONArray("recipes");
        ArrayList<RecipeAdapter.Recipe> recipes = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject recipe = jsonArray.getJSONObject(i);
            ArrayList<RecipeAdapter.RecipeTag> tags = new ArrayList<>();
            JSONArray jsonTags = recipe.getJSONArray("tags");
            for (int j=0; j<jsonTags.length();j++) {
                JSONObject tag = jsonTags.getJSONObject(j);
                tags.add(new RecipeAdapter.RecipeTag(tag.getString("name"), tag.getInt("id")));
            }
            recipes.add(new RecipeAdapter.Recipe(recipe.getString("name"), recipe.getString("description"), recipe.getString("image"),tags,  recipe.getInt("id")));
        }
        adapter.addAll(recipes);
    }

    @Override
    protected void onActivityCreated(MainActivity activity) {
        callback.setToolbarTitle("Популярные рецепты");
        callback.showNetworkProgress();
        new HTTPRequest(context, new HTTPRequest.ICallBack() {
            @Override
            public void onJSONData(Boolean success, JSONObject data) throws JSONException {
                if (success) refresh(data);
                // Runs on both the success and the failure path, so a failed first load still
                // hides the indicator.
                callback.hideNetworkProgress();
            }
        }).execute("?do=Popular&offset=0");
    }
}
