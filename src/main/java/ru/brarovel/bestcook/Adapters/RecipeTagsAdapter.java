/*
 * Shows a list of recipe tags as bold names, with one click listener attached to every row view.
 * Until setItems is called the list is empty and nothing shows.
 */
package ru.brarovel.bestcook.Adapters;

import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.brarovel.bestcook.R;

public class RecipeTagsAdapter extends RecyclerView.Adapter<RecipeTagsAdapter.ViewHolder> {
    private ArrayList<RecipeAdapter.RecipeTag> tags = new ArrayList<>();
    private View.OnClickListener onClickListener;

    public RecipeTagsAdapter(View.OnClickListener listener) {
        this.onClickListener = listener;

        setHasStableIds(true);
    }

    /**
     * The given list is kept by reference, not copied, and every row is redrawn.
     */
    public void setItems(ArrayList<RecipeAdapter.RecipeTag> tags) {
        this.tags = tags;
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tagName;

        ViewHolder(View item) {
            super(item);
            tagName = item.findViewById(R.id.textView10);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.recipe_tag_item_list, parent, false);
        // The same listener serves every tag row; it receives the clicked row view.
        item.setOnClickListener(onClickListener);
        return new ViewHolder(item);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        RecipeAdapter.RecipeTag tag = tags.get(position);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.tagName.setText(Html.fromHtml("<b>" + tag.getName() + "</b>", Html.FROM_HTML_MODE_COMPACT));
        } else {
            holder.tagName.setText(Html.fromHtml("<b>" + tag.getName() + "</b>"));
        }
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    /**
     * Ids equal positions, matching setHasStableIds(true) in the constructor.
     */
    @Override
    public long getItemId(int position) { return position; }
}
