/*
 * Shows a shipment's cargo as a two-level expandable list built from locally stored ship units,
 * their lines and packed items. groups and children are parallel lists: children entry i holds the
 * rows of group i, so each group adds exactly one child list. A message replaces the list when
 * there are no groups at all.
 */
package com.galvirix.ilm.newpark.fleet_driver.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.models.PackedItems;
import com.galvirix.ilm.newpark.models.ShipUnitLine;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.models.ShipmentUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cargo of the shipment named by the extra SHIPMENT_ID, as stored by the shipment sync: one
 * group per ship unit with its ship unit lines, and a last group with the packed items.
 */
public class CargoDetailsActivityDriver extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cargo_details);
        setUpActionBar((Toolbar) findViewById(R.id.toolbar), getResources().getString(R.string.driver_cargo_details));

        String shipmentId = getIntent().getStringExtra("SHIPMENT_ID");
        // The shipment must already be stored locally; get(0) throws when no row matches.
        Shipment shipment = Shipment.find(Shipment.class, "shipment_id=?", shipmentId).get(0);
        ((TextView) findViewById(R.id.landing_page_shipment_id)).setText(shipment.getShipmentXId());

        List<Map<String, String>> groups = new ArrayList<>();
        List<List<Map<String, String>>> children = new ArrayList<>();
        for (ShipmentUnit shipmentUnit : ShipmentUnit.find(ShipmentUnit.class, "shipment_id=?", shipmentId)) {
            // The group title is the ship unit gid, and the detail joins count, weight and volume,
            // e.g. "Count: 3   Weight: 120   Volume: 4" with those labels.
            groups.add(row(shipmentUnit.getShipUnitGid(),
                    getResources().getString(R.string.driver_cargo_count) + ": " + shipmentUnit.getShipUnitCount()
                            + "   " + getResources().getString(R.string.driver_cargo_weight) + ": " + shipmentUnit.getTotalWeight()
                            + "   " + getResources().getString(R.string.driver_cargo_volume) + ": " + shipmentUnit.getTotalVolume()));
            List<Map<String, String>> lines = new ArrayList<>();
            for (ShipUnitLine shipUnitLine : shipmentUnit.getChildList()) {
                lines.add(row(shipUnitLine.getItemDescription(),
                        getResources().getString(R.string.driver_cargo_items) + ": " + shipUnitLine.getPackagedItemCount()
                                + "   " + getResources().getString(R.string.driver_cargo_packages) + ": " + shipUnitLine.getPackagingUnitCount()));
            }
            // Added even when empty, so a unit without lines keeps the group and child indices
            // aligned.
            children.add(lines);
        }
        List<PackedItems> packedItems = PackedItems.find(PackedItems.class, "shipment_id=?", shipmentId);
        // The packed-items group is added after all unit groups, so it is always last. It appears
        // only when there are packed items, with their count as its detail.
        if (packedItems.size() > 0) {
            groups.add(row(getResources().getString(R.string.driver_packed_items), String.valueOf(packedItems.size())));
            List<Map<String, String>> items = new ArrayList<>();
            for (PackedItems packedItem : packedItems) {
                items.add(row(packedItem.getPackagedItemGid(),
                        getResources().getString(R.string.driver_cargo_hazardous) + ": " + packedItem.getIsHazardous()));
            }
            children.add(items);
        }

        // Shown only when there are neither ship units nor packed items.
        findViewById(R.id.no_cargo_tv).setVisibility(groups.size() > 0 ? View.GONE : View.VISIBLE);
        // These keys must match the ones row() writes; at both levels the title goes to text1 and
        // the detail to text2.
        String[] from = {"title", "detail"};
        int[] to = {android.R.id.text1, android.R.id.text2};
        ((ExpandableListView) findViewById(R.id.cargo_list)).setAdapter(new SimpleExpandableListAdapter(this,
                groups, android.R.layout.simple_expandable_list_item_2, from, to,
                children, android.R.layout.simple_list_item_2, from, to));
    }

    /**
     * Builds one list entry in the key/value form SimpleExpandableListAdapter reads.
     */
    private Map<String, String> row(String title, String detail) {
        Map<String, String> row = new HashMap<>();
        row.put("title", title);
        row.put("detail", detail);
        return row;
    }
}
