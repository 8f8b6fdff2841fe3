/*
 * Shows a paged, filterable and searchable list of recipes loaded as JSON through HTTPRequest. The
 * query string is built from the search text and the shared tag list FILTER_APPLY.
 * requestForPartRecipes fetches the first page and replaces the adapter data, and the scroll
 * listener appends later pages through parseJSONRecipes using offset and isRequestLoading.
 * setListParams picks the tiled or classic layout, stores it in preferences, builds a fresh
 * adapter and reloads. A search submit, search collapse, filter dialog or tag tap all end in
 * requestForPartRecipes, so every change restarts paging from the top.
 */
package ru.brarovel.bestcook.Fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.brarovel.bestcook.Adapters.RecipeAdapter;
import ru.brarovel.bestcook.Dialogs.FilterMenuDialog;
import ru.brarovel.bestcook.MainActivity;
import ru.brarovel.bestcook.R;
import ru.brarovel.bestcook.RecipeActivity;
import ru.brarovel.bestcook.Utils.GridAutofitLayoutManager;
import ru.brarovel.bestcook.Utils.GridSpacingItemDecoration;
import ru.brarovel.bestcook.Utils.HTTPRequest;
import ru.brarovel.bestcook.Utils.MainFragment;
import ru.brarovel.bestcook.Utils.RecyclerViewEmptySupport;

public class RecipesFragment extends MainFragment {
    /**
     * Static and mutable, so the selected tag ids outlive this fragment instance. The same list
     * object is handed to each FilterMenuDialog, and a tag tap in the adapter replaces its
     * contents with that single tag.
     */
    public static ArrayList<Integer> FILTER_APPLY = new ArrayList<>();

    private String search;
    private SharedPreferences preferences;
    private RecyclerViewEmptySupport listView;
    private RecipeAdapter adapter;

    private GridSpacingItemDecoration divider = null;
    /**
     * Next page index for the scroll loader. The first page is always requested with offset=0, so
     * this is reset to 1 and only advances after a non-empty page arrives.
     */
    private int offset = 1;
    /**
     * Blocks the scroll listener from starting a second page request. It stays true after an empty
     * page, which stops further paging until requestForPartRecipes resets it.
     */
    private boolean isRequestLoading = false;

    private JSONArray groups;
    private String latestNewsText;
    private Integer latestNewsVersion;

    // Получаем запрос для тэгов
    private String getEncodedTags() {
        // Each tag id becomes its own repeated parameter, e.g. FILTER_APPLY [3, 7] gives
        // "&tag[]=3&tag[]=7". An empty list gives "", so no tag filter is sent.
        StringBuilder tagsString = new StringBuilder();
        for (Integer tag : FILTER_APPLY) {
            tagsString.append("&tag[]=").append(tag);
        }

        return tagsString.toString();
    }

