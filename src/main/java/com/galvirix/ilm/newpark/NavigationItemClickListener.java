/*
 * Callback invoked with the position of a tapped navigation item.
 */
package com.galvirix.ilm.newpark;

public interface NavigationItemClickListener {
    void itemClick(Integer itemPosition);
}
