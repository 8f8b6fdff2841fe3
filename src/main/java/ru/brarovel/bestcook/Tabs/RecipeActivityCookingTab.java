package ru.brarovel.bestcook.Tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brarovel.bestcook.Adapters.RecipeCookingAdapter;
import ru.brarovel.bestcook.R;
import ru.brarovel.bestcook.Utils.RecyclerViewEmptySupport;

/**
 * Вкладка "Рецепт": шаги приготовления из recipeJSON, у каждого свой таймер.
 */
public class RecipeActivityCookingTab extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.container_list, container, false);
        RecyclerViewEmptySupport listView = RecipeActivityIngredientsTab.listIn(view);
        try {
            JSONObject recipe = new JSONObject(getArguments().getString("recipeJSON"));
            listView.setAdapter(new RecipeCookingAdapter(getActivity(), recipe.getJSONArray("cooking"), recipe.getInt("id"), null));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }
}
