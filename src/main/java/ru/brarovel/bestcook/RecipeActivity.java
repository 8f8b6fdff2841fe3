/*
 * Shows one recipe in a tabbed pager. onCreate reads the recipe id from the intent and requests
 * the recipe from the server. On success it caches the reply in recipes_cache and builds four tabs
 * (about, ingredients, cooking, comments) from the JSON. If the request fails, it falls back to a
 * cached row that also has a favorites entry and builds only the first three tabs. The options
 * menu toggles the favorites row for the same id and shares the recipe as text plus a downloaded
 * image through a FileProvider. Sharing reads RECIPE_ABOUT, which is filled only by a successful
 * network load. Comment posting is wired only when a VK access token exists.
 */
package ru.brarovel.bestcook;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.vk.sdk.VKAccessToken;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.brarovel.bestcook.Adapters.RecipesActivityTabAdapter;
import ru.brarovel.bestcook.Tabs.RecipeActivityAboutTab;
import ru.brarovel.bestcook.Tabs.RecipeActivityCommentsTab;
import ru.brarovel.bestcook.Tabs.RecipeActivityCookingTab;
import ru.brarovel.bestcook.Tabs.RecipeActivityIngredientsTab;
import ru.brarovel.bestcook.Utils.HTTPRequest;
import ru.brarovel.bestcook.Utils.RecipesDataBase;

public class RecipeActivity extends AppCompatActivity{


    //Переменные для работы с БД
    RecipesDataBase DB_HELPER; SQLiteDatabase DB;

    /**
     * RECIPE_ID stays null when the intent has no extras, and onCreateOptionsMenu calls
     * RECIPE_ID.toString(), so the menu relies on the extras being present. COOKING_ALARM_POS is
     * -1 when its extra is absent.
     */
    Integer RECIPE_ID; Integer COOKING_ALARM_POS;

    Toolbar TOOLBAR; TabLayout TAB_LAYOUT; ViewPager VIEW_PAGER;

    AdView AD_VIEW;

    /**
     * The comment input bar is hidden on every page change and shown again only on the comments
     * page (index 3) when a VK token exists.
     */
    LinearLayout COMMENT_SENDER_BAR;

    //Фрагмент с комментариями
    RecipeActivityCommentsTab COMMENTS_FRAGMENT;

    //Описание рецепта
    String[] RECIPE_ABOUT = null;

    //Picasso держит Target слабой ссылкой
    Target SHARE_TARGET;

