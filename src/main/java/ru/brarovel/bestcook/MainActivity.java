/*
 * Runs the app's main screen. It builds a navigation drawer from a JSON payload in the launch
 * intent, and each drawer item swaps a content fragment into one shared container. The activity
 * also manages an ad-removal subscription through the Checkout billing library and shows a banner
 * ad only when no matching purchase is found. VK login is reflected in drawer item 7, a
 * self-update download is offered, and a review prompt appears on back press. If the payload is
 * absent or unparsable, an offline drawer with only favorites and the ingredient cart is used
 * instead. Fragments reach the activity through MainViewCallback to set the toolbar subtitle,
 * toggle the progress bar or select drawer items.
 */
package ru.brarovel.bestcook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;

import ru.brarovel.bestcook.Fragments.CategoriesFragment;
import ru.brarovel.bestcook.Fragments.FavoritesRecipesFragment;
import ru.brarovel.bestcook.Fragments.IngredientsOfRecipesFragment;
import ru.brarovel.bestcook.Fragments.PopulateRecipesFragment;
import ru.brarovel.bestcook.Fragments.RandomRecipesFragment;
import ru.brarovel.bestcook.Fragments.RecipesFragment;
import ru.brarovel.bestcook.Utils.CircleTransform;
import ru.brarovel.bestcook.Utils.HTTPRequest;
import ru.brarovel.bestcook.Utils.MainViewCallback;
import ru.brarovel.bestcook.Utils.SelfUpdateDownloader;

public class MainActivity extends AppCompatActivity implements MainViewCallback {
    public Toolbar toolbar;
    public Drawer navDrawer;
    // Billing API
    private final ActivityCheckout mCheckout = Checkout.forActivity(this, BestCook.get().getBilling());
    /**
     * Kept as a field so the inventory created from mCheckout outlives onCreate while its
     * asynchronous load is running.
     */
    private Inventory mInventory;
    /**
     * Set in onCreate before any fragment is shown, because showNetworkProgress and
     * hideNetworkProgress dereference it without a null check.
     */
    private HTTPRequest.IProgressHandler networkProgress;
    private AppBarLayout appBarLayout;
    private FragmentManager fragmentManager;
    /**
     * Filter bar that is shown only for the recipe catalog and hidden by showFragment for every
     * other screen.
     */
    private View filterView;
    // Picasso holds its Target weakly
    private Target profileTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The SDK is initialised before any AdView.loadAd call, which happens later in the
        // inventory callback.
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        this.fragmentManager = getSupportFragmentManager();
        this.toolbar = findViewById(R.id.toolbar);
        this.filterView = findViewById(R.id.filter_list);
        this.appBarLayout = findViewById(R.id.appBarLayout);

        // Custom progress handler for network reauests
        networkProgress = new HTTPRequest.IProgressHandler() {
            @Override
            public void hide() {
                // The progress bar is looked up on every call instead of cached, and the
                // visibility change is skipped when it is absent from the current view hierarchy.
                View progressBar = findViewById(R.id.progressbar_Horizontal);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void show() {
                if (findViewById(R.id.progressbar_Horizontal) != null) {
                    findViewById(R.id.progressbar_Horizontal).setVisibility(View.VISIBLE);
                }
            }
        };

        // Set user Toolbar
        setSupportActionBar(toolbar);

        // Init Drawer
        this.navDrawer = new DrawerBuilder()
                .withActivity(MainActivity.this)
                .withToolbar(toolbar)
                .withHeader(R.layout.drawer_header)
                .build();

        // The launch intent is expected to carry a "response" string with the JSON keys groups,
        // news, self_update_enabled, build_code, self_update_message and update_url. With no
        // extras at all, the else branch switches to offline mode.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {

            try {
                // Any missing key or malformed JSON read from here down throws JSONException,
                // which is caught below and also falls back to offline mode.
                JSONObject response = new JSONObject(extras.getString("response"));
                // Both values are final so the catalog item's click listener can capture them;
                // each click hands the same parsed objects to a new RecipesFragment.
                final JSONArray groups = response.getJSONArray("groups");
                final JSONObject news = response.getJSONObject("news");

                // Items 1 to 7 get numeric identifiers that other code relies on. Identifier 2 is
                // the catalog selected by drawerSelect(2), and 7 is the auth item rewritten by
                // vkAuthUpdateProfileButton. The section header and the community link have no
                // identifier.
                navDrawer.addItems(
                        new PrimaryDrawerItem()
                            .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                                @Override
                                public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                                    // Passing false hides the filter bar. Only the catalog item
                                    // passes true, because only RecipesFragment receives the
                                    // filter groups.
                                    showFragment(new CategoriesFragment(), false);
                                    return true;
                                }
                            })
                            .withName("Категории")
                            .withLevel(2)
                            .withIdentifier(1)
                            .withIcon(R.drawable.ic_drawer_categories),

