/*
 * Shows delivery tickets for one type and en-route status, both taken from intent extras, in two
 * tabs: "By DT" and "By Item". The TabLayout and the ViewPager drive each other. A page listener
 * moves the tab indicator, and a tab listener moves the page. The By Item fragment reports filter
 * choices through OnItemUpdated, which queries DeliveryTicket rows and pushes them back into that
 * fragment. Adapters call callBack to open the details screen for a shipment. The pager adapter
 * updates the two fragment fields in instantiateItem, so they always point at the instances
 * actually on screen.
 */
package com.galvirix.ilm.newpark.mud_engineer.activities;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.models.DeliveryTicket;
import com.galvirix.ilm.newpark.mud_engineer.fragments.ByDTExpandFragment;
import com.galvirix.ilm.newpark.mud_engineer.fragments.ByItemExpandFragment;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.List;

public class EnRouteActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, AdapterCallback, ByItemExpandFragment.UpdateItemListener {


    private ViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    /**
     * Both fields are replaced in instantiateItem by whatever instances the pager really attaches.
     */
    ByDTExpandFragment byDTFragment;
    ByItemExpandFragment byItemFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_bound_en_route);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        setUpActionBar((Toolbar) findViewById(R.id.toolbar), "NEWPARK");

        // Both fragments are created here for the pager adapter, which swaps in any restored
        // ones. The activity keeps them so OnItemUpdated can reach the By Item tab directly.
        byDTFragment = new ByDTExpandFragment();
        byItemFragment = new ByItemExpandFragment();

        // The order of these tab labels must match the page positions in getItem: 0 is By DT and 1
        // is By Item.
        CharSequence[] fragments = {"By DT", "By Item"};
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        for (CharSequence fragment : fragments) {
            tabLayout.addTab(tabLayout.newTab().setText(fragment));
        }
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        if (viewPagerAdapter == null) {
            viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        }

        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // The first child of the TabLayout is its strip of tab views. Giving it a 2 px wide grey
        // drawable as a middle divider draws a thin line between the two tabs.
        LinearLayout linearLayout = (LinearLayout)tabLayout.getChildAt(0);
        linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getResources().getColor(R.color.galvirix_grey));
        drawable.setSize(2, 1);
        linearLayout.setDividerDrawable(drawable);

        // AND add tabs selected listener



        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // when tab selected, change showing fragment
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Any exception while filling the header is printed, and the header fields after the
        // failing one are left unset.
        try {
            ((TextView)findViewById(R.id.tv_en_route)).setText(
                    String.format("%s -> %s", getIntent().getStringExtra("type"), getIntent().getStringExtra("en_route_status")));
            // This guard covers only the next statement. The prefix is removed for display, so
            // "NRCORP.R12" is shown as "R12".
            if(getIntent().hasExtra("rig_id") && getIntent().getStringExtra("rig_id")!=null)
            ((TextView)findViewById(R.id.tv_rig_id)).setText(getIntent().getStringExtra("rig_id").replace("NRCORP.",""));
            ((TextView)findViewById(R.id.tv_rig_name)).setText(getIntent().getStringExtra("rig_name"));
            ((TextView)findViewById(R.id.tv_project_number)).setText(getIntent().getStringExtra("project_number"));
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void callBack(String currentSelected, String enRouteStatus) {
        // The shipment id and status are passed under the extra keys "shipment_id" and
        // "enroute_status".
        Intent intent = new Intent(EnRouteActivity.this, MudEngShipmentDetailsActivity.class);
        intent.putExtra("shipment_id", currentSelected);
        intent.putExtra("enroute_status", enRouteStatus);
        startActivity(intent);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning false means no navigation item is shown as selected.
        return false;
    }

    @Override
    public void OnItemUpdated(CharSequence item) {
        // "Select Item" means no item filter, so every ticket of this type and status is returned.
        // Any other value also matches item_description. The status extra is stored without its
        // prefix, so "ENROUTE" is matched as "NRCORP.ENROUTE". Grouping by item_id yields one row
        // per item.
        List<DeliveryTicket> deliveryTickets =
                item.equals("Select Item")?
                        Select.from(DeliveryTicket.class)
                                .where(Condition.prop("type").eq(getIntent().getStringExtra("type")),
                                        Condition.prop("en_route_status").eq("NRCORP."+getIntent().getStringExtra("en_route_status")))
                                .groupBy("item_id").list()
                        :
                        Select.from(DeliveryTicket.class)
                                .where(Condition.prop("type").eq(getIntent().getStringExtra("type")),
                                        Condition.prop("en_route_status").eq("NRCORP."+getIntent().getStringExtra("en_route_status")),
                                        Condition.prop("item_description").eq(item))
                                .groupBy("item_id").list()
                ;
        // This reaches the fragment the pager attached, because instantiateItem keeps
        // byItemFragment current.
        byItemFragment.setAdapter(deliveryTickets);
    }

    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

        ViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * The pager's state adapter calls this only when it has no restored fragment for the
         * position, so the fields may not be what ends up shown.
         */
        @Override
        public Fragment getItem(int i) {
            //return 'Fragment' according to position
            if (i == 0) {
                return byDTFragment;
            } else if (i == 1) {
                return byItemFragment;
            } else return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment that the fragment manager restored, not the one
            // from getItem. Storing it keeps OnItemUpdated aimed at the visible page.
            Object fragment = super.instantiateItem(container, position);
            if (position == 0) {
                byDTFragment = (ByDTExpandFragment) fragment;
            } else if (position == 1) {
                byItemFragment = (ByItemExpandFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // This count must stay equal to the number of tabs and to the cases handled in
            // getItem.
            return 2;
        }


    }
}
