package ru.brarovel.bestcook.Tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brarovel.bestcook.Adapters.RecipeIngredientsAdapter;
import ru.brarovel.bestcook.R;
import ru.brarovel.bestcook.Utils.RecyclerViewEmptySupport;

/**
 * Вкладка "Ингредиенты" из recipeJSON.
 */
public class RecipeActivityIngredientsTab extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.container_list, container, false);
        RecyclerViewEmptySupport listView = listIn(view);
        try {
            JSONObject recipe = new JSONObject(getArguments().getString("recipeJSON"));
            listView.setAdapter(new RecipeIngredientsAdapter(getActivity(), recipe.getJSONArray("ingredients"), recipe.getInt("id")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // the adapter closes its database when it leaves the list
        ((RecyclerView) getView().findViewById(R.id.recyclerViewMain)).setAdapter(null);
        super.onDestroyView();
    }

    /** The list of container_list, as the list tabs show it. */
    static RecyclerViewEmptySupport listIn(View view) {
        RecyclerViewEmptySupport listView = view.findViewById(R.id.recyclerViewMain);
        listView.setEmptyView(view.findViewById(R.id.emptyRecyclerViewMain));
        listView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        return listView;
    }
}
