package com.galvirix.ilm.newpark.models;

import android.graphics.drawable.Drawable;

/**
 * One row of the navigation drawer: a title and its icon.
 */
public class DrawerItem {

    private String title;
    private Drawable icon;

    public DrawerItem(String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
