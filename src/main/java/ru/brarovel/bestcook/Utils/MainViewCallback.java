package ru.brarovel.bestcook.Utils;

/**
 * What the fragments of MainActivity ask of it.
 */
public interface MainViewCallback {
    void setToolbarTitle(String title);

    void drawerSelect(long position);

    void showNetworkProgress();

    void hideNetworkProgress();

    void showRecipesFragmentWithTag(int tag);
}
