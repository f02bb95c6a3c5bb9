/*
 * Mutable holder for one menu entry, with no validation: the setters store references as given,
 * and nested MenuItem arrays form a tree of entries through subMenuItems.
 */
package com.tordefen.mobile.appframework.ui;

import android.os.Bundle;
import android.view.View;

/**
 * An entry of the main menu, optionally holding sub menu items.
 */
public class MenuItem {
    //region attributes
    private String moduleName;          // Name of the module that creates this option in the menu.
    private String title;
    /**
     * Icon and accessory are View instances, so each item holds live views tied to the Context
     * that created them.
     */
    private View icon;
    private View accessory;

    /**
     * May be null or empty; hasSubMenu treats both cases as having no children.
     */
    private MenuItem[] subMenuItems;
    private boolean enabled;
    private boolean visible;
    /**
     * level is stored as given and is never checked against the actual nesting depth.
     */
    private int level;

    // Extra data attached to this menu item
    private Bundle extras;
    //endregion

    //region constructors
    public MenuItem() {
    }

    /**
     * subMenuItems and extras are not set here and stay null until their setters are called; the
     * no-argument constructor leaves enabled and visible false and level 0.
     */
    public MenuItem(String module, String title, View icon, View accessory, boolean enabled, boolean visible, int level) {
        this.moduleName = module;
        this.title = title;
        this.icon = icon;
        this.accessory = accessory;
        this.enabled = enabled;
        this.level = level;
        this.visible = visible;
    }
    //endregion

    //region properties
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public View getIcon() {
        return icon;
    }

    public void setIcon(View icon) {
        this.icon = icon;
    }

    public View getAccessory() {
        return accessory;
    }

    public void setAccessory(View accessory) {
        this.accessory = accessory;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public MenuItem[] getSubMenuItems() {
        return subMenuItems;
    }

    public void setSubMenuItems(MenuItem[] subMenuItems) {
        this.subMenuItems = subMenuItems;
    }

    public boolean hasSubMenu() {
        return subMenuItems != null && subMenuItems.length > 0;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    //endregion

}
