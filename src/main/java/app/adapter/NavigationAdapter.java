/*
 * Fills a list widget with rows built from a fixed string array. Each new view gets one navigation
 * row, and its description label is cached in a holder attached as the view's tag. Recycled views
 * skip inflation and lookup, so only the label text changes per position.
 */
package app.adapter;

import app.resources2.LayoutIds;
import app.resources2.ViewIds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class NavigationAdapter extends BaseAdapter {

    private final Context context;
    private String[] items;

    public NavigationAdapter(Context context, String[] items)
    {
        super();
        this.context = context;
        this.items = items;
    }

    @Override
    public String getItem(int position)
    {
        if (this.getCount() > position)
        {
            return items[position];
        }
        else
        {
            return null;
        }
    }

    @Override
    public int getCount()
    {
        if (items != null)
        {
            return items.length;
        } else
        {
            return 0;
        }
    }

    @Override
    public long getItemId(int position)
    {
        // Row ids are the positions themselves. -1 marks a position past the end, and with a null
        // array every position counts as past the end.
        if (this.getCount() > position)
        {
            return position;
        } else
        {
            return -1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(LayoutIds.item_navigation, null);
            ViewHolder holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(ViewIds.txt_description);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        String item = getItem(position);

        // A null item leaves the label as it was, so a recycled row keeps the text of its earlier
        // position.
        if (item != null)
        {
            holder.label.setText(item);
        }

        return convertView;
    }

    public class ViewHolder{
        public TextView label;
    }
}
