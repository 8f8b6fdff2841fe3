/*
 * Builds and shows a filter dialog that lists tags as checkable rows in a grid. The title comes
 * from element 0 of the JSON array, and the tag objects, each with "id" and "name", come from
 * element 1. Ticking a row adds or removes that tag's id directly in the caller's checkedTags
 * list, so the caller reads the result from its own list. OK passes the click to callBack. Clear
 * first removes this dialog's ids from the list and then calls callBack. Typing in the edit box
 * runs a case-insensitive name filter in the background, and the filter then swaps the adapter's
 * visible array.
 */
package ru.brarovel.bestcook.Dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.brarovel.bestcook.R;
import ru.brarovel.bestcook.Utils.GridAutofitLayoutManager;
import ru.brarovel.bestcook.Utils.GridSpacingItemDecoration;

public class FilterMenuDialog {

    /**
     * The JSON shape is read before anything is shown, so a missing title or tag array throws
     * JSONException and no dialog appears; checkedTags is kept by reference, not copied.
     */
    public FilterMenuDialog(Context ctx, final JSONArray jsonArr, DialogInterface.OnClickListener callBack, ArrayList<Integer> checkedTags) throws JSONException {
        View customLayout = LayoutInflater.from(ctx).inflate(R.layout.filter_menu_dialog, null);
        final FilterMenuAdapter adapter = new FilterMenuAdapter(jsonArr.getJSONArray(1), checkedTags);

        RecyclerView recyclerView = customLayout.findViewById(R.id.recyclerView);

        Integer count = GridAutofitLayoutManager.getDisplayColumns(ctx, 1);
        GridLayoutManager manager = new GridLayoutManager(ctx, count, GridLayoutManager.VERTICAL, false);
        // The decoration gets the same column count as the manager so its spacing lines up with
        // the grid.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(count, 15, true, 0));
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

        // AlertDialog dismisses itself after any button click, so OK needs no extra dismiss;
        // callBack runs on the dialog's click path.
        new AlertDialog.Builder(ctx)
                .setTitle(jsonArr.getString(0)).setView(customLayout)
                .setPositiveButton(android.R.string.ok, callBack)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setNeutralButton(R.string.filterClear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // If a tag object fails to parse midway, ids before it are already
                            // removed and callBack still runs below with the partly cleared list.
                            adapter.checkedTagsReset();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callBack.onClick(dialogInterface, i);
                    }
                }).create().show();

        // The watcher is attached after show(), which is fine because customLayout is the dialog's
        // content view and stays the same instance.
        EditText editBox = customLayout.findViewById(R.id.EditBox);
        editBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Filter.filter runs performFiltering off the UI thread and publishResults on it,
                // so rapid typing queues requests and the latest result is what stays shown.
                adapter.getFilter().filter(s);
            }
        });
    }


    /**
     * Rows come from filteredItems when it is non-empty and from items otherwise. A query that
     * matches nothing gives an empty result, so the full list shows: for example, "xyz" against
     * names "Salad" and "Soup" shows both rows.
     */
    private class FilterMenuAdapter extends RecyclerView.Adapter<FilterMenuAdapter.ViewHolder> implements Filterable {
        private JSONArray items, filteredItems;
        private MCAdapterFilter filter;
        private ArrayList<Integer> checkedTags;

        @Override
        public Filter getFilter() {
            // Built lazily once; it keeps the unfiltered items, so every query searches the full
            // list rather than the previous result.
            if (filter == null) {
                filter = new MCAdapterFilter(this, items);
            }
            return filter;
        }

        /**
         * Removes only ids that appear in this dialog's items, and remove(int) deletes by
         * position. Example: checkedTags [3, 7, 12] with item ids 3 and 12 becomes [7]. Only the
         * first occurrence of each id is removed.
         */
        void checkedTagsReset() throws JSONException {
            for (int i = 0; i < items.length(); i++) {
                int id = items.getJSONObject(i).getInt("id");
                int index = checkedTags.indexOf(id);

                if (index != -1)
                    checkedTags.remove(index);
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            CheckedTextView checkedTextView;

            ViewHolder(View view) {
                super(view);
                // android.R.layout.simple_list_item_multiple_choice uses a CheckedTextView with id
                // text1, which is why that id is looked up here.
                checkedTextView = view.findViewById(android.R.id.text1);
            }
        }

        FilterMenuAdapter(JSONArray jsonArr, ArrayList<Integer> checkedTags) {
            items = jsonArr;
            // Starting empty makes getItemCount and onBindViewHolder use the full items until a
            // filter publishes results.
            filteredItems = new JSONArray();
            this.checkedTags = checkedTags;
        }

        @NonNull
        @Override
        public FilterMenuDialog.FilterMenuAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
            return new FilterMenuAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final FilterMenuDialog.FilterMenuAdapter.ViewHolder viewHolder, int position) {
            try {
                // The array chosen here must match the one getItemCount used, or positions would
                // index the wrong array.
                JSONObject item = ((filteredItems.length() != 0) ? filteredItems : items).getJSONObject(position);
                final int id = item.getInt("id");
                viewHolder.checkedTextView.setText(item.getString("name"));
                // Holders are recycled, so the checked mark is always reset from checkedTags
                // rather than kept from a previous row.
                viewHolder.checkedTextView.setChecked(checkedTags.indexOf(id) != -1);
                // The listener is replaced on each bind so it captures this row's id, not the id
                // of a row the holder showed before.
                viewHolder.checkedTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The new state is the inverse of what is shown. Checking appends the id,
                        // and unchecking removes its first occurrence by index, so checkedTags and
                        // the mark stay in step.
                        boolean checked = !viewHolder.checkedTextView.isChecked();
                        if (checked) {
                            checkedTags.add(id);
                        } else {
                            int index = checkedTags.indexOf(id);
                            if (index != -1)
                                checkedTags.remove(index);
                        }
                        viewHolder.checkedTextView.setChecked(checked);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            // Kept in line with onBindViewHolder: a non-empty filtered array wins, otherwise the
            // full list is counted.
            if (filteredItems.length() != 0)
                return filteredItems.length();
            return items.length();
        }

        private class MCAdapterFilter extends Filter {
            private final FilterMenuAdapter adapter;
            private JSONArray items, filteredItems;

            private MCAdapterFilter(FilterMenuAdapter adapter, JSONArray items) {
                this.adapter = adapter;
                this.items = items;
                this.filteredItems = new JSONArray();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A fresh array per run means an array already published to the adapter is never
                // mutated by a later run on the worker thread.
                filteredItems = new JSONArray();
                FilterResults filterResults = new FilterResults();
                if (constraint.length() != 0) {
                    // Both sides are lowercased and trimmed, so " Sal" becomes "sal" and matches
                    // "Salad" via contains.
                    String testConstraint = constraint.toString().toLowerCase().trim();
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            JSONObject item = items.getJSONObject(i);
                            String title = item.getString("name").toLowerCase().trim();
                            if (title.contains(testConstraint))
                                filteredItems.put(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                filterResults.values = filteredItems;
                filterResults.count = filteredItems.length();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // Replaces the adapter's visible array and redraws everything; an empty result
                // falls back to the full list through the length checks above.
                adapter.filteredItems = (JSONArray) filterResults.values;
                adapter.notifyDataSetChanged();
            }
        }
    }

}
