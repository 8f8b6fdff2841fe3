package ru.brarovel.bestcook.Utils;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ru.brarovel.bestcook.MainActivity;

/**
 * Base of MainActivity's fragments: context and callback are set when attached,
 * onActivityCreated(MainActivity) is called once the activity exists.
 */
public abstract class MainFragment extends Fragment {
    protected Context context;
    protected MainViewCallback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.callback = (MainViewCallback) context;
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onActivityCreated((MainActivity) getActivity());
    }

    protected abstract void onActivityCreated(MainActivity activity);
}
