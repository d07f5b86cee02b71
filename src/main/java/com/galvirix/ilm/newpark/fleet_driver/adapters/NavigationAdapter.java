/*
 * Renders navigation drawer entries, with each row showing a DrawerItem's icon and title, and
 * forwards taps to the supplied NavigationItemClickListener as a position index. The list
 * reference is kept as passed in, so those positions index the caller's own list.
 */
package com.galvirix.ilm.newpark.fleet_driver.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvirix.ilm.newpark.NavigationItemClickListener;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.models.DrawerItem;

import java.util.List;

public class NavigationAdapter extends RecyclerView.Adapter<NavigationAdapter.ItemViewHolder> {

    private List<DrawerItem> navDrawerItemArrayList;
    private Context context;

    private NavigationItemClickListener navigationItemClickListener;

    public NavigationAdapter(Context context, List<DrawerItem> navDrawerItemArrayList, NavigationItemClickListener navigationItemClickListener) {
        this.context = context;
        this.navDrawerItemArrayList = navDrawerItemArrayList;
        this.navigationItemClickListener = navigationItemClickListener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A fresh inflater is taken from the stored context for each new row; rows are inflated
        // without attaching so that the RecyclerView can add them itself.
        LayoutInflater inflater = LayoutInflater.from(context);
        return new ItemViewHolder(inflater.inflate(R.layout.drawer_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        DrawerItem mNavItem = navDrawerItemArrayList.get(position);
        holder.logo.setImageDrawable(mNavItem.getIcon());
        holder.title.setText(mNavItem.getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the bound position is passed, and the listener must map it back to its own
                // item list.
                navigationItemClickListener.itemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return navDrawerItemArrayList.size();
    }

    /**
     * Holds the icon and title views, looked up once per inflated row so that binding does not
     * repeat the lookups.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView logo;
        private TextView title;

        ItemViewHolder(View itemView) {
            super(itemView);
            this.logo = (ImageView) itemView.findViewById(R.id.nav_drawer_item_logo);
            this.title = (TextView) itemView.findViewById(R.id.nav_drawer_item_title);
        }

    }
}
