/*
 * Lets a list adapter hand the selected id and its en-route status back to its host.
 * EnRouteActivity implements it by opening the shipment details screen.
 */
package com.galvirix.ilm.newpark.mud_engineer.activities;

public interface AdapterCallback {
    void callBack(String currentSelected, String enRouteStatus);
}
