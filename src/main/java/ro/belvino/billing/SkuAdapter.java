/*
 * Binds a JSON array of products to list rows. Each product is itself a JSON array: index 2 is the
 * title, 3 the description and 4 the price, all in HTML. A null price hides the price view. Row
 * views are reused through a holder stored in the view's tag, and each bind restarts the row
 * animation.
 */
package ro.belvino.billing;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

import ro.belvino.android.legi.R;

public final class SkuAdapter extends BaseAdapter {
    private final JSONArray items;
    private LayoutInflater inflater;

    public SkuAdapter(android.support.v4.app.FragmentActivity activity, JSONArray items) {
        this.inflater = activity.getLayoutInflater();
        this.items = items;
    }

    @Override
    public final int getCount() {
        return items.length();
    }

    @Override
    public final Object getItem(int position) {
        try {
            // An element that is not an array gives null rather than an exception.
            return items.getJSONArray(position);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public final long getItemId(int position) {
        // Rows have no stable id, so the position serves as one.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        SkuViewHolder holder;
        // A new view is inflated only when none can be reused; its three TextViews are cached in
        // the tag so later binds skip findViewById.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_sku, parent, false);
            holder = new SkuViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            convertView.setTag(holder);
        } else {
            holder = (SkuViewHolder) convertView.getTag();
        }
        JSONArray item = (JSONArray) getItem(position);
        try {
            holder.title.setText(Html.fromHtml(item.getString(2)));
            holder.description.setText(Html.fromHtml(item.getString(3)));
            if (!item.isNull(4)) {
                holder.price.setText(Html.fromHtml(item.getString(4)));
            }
            // Visibility is set on every bind, so a reused view shows or hides the price to match
            // this row and not the previous one.
            holder.price.setVisibility(item.isNull(4) ? View.GONE : View.VISIBLE);
        } catch (JSONException ignored) {
        }
        // The animation runs on every bind, reused views included.
        convertView.startAnimation(AnimationUtils.loadAnimation(convertView.getContext(), R.anim.sku));
        return convertView;
    }

    final class SkuViewHolder {
        TextView description;
        TextView price;
        TextView title;

        private SkuViewHolder() {
        }
    }
}
