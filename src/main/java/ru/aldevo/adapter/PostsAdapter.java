/*
 * Feeds a ListView from a list of posts, one row per post, reusing the row views the list hands
 * back. Each row shows the name and sets two marker icons from the post's flags and the global
 * paid state in AppUtils.
 */
package ru.aldevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.aldevo.aldevoII.R;
import ru.aldevo.model.Post;
import ru.aldevo.util.AppUtils;

/**
 * List adapter for posts: the post's name, a pro mark for unpaid users, and an arrow for a post
 * that opens a nested list rather than an article.
 */
public class PostsAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<Post> posts;

    public PostsAdapter(Context context, ArrayList<Post> posts) {
        this.posts = posts;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Object getItem(int position) {
        return posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, not a value taken from the post.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.item_post, parent, false);
        }
        Post post = posts.get(position);
        ((TextView) view.findViewById(R.id.tvName)).setText(post.name);
        // The pro icon shows only when isPro is exactly 1 and AppUtils.isPayed is false. Any other
        // isPro value, or a paid user, hides it.
        view.findViewById(R.id.ivPro).setVisibility(post.isPro == 1 && !AppUtils.isPayed ? View.VISIBLE : View.GONE);
        // An isHtml of 1 hides the arrow. Any other value, including 0, shows it.
        view.findViewById(R.id.ivArrow).setVisibility(post.isHtml == 1 ? View.GONE : View.VISIBLE);
        return view;
    }
}