                        new PrimaryDrawerItem()
                            .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                                @Override
                                public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                                    // A new fragment is built on every click, so filter groups and
                                    // news data are re-applied from the captured JSON each time
                                    // the catalog opens.
                                    RecipesFragment recipesFragment = new RecipesFragment();
                                    recipesFragment.setFilterGroups(groups);
                                    recipesFragment.setNewsData(news);
                                    showFragment(recipesFragment, true);
                                    return true;
                                }
                            })
                            .withName("Каталог рецептов")
                            .withLevel(2)
                            .withIdentifier(2)
                            .withSetSelected(true)
                            .withIcon(R.drawable.ic_recipes_list),

                        new PrimaryDrawerItem()
                            .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                                @Override
                                public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                                    showFragment(new PopulateRecipesFragment(), false);
                                    return true;
                                }
                            })
                            .withName("Популярное")
                            .withLevel(2)
                            .withIdentifier(3)
                            .withIcon(R.drawable.ic_star),

                        new PrimaryDrawerItem()
                                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                                    @Override
                                    public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                                        showFragment(new RandomRecipesFragment(), false);
                                        return true;
                                    }
                                })
                                .withName("Случайные рецепты")
                                .withIdentifier(4)
                                .withLevel(2)
                                .withIcon(R.drawable.ic_random),

                        new PrimaryDrawerItem()
                            .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                                @Override
                                public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                                    showFragment(new FavoritesRecipesFragment(), false);
                                    return true;
                                }
                            })
                            .withName("Избранное")
                                .withIdentifier(5)
                            .withLevel(2)
                            .withIcon(R.drawable.ic_favorites),

                        new PrimaryDrawerItem()
                            .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                                @Override
                                public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                                    showFragment(new IngredientsOfRecipesFragment(), false);
                                    return true;
                                }
                            })
                            .withName("Корзина ингредиентов")
                                .withIdentifier(6)
                            .withLevel(2)
                            .withIcon(R.drawable.ic_cart),

                        new PrimaryDrawerItem()
                            .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                                @Override
                                public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                                    // whenReady defers the request until the billing service is
                                    // connected, so a click before setup completes still runs once
                                    // it is ready.
                                    mCheckout.whenReady(new Checkout.EmptyListener() {
                                        @Override
                                        public void onReady(@Nonnull BillingRequests requests) {
                                            // The flag is set by the inventory load below; while
                                            // it is still true, the subscription purchase is
                                            // launched, and its result returns through
                                            // onActivityResult to mCheckout's purchase flow.
                                            if (((BestCook) getApplication()).getAdsActive()) {
                                                requests.purchase(ProductTypes.SUBSCRIPTION, "regular_ads_remove", null, mCheckout.getPurchaseFlow());
                                            } else {
                                                Snackbar.make(findViewById(android.R.id.content), "Подписка уже подключена. Спасибо!", Snackbar.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                    return true;
                                }
                            })
                            .withName("Отключить рекламу")
                            .withSelectable(false)
                            .withDescription("Поддержи разработчиков")
                            .withTextColorRes(R.color.md_red_400)
                            .withLevel(2)
                            .withIcon(R.drawable.ic_drawer_ad),

                        new PrimaryDrawerItem()
                            .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                                @Override
                                public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                                    // The same item logs in or out depending on whether a VK token
                                    // exists. The login result arrives asynchronously in
                                    // onActivityResult, not here.
                                    if (VKAccessToken.currentToken() == null) {
                                        VKSdk.login(MainActivity.this, "email", VKScope.FRIENDS, VKScope.OFFLINE);
                                    } else {
                                        VKSdk.logout();
                                        // After logout no token is expected, so this call should
                                        // take the else branch and restore the logged-out label
                                        // and icon.
                                        vkAuthUpdateProfileButton(false);
                                        Snackbar.make(findViewById(android.R.id.content), "Вы успешно вышли из аккаунта", Snackbar.LENGTH_LONG).show();
                                    }
                                    navDrawer.closeDrawer();
                                    return true;
                                }
                            })
                            .withDescription("Войти через ВК")
                            .withSelectable(false)
                            .withName("Авторизация")
                            .withIdentifier(7)
                            .withLevel(2)
                            .withIcon(R.drawable.ic_account),

                        new SectionDrawerItem().withName("Обратная связь"),

                        new PrimaryDrawerItem()
                            .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                                @Override
                                public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                                    Uri groupAddress = Uri.parse("https://social.example/group");
                                    Intent openVKIntent = new Intent(Intent.ACTION_VIEW, groupAddress);
                                    startActivity(openVKIntent);
                                    navDrawer.closeDrawer();
                                    return true;
                                }
                            })
                            .withName("Мы ВКонтакте")
                            .withSelectable(false)
                            .withLevel(2)
                            .withIcon(R.drawable.ic_vk)

                );

                // The update is offered only when the server enables it and reports a build code
                // different from the hard-coded 23. For example, build_code 24 starts the
                // download, while 23 skips it.
                if (response.getBoolean("self_update_enabled")) {
                    if (23 != response.getInt("build_code")) {
                        SelfUpdateDownloader downloader = new SelfUpdateDownloader(MainActivity.this, response.getString("self_update_message"));
                        downloader.execute(response.getString("update_url"));
                    }
                }

                // start must come before createPurchaseFlow and makeInventory, because both work
                // through the started checkout.
                mCheckout.start();
                // The purchase flow is created here once, so getPurchaseFlow in the ad-removal
                // item has a flow to report its result to.
                mCheckout.createPurchaseFlow(new EmptyRequestListener<Purchase>() {
                    @Override
                    public void onSuccess(@Nonnull Purchase result) {
                        // On a successful purchase the banner is destroyed and hidden immediately,
                        // and the global flag is cleared so a second click only shows the
                        // thank-you snackbar.
                        AdView mAdView = findViewById(R.id.adView);
                        mAdView.destroy();
                        mAdView.setVisibility(View.GONE);
                        ((BestCook) getApplication()).setAdsActive(false);
                        Snackbar.make(findViewById(android.R.id.content), "Спасибо за то, что Вы с нами!", Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(int response, @Nonnull Exception e) {
                        Snackbar.make(findViewById(android.R.id.content), "Ошибка при подключении подписки", Snackbar.LENGTH_LONG).show();
                    }
                });

                mInventory = mCheckout.makeInventory();
                // Loads all purchases together with the single subscription SKU, so the callback
                // can decide from owned purchases whether ads should run.
                mInventory.load(Inventory.Request.create().loadAllPurchases().loadSkus(ProductTypes.SUBSCRIPTION, "regular_ads_remove"), new Inventory.Callback() {
                    @Override
                    public void onLoaded(@Nonnull Inventory.Products products) {
                        // Ads default to on, and any owned purchase with the ad-removal SKU turns
                        // them off. An empty product list therefore leaves ads enabled.
                        Boolean adsActive = true;

                        for (Inventory.Product product : products) {
                            for (Purchase purchase : product.getPurchases()) {
                                if (purchase.sku.equals("regular_ads_remove")) {
                                    adsActive = false;
                                    // The break leaves only the inner loop; the outer loop keeps
                                    // scanning, but nothing can set the flag back to true.
                                    break;
                                }
                            }
                        }

                        ((BestCook) getApplication()).setAdsActive(adsActive);

                        final AdView mAdView = findViewById(R.id.adView);
                        if (adsActive) {
                            // Loading and showing the ad is posted to the UI thread because AdView
                            // must be touched from the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AdRequest adRequest = new AdRequest.Builder().build();
                                    mAdView.loadAd(adRequest);
                                    mAdView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                });

                // Selecting identifier 2 fires that item's click listener, so the catalog fragment
                // is shown as the first screen.
                drawerSelect(2);
                // Called with false so restoring a saved VK session at startup refreshes the
                // profile item without showing the welcome snackbar.
                vkAuthUpdateProfileButton(false);

            } catch (JSONException err) {
                err.printStackTrace();
                isNetworkDisabledMode();
            }
        }
        else {
            isNetworkDisabledMode();
        }
    }

    /**
     * Every drawer-driven screen change goes through here. Expanding the app bar keeps the toolbar
     * visible, so a collapsed bar from the previous screen doesn't carry over to the new content.
     */
    private void showFragment(Fragment fragment, Boolean showFilter) {
             this.appBarLayout.setExpanded(true, true);
        this.filterView.setVisibility((showFilter ? View.VISIBLE : View.GONE));

        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        transaction.replace(R.id.container, fragment);
        // commitAllowingStateLoss lets the replace run even after the activity state has been
        // saved, such as from a late callback, instead of throwing; the transaction may then be
        // lost if the activity is later restored.
        transaction.commitAllowingStateLoss();
        this.navDrawer.closeDrawer();
    }

    // Network disabled error mode
    private void isNetworkDisabledMode() {

        // Offline items have no identifiers, so drawerSelect and the profile updates, which look
        // items up by identifier, don't act on them.
        navDrawer.addItem(
            new PrimaryDrawerItem()
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                        FragmentTransaction transaction = MainActivity.this.fragmentManager.beginTransaction();
                        transaction.replace(R.id.container, new FavoritesRecipesFragment());
                        transaction.commitAllowingStateLoss();
                        navDrawer.closeDrawer();
                        return true;
                    }
                })
                .withName("Избранное")
                .withLevel(2)
                .withIcon(R.drawable.ic_favorites)
        );

        navDrawer.addItem(
                new PrimaryDrawerItem()
                    .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                        @Override
                        public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                            FragmentTransaction transaction = MainActivity.this.fragmentManager.beginTransaction();
                            transaction.replace(R.id.container, new IngredientsOfRecipesFragment());
                            transaction.commitAllowingStateLoss();
                            navDrawer.closeDrawer();
                            return true;
                        }
                    })
                    .withName("Корзина ингредиентов")
                    .withLevel(2)
                    .withIcon(R.drawable.ic_cart)
        );

        // The favorites screen is shown directly rather than through showFragment, so the filter
        // bar and app bar keep their current state.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, new FavoritesRecipesFragment());
        transaction.commitAllowingStateLoss();

        Snackbar.make(
                findViewById(android.R.id.content),
                "Интернет соединение отсутствует! В режиме без интернет соединения доступен только раздел \"Избранное\"",
                Snackbar.LENGTH_LONG)
        .show();
    }

    // vk.com data of authentification user
    void vkAuthUpdateProfileButton(final Boolean welcomeMessage) {

        // Only a logged-in user triggers a network request. Otherwise item 7 is reset
        // synchronously to its logged-out look.
        if (VKAccessToken.currentToken() != null) {

            // Requests the current user's photo_200 and contacts fields, and photo_200 is used
            // below as the avatar URL.
            VKRequest request = VKApi.users().get(VKParameters.from(VKApiConst.FIELDS, "photo_200, contacts"));
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    // The users request returns a list, and the first entry is taken as the
                    // current user.
                    final VKApiUserFull user = ((VKList<VKApiUserFull>) response.parsedModel).get(0);
                    // Assigning to the field keeps a strong reference to the target until Picasso
                    // delivers the bitmap, so the load isn't dropped before onBitmapLoaded runs.
                    Picasso.get().load(user.photo_200).transform(new CircleTransform()).into(profileTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            // updateItem re-renders the item fetched by identifier 7, renaming it
                            // to "account" and replacing the icon with the circular avatar and the
                            // description with the user's full name.
                            navDrawer.updateItem(
                                    ((PrimaryDrawerItem) navDrawer.getDrawerItem(7))
                                            .withName("Аккаунт")
                                            .withIcon(new BitmapDrawable(getResources(), bitmap))
                                            .withDescription(user.first_name + " " + user.last_name)
                            );
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {}

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {}
                    });

                    // The welcome message is shown only after an interactive login (true from
                    // onActivityResult), not on startup restore or logout.
                    if (welcomeMessage) {
                        Snackbar.make(
                            findViewById(android.R.id.content),
                            user.first_name + ", добро пожаловать!",
                            Snackbar.LENGTH_LONG
                        ).show();
                    }
                }
            });
        } else {
            navDrawer.updateItem(
                    ((PrimaryDrawerItem) navDrawer.getDrawerItem(7))
                            .withName("Авторизация")
                            .withIcon(R.drawable.ic_account)
                            .withDescription(null)
            );
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The VK SDK gets the result first. Only when it returns false, meaning the result isn't a
        // VK auth result, are the superclass and the billing checkout given the result.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                // User passed Authorization
                res.save();
                vkAuthUpdateProfileButton(true);
            }

            @Override
            public void onError(VKError error) {
                // User didn't pass Authorization
                Snackbar.make(findViewById(android.R.id.content), "Для авторизации необходимо разрешить доступ приложению", Snackbar.LENGTH_LONG).show();
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
            mCheckout.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (this.navDrawer.isDrawerOpen()) {
            this.navDrawer.closeDrawer();
        } else {
            // voteTime stores a Unix time in seconds after which the review prompt may appear, or
            // -1 for never. The default of 0 means a first back press always shows the dialog.
            SharedPreferences settings = getSharedPreferences("bestCook", Context.MODE_PRIVATE);
            final int voteTime = settings.getInt("voteTime", 0);
            final int thisTime = (int) (System.currentTimeMillis() / 1000L);

            // For example, voteTime 0 and thisTime 1,700,000,000 shows the dialog, while -1 or any
            // future timestamp falls through to the normal back behaviour.
            if (voteTime > -1 && voteTime < thisTime) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Every dialog button finishes the activity, and the dialog can't be cancelled, so
                // the back press ends in exit once the user picks an option.
                builder.setMessage("Нам очень важен каждый отзыв, благодаря им мы можем сделать приложение еще лучше.\nОставьте отзыв в Google Play!")
                        .setCancelable(false)
                        .setPositiveButton("Оставить отзыв", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Writing -1 stops any future prompt before the store page is
                                // opened.
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt("voteTime", -1);
                                editor.apply();

                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse("market://details?id=ru.brarovel.bestcook"));
                                startActivity(i);

                                MainActivity.this.finish();
                            }
                        })
                        .setNeutralButton("Напомнить позже", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SharedPreferences.Editor editor = settings.edit();
                                // Postpones the prompt by 3600 seconds, so back presses during the
                                // next hour close the screen without asking again.
                                editor.putInt("voteTime", thisTime + 3600);
                                editor.apply();
                                dialog.cancel();
                                MainActivity.this.finish();
                            }
                        })
                        .setNegativeButton("Нет, спасибо", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SharedPreferences.Editor editor = settings.edit();
                                // Declining also stores -1, so this choice and leaving a review
                                // both stop the prompt for good.
                                editor.putInt("voteTime", -1);
                                editor.apply();
                                MainActivity.this.finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means the options menu is never shown.
        return false;
    }

    @Override
    protected void onDestroy() {
        // Stops the checkout started in onCreate, releasing its billing connection along with the
        // activity.
        mCheckout.stop();
        super.onDestroy();
    }

    @Override
    public void setToolbarTitle(String title) {
        // The given text goes into the toolbar subtitle, leaving the title itself unchanged.
        this.toolbar.setSubtitle(title);
    }

    @Override
    public void drawerSelect(long position) {
        // The value is a drawer item identifier, not a list position; selecting it also fires the
        // item's click listener, which switches the fragment.
        this.navDrawer.setSelection(position);
    }

    @Override
    public void showNetworkProgress() {
        this.networkProgress.show();
    }

    @Override
    public void showRecipesFragmentWithTag(int tag) {
        // FILTER_APPLY is static and shared, so it is cleared first to leave exactly one active
        // tag. The catalog fragment created by drawerSelect(2) then starts with that filter.
        RecipesFragment.FILTER_APPLY.clear();
        RecipesFragment.FILTER_APPLY.add(tag);

        drawerSelect(2);
    }

    @Override
    public void hideNetworkProgress() {
        this.networkProgress.hide();
    }
}