    // Получаем поисковый запрос
    private String getEncodedSearch() {
        // Null and empty are both treated as no search, which is why collapsing the search box
        // sets "" rather than null. Text is URL-encoded, e.g. "a b" becomes "&search=a+b".
        if(search != null && !search.isEmpty()) {
            try {
                return "&search=" + URLEncoder.encode(search, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Also reached when encoding throws, so a failed encode silently drops the search term
        // from the query.
        return "";
    }

    public void setFilterGroups(JSONArray groups) {
        // Expected to hold four arrays, indexed by the filter buttons in onActivityCreated, and
        // must be set before any filter button is tapped.
        this.groups = groups;
    }
    public void setNewsData(JSONObject newsData) {
        // Both keys are read in order; if "text" is missing the exception leaves both fields
        // unchanged and the news banner is not shown.
        try {
            latestNewsText = newsData.getString("text");
            latestNewsVersion = newsData.getInt("version");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void requestForPartRecipes() {
        // Resets paging state so the scroll listener starts again from page 1 after this fresh
        // first page.
        offset = 1;
        isRequestLoading = false;
        callback.showNetworkProgress();

        new HTTPRequest(context, new HTTPRequest.ICallBack() {
            @Override
            public void onJSONData(Boolean status, JSONObject data) throws JSONException {
                // true replaces all adapter items rather than appending, so old results from a
                // previous search or filter disappear. The progress indicator is hidden whether or
                // not the request succeeded.
                if(status) parseJSONRecipes(data, true);

                callback.hideNetworkProgress();
            }
        }).execute("?do=Recipes&offset=0" + getEncodedSearch() + getEncodedTags());
    }

    private OnClickListener onOpenRecipeActivity = new OnClickListener() {
        @Override
        public void onClick(View v){
            // Maps the clicked item view back to its adapter position, then to the recipe, whose
            // id is passed to RecipeActivity as the "RECIPE_ID" extra.
            RecipeAdapter.Recipe recipe = adapter.getItem(listView.getChildAdapterPosition(v));

            Intent intent = new Intent(context, RecipeActivity.class);
            intent.putExtra("RECIPE_ID", recipe.getId());
            startActivity(intent);
        }
    };

    // ПРАРАМЕТРЫ ОТОБРАЖЕНИЯ СПИСКОВА
    private void setListParams(Integer mode) {
        // Сохраняем в настройках текущий режим
        preferences.edit().putInt("VISIBLE_MODE", mode).apply();

        // The tiled mode uses no spacing decoration, so any decoration left by classic mode is
        // removed and the field cleared. Otherwise a later switch back would stack a second
        // decoration.
        if (mode.equals(RecipeAdapter.VIEW_TILED)) {
            // ПЛИТОЧНЫЙ РЕЖИМ
            if (divider != null) {
                listView.removeItemDecoration(divider);
                divider = null;
            }

            // Column count comes from the display, and GAP_HANDLING_NONE keeps the staggered grid
            // from shuffling items to fill gaps while scrolling.
            Integer columns = GridAutofitLayoutManager.getDisplayColumns(context, 1);
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
            layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
            listView.setLayoutManager(layoutManager);
        }
        else {
            // КЛАССИЧЕСКИЙ РЕЖИМ
            if (divider != null) listView.removeItemDecoration(divider);
            Integer columns = GridAutofitLayoutManager.getDisplayColumns(context, 1);
            divider = new GridSpacingItemDecoration(columns, 15, true, 0);

            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
            layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);

            listView.addItemDecoration(divider);
            listView.setLayoutManager(layoutManager);
        }

        // A new adapter is built on every mode switch because the mode is a constructor argument.
        // Its tag callback discards all current filters, keeps only the tapped tag, scrolls to the
        // top and reloads the first page.
        adapter = new RecipeAdapter(context, tagId -> {
            FILTER_APPLY.clear();
            FILTER_APPLY.add(tagId);

            listView.scrollToPosition(0);
            requestForPartRecipes();
        }, mode, onOpenRecipeActivity);
        listView.setAdapter(adapter);

        // The new adapter starts empty, so the first page is always fetched again after a mode
        // change.
        requestForPartRecipes();
    }
    // ПРАРАМЕТРЫ ОТОБРАЖЕНИЯ СПИСКОВА END

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onPrepareOptionsMenu is called to build the search and view-mode items.
        setHasOptionsMenu(true);
    }

    @Override
    protected void onActivityCreated(MainActivity activity) {
        callback.setToolbarTitle("Список рецептов");

        // Запускаем слушатели
        activity.findViewById(R.id.filter_destiny).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    new FilterMenuDialog(context, groups.getJSONArray(2), onMenuFilterChanged, FILTER_APPLY);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        activity.findViewById(R.id.filter_dish_type).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    new FilterMenuDialog(context, groups.getJSONArray(1), onMenuFilterChanged, FILTER_APPLY);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        activity.findViewById(R.id.filter_ingredients).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    new FilterMenuDialog(context, groups.getJSONArray(0), onMenuFilterChanged, FILTER_APPLY);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        activity.findViewById(R.id.filter_kitchen).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    new FilterMenuDialog(context, groups.getJSONArray(3), onMenuFilterChanged, FILTER_APPLY);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        final ConstraintLayout newsContainer = activity.findViewById(R.id.latest_news_container);
        // The banner is shown only when there is news text and its version differs from the last
        // closed version stored in preferences (default -1). For example, if version 4 was closed
        // earlier, news version 5 shows again.
        if(latestNewsText != null && !latestNewsText.isEmpty() && preferences.getInt("news_version_readed", -1) != latestNewsVersion) {
            TextView newsTextView = activity.findViewById(R.id.latest_news);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                newsTextView.setText(Html.fromHtml(latestNewsText, Html.FROM_HTML_MODE_COMPACT));
            } else {
                newsTextView.setText(Html.fromHtml(latestNewsText));
            }

            newsContainer.setVisibility(View.VISIBLE);
        }

        activity.findViewById(R.id.latest_news_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                newsContainer.setVisibility(View.GONE);
                // Records the closed version so the check above hides this news on later openings.
                preferences.edit().putInt("news_version_readed", latestNewsVersion).apply();
            }
        });

        // Настройка списка
        setListParams(preferences.getInt("VISIBLE_MODE", RecipeAdapter.VIEW_CLASSIC));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // preferences is assigned here, and onActivityCreated and setListParams read it, so they
        // depend on this method having run first.
        preferences = context.getSharedPreferences("bestCook", Context.MODE_PRIVATE);

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.container_list, container, false);

