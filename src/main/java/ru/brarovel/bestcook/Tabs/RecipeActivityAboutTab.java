package ru.brarovel.bestcook.Tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brarovel.bestcook.R;

/**
 * Вкладка "Описание": описание рецепта и выход блюда из recipeJSON.
 */
public class RecipeActivityAboutTab extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recipe_tab_about, container, false);
        try {
            JSONObject recipe = new JSONObject(getArguments().getString("recipeJSON"));
            ((TextView) view.findViewById(R.id.description)).setText(recipe.getString("description"));
            ((TextView) view.findViewById(R.id.yield)).setText(recipe.getString("yield"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }
}
