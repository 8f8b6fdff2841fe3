/*
 * Shows recipe categories in a staggered grid. onCreateView only builds the empty list and its
 * layout manager. onActivityCreated then sets the title, shows the network spinner and requests
 * "?do=Categories". On success the "response" array feeds a CategoriesAdapter, and a tap opens
 * RecipeActivity with that category's id. The context and callback used throughout come from
 * MainFragment.
 */
package ru.brarovel.bestcook.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brarovel.bestcook.Adapters.CategoriesAdapter;
import ru.brarovel.bestcook.MainActivity;
import ru.brarovel.bestcook.R;
import ru.brarovel.bestcook.RecipeActivity;
import ru.brarovel.bestcook.Utils.GridAutofitLayoutManager;
import ru.brarovel.bestcook.Utils.HTTPRequest;
import ru.brarovel.bestcook.Utils.MainFragment;
import ru.brarovel.bestcook.Utils.RecyclerViewEmptySupport;

public class CategoriesFragment extends MainFragment {
    private RecyclerViewEmptySupport listView;
    private CategoriesAdapter adapter;

    public CategoriesFragment() {
        //Обязательно пустой конструктор
    }

    //Событие создания
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        LinearLayout parent = (LinearLayout) inflater.inflate(R.layout.container_list, container, false);
        listView = parent.findViewById(R.id.recyclerViewMain);
        listView.setEmptyView(parent.findViewById(R.id.emptyRecyclerViewMain));

        // GAP_HANDLING_NONE leaves items where they were first laid out instead of reshuffling
        // columns when gaps appear during scrolling.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(GridAutofitLayoutManager.getDisplayColumns(context, 2), StaggeredGridLayoutManager.VERTICAL);
        manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        listView.setLayoutManager(manager);
        return parent;
    }

    @Override
    protected void onActivityCreated(MainActivity main) {
        callback.setToolbarTitle("Категории");
        callback.showNetworkProgress();
        // The adapter is only created when the request reports ok; otherwise the list keeps no
        // adapter and its empty view applies.
        new HTTPRequest(context, new HTTPRequest.ICallBack() {
            @Override
            public void onJSONData(Boolean ok, final JSONObject response) throws JSONException {
                if (ok) {
                    adapter = new CategoriesAdapter(callback, response.getJSONArray("response"), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // The tapped view's adapter position indexes the same "response"
                                // array the adapter was built from, so both must keep the same
                                // order.
                                int position = listView.getChildAdapterPosition(view);
                                JSONObject category = response.getJSONArray("response").getJSONObject(position);
                                Intent recipeActivity = new Intent(context, RecipeActivity.class);
                                // The category id travels under the "RECIPE_ID" key that
                                // RecipeActivity reads.
                                recipeActivity.putExtra("RECIPE_ID", category.getInt("id"));
                                startActivity(recipeActivity);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    listView.setAdapter(adapter);
                }
                // Runs whether or not ok was true, so a failed request does not leave the spinner
                // visible.
                callback.hideNetworkProgress();
            }
        }).execute("?do=Categories");
    }
}