        listView = layout.findViewById(R.id.recyclerViewMain);
        // Shows the empty-state view when the adapter has no items, such as a search with no
        // results.
        listView.setEmptyView(layout.findViewById(R.id.emptyRecyclerViewMain));
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            /**
             * Отлавливаем прокрутку
             */
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                StaggeredGridLayoutManager lm = (StaggeredGridLayoutManager)recyclerView.getLayoutManager();
                int[] firstPositions = lm.findFirstVisibleItemPositions(null);
                int allCount = lm.getItemCount();

                // если никого не загружаем сейчас, то загружаем следующих
                if(firstPositions != null && !isRequestLoading && (double)firstPositions[0] / allCount > 0.5){
                    // загрузка следюущих элементов
                    isRequestLoading = true;
                    callback.showNetworkProgress();

                    new HTTPRequest(context, new HTTPRequest.ICallBack() {
                        @Override
                        public void onJSONData(Boolean status, JSONObject data) throws JSONException {
                            // After an empty page isRequestLoading stays true, which ends paging
                            // for this query. A failed request clears it, so the same offset is
                            // retried on the next scroll.
                            if (status) {
                                parseJSONRecipes(data, false);
                                if (data.getJSONArray("recipes").length() != 0) {
                                    isRequestLoading = false;
                                    offset++;
                                }
                            } else isRequestLoading = false;

                            callback.hideNetworkProgress();
                        }
                    }).execute("?do=Recipes&offset=" + offset + getEncodedSearch() + getEncodedTags());
                }
            }
        });

        return layout;
    }

    // Парсер рецептов
    private void parseJSONRecipes(JSONObject json, Boolean replaceData) throws JSONException {
        // Expects "recipes" as an array of objects with name, description, image, id and a "tags"
        // array of {name, id}. Any missing key throws before the adapter is touched, so it keeps
        // its previous items.
        JSONArray recipes = json.getJSONArray("recipes");
        ArrayList<RecipeAdapter.Recipe> currentItem = new ArrayList<>();
        for (int i = 0; i < recipes.length(); i++) {
            JSONObject object = recipes.getJSONObject(i);
            ArrayList<RecipeAdapter.RecipeTag> tags = new ArrayList<>();

            JSONArray tagsObjects = object.getJSONArray("tags");
            for (int t = 0; t < tagsObjects.length(); t++) {
                JSONObject tagObject = tagsObjects.getJSONObject(t);
                tags.add(new RecipeAdapter.RecipeTag(tagObject.getString("name"), tagObject.getInt("id")));
            }

            // Добавляем в адаптер параметры рецепта
            currentItem.add(new RecipeAdapter.Recipe(
                    object.getString("name"),
                    object.getString("description"),
                    object.getString("image"),
                    tags,
                    object.getInt("id")
            ));
        }

        // Заменяем или добавляем
        if(replaceData) adapter.setAll(currentItem);
        else adapter.addAll(currentItem);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        // The menu is rebuilt from scratch each time it is prepared, so clearing first avoids
        // duplicate submenu and search items.
        menu.clear();

        // ПОИСК
        final SearchView searchView = new SearchView(context);

        // Looks up the SearchView's own inner text field by its appcompat id to recolor the hint
        // and text.
        EditText txtSearch = searchView.findViewById(R.id.search_src_text);
        txtSearch.setHintTextColor(Color.LTGRAY);
        txtSearch.setTextColor(Color.WHITE);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // Делать ничего не будем
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                // The search only applies when the input service is available to hide the
                // keyboard. Otherwise false is returned and search and the list are left
                // unchanged.
                if(imm != null){
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                    search = query;
                    requestForPartRecipes();

                    return true;
                }

                return false;
            }
        });

        // Стиль отображения
        SubMenu submenu = menu.addSubMenu(R.string.visible_mode_menu);
        submenu.getItem().setIcon(R.drawable.ic_view_type);
        submenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        submenu.add(R.string.visible_mode_type_classic).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                setListParams(RecipeAdapter.VIEW_CLASSIC);
                return true;
            }
        });
        submenu.add(R.string.visible_mode_type_tiled).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                setListParams(RecipeAdapter.VIEW_TILED);
                return true;
            }
        });

        // ВЫПОЛНЯЕМ ПОИСК
        menu.add(R.string.search)
                .setIcon(R.drawable.ic_search)
                .setActionView(searchView)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return true;
                    }
                }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // Index 1 is the search item added just above. Collapsing it clears the search and reloads
        // the unfiltered-by-text first page, while the tag filters are kept.
        menu.getItem(1).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                RecipesFragment.this.search = "";
                requestForPartRecipes();
                return true;
            }
        });

        super.onPrepareOptionsMenu(menu);
    }

    // Слушатель меню для фильтра
    private DialogInterface.OnClickListener onMenuFilterChanged = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog was given FILTER_APPLY itself, so the reload reads the tag list as the
            // dialog left it and restarts paging from the first page.
            requestForPartRecipes();
        }
    };
}
