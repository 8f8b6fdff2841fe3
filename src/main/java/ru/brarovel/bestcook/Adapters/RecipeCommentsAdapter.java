/*
 * Binds a JSON array of comments to rows that show the date in bold, the author's name and
 * circular avatar, and the message. Authors are looked up in a separate JSON object keyed by "U"
 * followed by the comment's user_id, so the two inputs must agree for a comment to show its
 * author. Every row shares the long-click listener from the constructor.
 */
package ru.brarovel.bestcook.Adapters;

import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.brarovel.bestcook.R;
import ru.brarovel.bestcook.Utils.CircleTransform;

public class RecipeCommentsAdapter extends RecyclerView.Adapter<RecipeCommentsAdapter.ViewHolder> {
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView author;
        TextView date;
        TextView comment;
        ImageView avatar;

        ViewHolder(View itemView) {
            super(itemView);
            author = itemView.findViewById(R.id.author);
            date = itemView.findViewById(R.id.date);
            comment = itemView.findViewById(R.id.comment);
            avatar = itemView.findViewById(R.id.avatar);
        }
    }

    /**
     * Comments are read by position. users maps "U"-prefixed user ids to objects holding "name"
     * and "photo".
     */
    private JSONArray comments;
    private JSONObject users;
    private View.OnLongClickListener callBack;

    public RecipeCommentsAdapter(JSONArray comments, JSONObject users, View.OnLongClickListener callBack) {
        this.comments = comments;
        this.users = users;
        this.callBack = callBack;
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item_list, parent, false);
        // Attached once per inflated view, so the listener must find the comment from the view it
        // receives.
        v.setOnLongClickListener(callBack);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        try {
            JSONObject comment = comments.getJSONObject(i);

            // Html.fromHtml without flags is deprecated from API 24 (N), hence the version check.
            // Both branches show the date in bold.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                viewHolder.date.setText(Html.fromHtml(("<b>"+comment.getString("date_insert")+"</b>"), Html.FROM_HTML_MODE_COMPACT));
            } else {
                viewHolder.date.setText(Html.fromHtml("<b>"+comment.getString("date_insert")+"</b>"));
            }

            // The key is "U" plus user_id, so user_id 42 becomes "U42". A missing user throws
            // after the date is set, leaving the author, avatar and message unchanged for this
            // bind.
            JSONObject user = users.getJSONObject("U"+comment.getString("user_id"));

            // The "photo" value is loaded as a full address, without a base address, and cropped
            // to a circle.
            Picasso.get().load(user.getString("photo")).transform(new CircleTransform()).into(viewHolder.avatar);
            viewHolder.author.setText(user.getString("name"));
            viewHolder.comment.setText(comment.getString("message"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return comments.length();
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, as getItemId returns it unchanged.
        return position;
    }
}
