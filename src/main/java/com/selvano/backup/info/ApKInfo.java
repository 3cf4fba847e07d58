/*
 * Holds one installed app's icon, display name and package name, each with a getter and setter and
 * no checks.
 */
package com.selvano.backup.info;

import android.graphics.drawable.Drawable;

/**
 * One installed app as ApKInfoProvider reads it: icon, name and package name.
 */
public class ApKInfo {
    private Drawable icon;
    private String name;
    private String packname;

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Phone.row calls equals on this value, so each item in the app list needs a package name set.
     */
    public String getPackname() {
        return packname;
    }

    public void setPackname(String packname) {
        this.packname = packname;
    }
}
