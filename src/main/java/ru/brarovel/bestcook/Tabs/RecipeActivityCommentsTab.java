package ru.brarovel.bestcook.Tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brarovel.bestcook.Adapters.RecipeCommentsAdapter;
import ru.brarovel.bestcook.R;
import ru.brarovel.bestcook.Utils.HTTPRequest;
import ru.brarovel.bestcook.Utils.RecyclerViewEmptySupport;

/**
 * Вкладка "Комментарии": comments и users из recipeJSON; refresh() запрашивает рецепт заново.
 */
public class RecipeActivityCommentsTab extends Fragment {
    private RecyclerViewEmptySupport listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.container_list, container, false);
        listView = RecipeActivityIngredientsTab.listIn(view);
        try {
            showComments(new JSONObject(getArguments().getString("recipeJSON")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    private void showComments(JSONObject recipe) throws JSONException {
        listView.setAdapter(new RecipeCommentsAdapter(recipe.getJSONArray("comments"), recipe.getJSONObject("users"), null));
    }

    public void refresh() {
        try {
            int id = new JSONObject(getArguments().getString("recipeJSON")).getInt("id");
            new HTTPRequest(getActivity(), new HTTPRequest.ICallBack() {
                @Override
                public void onJSONData(Boolean success, JSONObject result) throws JSONException {
                    if (success && listView != null) showComments(result);
                }
            }).execute("?do=getRecipeAbout&recipeId=" + id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