    /**
     * Opens the database and shows the ad banner when the application reports ads as active, then
     * starts the recipe request. The tabs are built inside the callback, so the pager stays empty
     * until the request completes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe);
        COMMENT_SENDER_BAR = findViewById(R.id.sendCommentBar);
        DB_HELPER = new RecipesDataBase(this);
        // One writable handle is kept for the activity's life and shared by the load callback and
        // all menu handlers. It is closed in finalize.
        DB = DB_HELPER.getWritableDatabase();


        TOOLBAR = findViewById(R.id.toolbar); //регистрируем toolbar
        AD_VIEW = findViewById(R.id.adView);
        setSupportActionBar(TOOLBAR);
        //Проверяем, есть ли реклама
        if (((BestCook) getApplication()).getAdsActive()){
            AdRequest adRequest = new AdRequest.Builder().build();
            AD_VIEW.setVisibility(View.VISIBLE);
            AD_VIEW.loadAd(adRequest); //грузим рекламу
        }
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {

            // getInt returns 0 if the key is missing from a non-null bundle, so the request would
            // then ask for recipe 0.
            RECIPE_ID = bundle.getInt("RECIPE_ID"); //получаем id рецепта с прошлой activity
            // Any value other than the -1 default makes both load paths select the tab at index 2,
            // the cooking tab.
            COOKING_ALARM_POS = bundle.getInt("recipeTabCookPosition", -1);
            // The whole screen is built in this callback. success=false takes the cache path. A
            // successful reply carrying an error key only shows a snackbar and builds no tabs.
            new HTTPRequest(RecipeActivity.this, new HTTPRequest.ICallBack() {
                @Override
                public void onJSONData(Boolean success, JSONObject result) throws JSONException {
                 if (!success){
                     //Не удалось загрузить рецепт, загружаем из кэша
                     Cursor c = DB.rawQuery("SELECT `name`,`description`,`image`,`ingredients`,`yield`,`cooking`,`id` FROM `favorites` INNER JOIN `recipes_cache` ON `favorites`.`recipe_id`=`recipes_cache`.`id` WHERE `recipes_cache`.`id` = ?", new String[]{RECIPE_ID.toString()});
                     // The inner join with favorites means only recipes marked as favorite can be
                     // shown from the cache; a cached non-favorite recipe yields no row and the
                     // screen stays without tabs. The SELECT order is name, description, image,
                     // ingredients, yield, cooking, id, so the getString indices below must follow
                     // that list rather than the JSON order.
                     JSONObject jsonObject = new JSONObject();
                     if(c.moveToNext()){
                         try {
                             // Rebuilds the same JSON shape the server returns, parsing the stored
                             // ingredient and cooking strings back into arrays, so the tab
                             // fragments read both sources alike.
                             jsonObject.put("name", c.getString(0)).put("image", c.getString(2))
                                     .put("description", c.getString(1)).put("ingredients", new JSONArray(c.getString(3)))
                                     .put("yield", c.getString(4)).put("cooking", new JSONArray(c.getString(5)))
                                     .put("id", c.getInt(6));
                             TOOLBAR.setSubtitle(c.getString(0));
                             VIEW_PAGER = findViewById(R.id.viewpager);

                             //передаем json данные
                             Bundle bundle = new Bundle();
                             // All tabs share this one Bundle; each fragment gets the full recipe
                             // JSON.
                             bundle.putString("recipeJSON", jsonObject.toString());

                             //создаем фрагменты-вкладки, передаем данные
                             Fragment tab_1 = new RecipeActivityAboutTab();
                             tab_1.setArguments(bundle);
                             Fragment tab_2 = new RecipeActivityIngredientsTab();
                             tab_2.setArguments(bundle);
                             Fragment tab_3 = new RecipeActivityCookingTab();
                             tab_3.setArguments(bundle);
                             // The comments tab is left out here, so the pager has three pages and
                             // COMMENTS_FRAGMENT stays null. No page listener is attached on this
                             // path, so the comment bar keeps the visibility it has in the layout.
                             RecipesActivityTabAdapter adapter = new RecipesActivityTabAdapter(getSupportFragmentManager());
                             adapter.addFragment(tab_1, "Описание"); // добавление фрагментов
                             adapter.addFragment(tab_2, "Ингредиенты");
                             adapter.addFragment(tab_3, "Рецепт");
                             VIEW_PAGER.setAdapter(adapter); // отображаем, что добавили
                             TAB_LAYOUT = findViewById(R.id.tabs);
                             TAB_LAYOUT.setupWithViewPager(VIEW_PAGER);
                             if(COOKING_ALARM_POS != -1) {
                                 // Index 2 is the third tab added, "Рецепт". getTabAt returns null
                                 // for an index out of range, hence the check.
                                 TabLayout.Tab tab = TAB_LAYOUT.getTabAt(2);
                                 if (tab != null) {
                                     tab.select();
                                 }
                             }

                         } catch (JSONException e) {
                             e.printStackTrace();
                         }
                     }
                     // Closed whether or not a row was found.
                     c.close();
                     // The banner is hidden for the cached view even if an ad was loaded earlier
                     // in onCreate.
                     AD_VIEW.setVisibility(View.GONE);

                 } else {
                     if (!result.has("error")){
                         // проверяем, был ли запрос успешным




                         Picasso.get().load("http://recipes-host.example/BestCook/images/" + result.getString("image")).into(
                                 (ImageView) findViewById(R.id.imageViewplaces)); // загружаем картинку рецепта


                         // The order is name, image, description, ingredients, yield, cooking, id.
                         // This array is bound positionally to both the seven-value INSERT and the
                         // UPDATE, whose six SET placeholders plus the WHERE id line up with the
                         // same seven entries. The share handler later reads indices 0, 1, 3 and
                         // 5.
                         RECIPE_ABOUT = new String[]{result.getString("name"), result.getString("image"),
                                result.getString("description"), result.getJSONArray("ingredients").toString(), result.getString("yield"),
                                 result.getJSONArray("cooking").toString(), String.valueOf(result.getInt("id"))};

                        // Looks up the id to choose between inserting a new cache row and
                        // overwriting an existing one, so the cache always holds the latest server
                        // copy.
                        Cursor c = DB.rawQuery("SELECT `id` FROM `recipes_cache` WHERE `id` = ?", new String[]{RECIPE_ID.toString()});

                        if (!c.moveToNext()){
                            DB.execSQL("INSERT INTO `recipes_cache` VALUES (?,?,?,?,?,?,?)", RECIPE_ABOUT);
                        } else {
                            DB.execSQL("UPDATE `recipes_cache` SET `name`=?,`image`=?,`description`=?,`ingredients`=?,`yield`=?,`cooking`=? WHERE `id` = ?", RECIPE_ABOUT);
                        }

                        c.close();

                         TOOLBAR.setSubtitle(result.getString("name"));
                         VIEW_PAGER = findViewById(R.id.viewpager);

                         //Меняем состояние переключателей в зависимости от вкладки
                         VIEW_PAGER.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                             @Override
                             public void onPageScrolled(int i, float v, int i1) { }

                             // First resets to the default state: the comment bar is hidden and
                             // the banner is shown when ads are active. Then, on page 3
                             // (comments), it shows the bar and hides the banner if a VK token
                             // exists, or shows a login hint if not.
                             @Override
                             public void onPageSelected(int i) {
                                     COMMENT_SENDER_BAR.setVisibility(View.INVISIBLE);
                                     if (((BestCook) getApplication()).getAdsActive()) AD_VIEW.setVisibility(View.VISIBLE);
                                     if(i == 3 && VKAccessToken.currentToken() != null) {
                                         COMMENT_SENDER_BAR.setVisibility(View.VISIBLE);
                                         if (((BestCook) getApplication()).getAdsActive()) AD_VIEW.setVisibility(View.GONE);
                                     }
                                     if (i == 3 && VKAccessToken.currentToken() == null) Snackbar.make(findViewById(android.R.id.content), "Авторизуйтесь, для отправки комментариев", Snackbar.LENGTH_LONG).show();

                             }

                             @Override
                             public void onPageScrollStateChanged(int i) { }
                         });


                         //передаем json данные
                         Bundle bundle = new Bundle();
                         bundle.putString("recipeJSON", result.toString());

                         //создаем фрагменты-вкладки, передаем данные
                         Fragment tab_1 = new RecipeActivityAboutTab();
                         tab_1.setArguments(bundle);
                         Fragment tab_2 = new RecipeActivityIngredientsTab();
                         tab_2.setArguments(bundle);
                         Fragment tab_3 = new RecipeActivityCookingTab();
                         tab_3.setArguments(bundle);
                         // Kept in a field so the comment sender can call refresh() after a
                         // successful post.
                         COMMENTS_FRAGMENT = new RecipeActivityCommentsTab();
                         COMMENTS_FRAGMENT.setArguments(bundle);
                         RecipesActivityTabAdapter adapter = new RecipesActivityTabAdapter(getSupportFragmentManager());
                         adapter.addFragment(tab_1, "Описание"); // добавление фрагментов
                         adapter.addFragment(tab_2, "Ингредиенты");
                         adapter.addFragment(tab_3, "Рецепт");
                         // This is the fourth page, index 3, which is the index onPageSelected
                         // checks.
                         adapter.addFragment(COMMENTS_FRAGMENT, "Комментарии");
                         VIEW_PAGER.setAdapter(adapter); // отображаем, что добавили
                         TAB_LAYOUT = findViewById(R.id.tabs);
                         TAB_LAYOUT.setupWithViewPager(VIEW_PAGER);
                         if(COOKING_ALARM_POS != -1) {
                             TabLayout.Tab tab = TAB_LAYOUT.getTabAt(2);
                             if (tab != null) {
                                 tab.select();
                             }
                         }

                     } else {
                         // No tabs are built in this case, and RECIPE_ABOUT is still assigned.
                         Snackbar.make(findViewById(android.R.id.content), "Ошибка, запрашиваемый рецепт не найден!", Snackbar.LENGTH_LONG).show();
                     }

                 }
                }
            }).execute("?do=getRecipeAbout&recipeId=" + RECIPE_ID); //кидаем на url
        }

        //если пользователь авторизован - включаем отправку комментариев
        if(VKAccessToken.currentToken() != null) {
            // The send button is wired only if a token exists when the activity is created.
            // Logging in later does not wire it until the activity is recreated.
            View button = findViewById(R.id.button10);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is disabled while the request runs, so one tap posts one comment.
                    // It is re-enabled in the callback whatever the outcome.
                    v.setEnabled(false);
                    EditText editText = findViewById(R.id.editText11);
                    HTTPRequest request = new HTTPRequest(RecipeActivity.this, new HTTPRequest.ICallBack() {
                        @Override
                        public void onJSONData(Boolean success, JSONObject result) throws JSONException {
                            // When success is false no message is shown; only the button is
                            // re-enabled.
                            if (success){
                                //Получим ответ от сервера и покажем пользователю
                                if (result.optBoolean("response")){
                                    View view = getCurrentFocus();
                                    if (view != null) {
                                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    }
                                    editText.setText("");
                                    // Relies on the network load having created COMMENTS_FRAGMENT,
                                    // which is also the only path that adds a comments page.
                                    COMMENTS_FRAGMENT.refresh();
                                    Snackbar.make(findViewById(android.R.id.content), "Комментарий успешно отправлен", Snackbar.LENGTH_LONG).show();
                                } else {
                                    Snackbar.make(findViewById(android.R.id.content), "При отправке комментария произошла ошибка!", Snackbar.LENGTH_LONG).show();
                                }
                        }
                        v.setEnabled(true);
                    }
                    }, new FormBody.Builder().add("message", editText.getText().toString()).build());
                    // The message text travels as a form field and the recipe id goes in the query
                    // string.
                    request.execute("?do=VKPost&recipe_id=" + RECIPE_ID);
                }
            });
        }
    }


    /**
     * Rebuilt after each favorites change through invalidateOptionsMenu, so the first item flips
     * between add and remove depending on whether a favorites row for this recipe exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Cursor c = DB.rawQuery("SELECT * FROM `favorites` WHERE `recipe_id` = ?", new String[]{RECIPE_ID.toString()});

        if (!c.moveToNext()) {

            menu.add("Добавить в избранное").setIcon(R.drawable.ic_favorites_add).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The server is told about the favorite only when a VK token exists, and its
                    // reply is ignored. The local row is inserted in either case.
                    if(VKAccessToken.currentToken() != null){
                        // отправляем на сервер избранное
                        HTTPRequest request = new HTTPRequest (RecipeActivity.this, new HTTPRequest.ICallBack() {
                            @Override
                            public void onJSONData(Boolean success, JSONObject result) {

                            }
                        }, new FormBody.Builder().add("recipe_id", String.valueOf(RECIPE_ID)).build());

                        request.execute("?do=Favorites");
                    }
                    // The single bound value means a favorites row holds just the recipe id.
                    DB.execSQL("INSERT INTO `favorites` VALUES (?)", new String[] {RECIPE_ID.toString()});
                    Snackbar.make(findViewById(android.R.id.content), "Рецепт добавлен в избранное", Snackbar.LENGTH_LONG).show();
                    invalidateOptionsMenu();
                    return true;
                }
            }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        } else {

            menu.add("Удалить из избранного").setIcon(R.drawable.ic_favorites_remove).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Removal is local only; no server request is made. The snackbar's undo action
                    // reinserts the row and rebuilds the menu again.
                    DB.execSQL("DELETE FROM `favorites` WHERE `recipe_id` = ?", new String[] {RECIPE_ID.toString()});
                    Snackbar.make(findViewById(android.R.id.content), "Рецепт удален из избранного", Snackbar.LENGTH_LONG).setAction("Отменить", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DB.execSQL("INSERT INTO `favorites` VALUES (?)", new String[] {RECIPE_ID.toString()});
                            Snackbar.make(findViewById(android.R.id.content), "Рецепт вернулся в избранное", Snackbar.LENGTH_SHORT).show();
                            invalidateOptionsMenu();
                        }
                    }).show();
                    invalidateOptionsMenu();
                    return true;
                }
            }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        }
        c.close();

        // Returns without acting until a network load has filled RECIPE_ABOUT, so a recipe shown
        // from the cache cannot be shared.
        menu.add("Поделиться").setIcon(R.drawable.ic_share).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (RECIPE_ABOUT == null) return true;
                // Assigning the target to the field keeps a strong reference, so the load survives
                // until onBitmapLoaded runs.
                Picasso.get().load("http://recipes-host.example/BestCook/images/" + RECIPE_ABOUT[1]).into(SHARE_TARGET = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Builds plain text: the name, then one " * first - second" line per
                        // two-element ingredient array, then one " * " line per cooking entry,
                        // using element 1. For example, ingredients [["Egg","2 pcs"]] gives " *
                        // Egg - 2 pcs".
                        StringBuilder text = new StringBuilder(RECIPE_ABOUT[0] + "\n\nИнгредиенты: \n");
                        try {
                            JSONArray ingredients = new JSONArray(RECIPE_ABOUT[3]);
                            JSONArray cooking = new JSONArray(RECIPE_ABOUT[5]);
                            for (int i = 0; i < ingredients.length(); i++){
                                JSONArray object = ingredients.getJSONArray(i);
                                text.append("\n").append(" * ").append(object.getString(0)).append(" - ").append(object.getString(1));
                            }
                            text.append("\n\nКак приготовить: \n");
                            for (int i = 0; i < cooking.length(); i++){
                                JSONArray object = cooking.getJSONArray(i);
                                text.append("\n").append(" * ").append(object.getString(1));
                            }
                        } catch (JSONException e) {
                            // A malformed array stops the list where parsing failed, but sharing
                            // still goes on with the text built so far.
                            e.printStackTrace();
                        }
                        text.append("\n\n\nОтправлено из Android приложения - Кулинарные рецепты").append("\n\n#КулинарныеРецепты").append("\n\nСкачать").append("\n https://").append("play.google.com/store/apps/details?id=").append("ru.brarovel.bestcook").append(" \n http://recipes-host.example/");

                        try {
                            File cachePath = new File(getCacheDir(), "images");
                            // mkdirs returns false when the directory already exists, so
                            // isDirectory covers repeat shares. Each share overwrites the same
                            // image.png.
                            if (cachePath.mkdirs() || cachePath.isDirectory()) {
                                FileOutputStream stream = new FileOutputStream(cachePath + "/image.png");
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                stream.close();
                                File imgPath = new File(cachePath, "image.png");
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("image/png");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
                                // The authority string must match a FileProvider declared in the
                                // manifest, and the images cache directory must be covered by its
                                // path configuration, or getUriForFile throws.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(RecipeActivity.this, "ru.brarovel.bestcook.RecipeActivity", imgPath));
                                startActivity(Intent.createChooser(shareIntent, "Поделиться рецептом"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // A failed image download shares nothing, not even the text.
                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });

                return true;
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Closes the helper and the database when the activity object is garbage-collected. The timing
     * follows the collector, not the activity lifecycle.
     */
    @Override
    public void finalize() throws Throwable {
        if(DB_HELPER != null) DB_HELPER.close();
        if(DB != null) DB.close();
        super.finalize();
    }

}
