/*
 * After the views are bound, buildView sets up the toolbar and both drawers, adds the dashboard
 * fragment when none is present and fills the left menu from getMenuItems. A tap in that menu goes
 * to menuItemClicked, which starts the chosen module's activity. The right drawer is driven
 * through the DrawerLayoutManager methods: it stays locked closed until setRightDrawerContent
 * stores a fragment in rightDrawerFragment, which hasRightDrawer and openRightDrawer then read.
 * Module lookups go through appLib, and their exceptions are logged rather than thrown.
 */
package com.tordefen.mobile.navigationmodule;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.DrawerLayoutManager;
import com.tordefen.mobile.appframework.ui.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

/**
 * Main screen after login. It shows the dashboard module's fragment, a main menu in the left
 * drawer built from the menu items of the available modules, and an optional right drawer whose
 * content another module sets.
 */
@EActivity(resName = "activity_main")
public class MainActivity extends CobraBaseActivity implements DrawerLayoutManager {

    /**
     * Log tag for the lookups below that can fail.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Bound by id to the field name; the three views are used from buildView on.
     */
    @ViewById
    DrawerLayout main_drawer;

    @ViewById
    AppToolbar main_toolbar;

    @ViewById
    ListView main_menu;

    /**
     * Null until setRightDrawerContent runs; the right drawer's checks read it.
     */
    private Fragment rightDrawerFragment;

    @AfterViews
    public void buildView() {
        // The title and left button are changed after configure, so these values win over anything
        // configure sets.
        main_toolbar.configure(this, false);
        main_toolbar.setTitle(getString(R.string.app_name));
        // The toolbar's left button opens the main menu instead of closing this screen.
        main_toolbar.getBackButton().setText(R.string.main_menu_button);
        main_toolbar.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main_drawer.openDrawer(GravityCompat.START);
            }
        });
        // The right drawer stays closed until a module gives it content.
        main_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Checks by tag so the dashboard is added only once; when the activity is recreated, the
        // fragment manager already holds the earlier one.
        if (fragmentManager.findFragmentByTag("dashboard_fragment") == null) {
            try {
                CobraUIModule dashboardModule = appLib.getModuleWithName("DashboardModule");
                // A missing module or fragment leaves main_content empty with no error; an
                // exception is logged instead.
                Fragment dashboard = dashboardModule == null ? null : dashboardModule.getFragment();
                if (dashboard != null)
                    fragmentManager.beginTransaction().add(R.id.main_content, dashboard, "dashboard_fragment").commit();
            } catch (Exception e) {
                Log.e(TAG, "Cannot load the dashboard module", e);
            }
        }

        // Menu items are read once here, so items that modules change later show up only after
        // buildView runs again.
        main_menu.setAdapter(new MenuAdapter(this, getMenuItems()));
    }

    /**
     * The visible menu items of every available module, in the order the modules are listed.
     */
    private List<MenuItem> getMenuItems() {
        List<MenuItem> items = new ArrayList<>();
        // Items follow the module order from the configuration, and each module's items keep their
        // own order.
        for (String moduleName : appConfig().getAvailableModules()) {
            try {
                CobraUIModule module = appLib.getModuleWithName(moduleName);
                // A null module or null array adds nothing; an exception from one module drops
                // only that module's items.
                MenuItem[] moduleItems = module == null ? null : module.getMenuItems(this);
                if (moduleItems != null) {
                    for (MenuItem item : moduleItems) {
                        // Hidden items are left out; visible but disabled items stay and are shown
                        // disabled by MenuAdapter.
                        if (item.isVisible())
                            items.add(item);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "No menu items from " + moduleName + ": " + e);
            }
        }
        return items;
    }

    /**
     * Opens the activity of the item's module, passing the item's extras.
     */
    @ItemClick(resName = "main_menu")
    void menuItemClicked(MenuItem item) {
        // The drawer closes before the lookup, so it closes even when the activity cannot be
        // opened.
        main_drawer.closeDrawer(GravityCompat.START);
        try {
            CobraUIModule module = appLib.getModuleWithName(item.getModuleName());
            // An unknown module name makes getActivityClass throw a NullPointerException, which
            // the catch logs.
            Intent intent = new Intent(this, module.getActivityClass());
            if (item.getExtras() != null)
                intent.putExtras(item.getExtras());
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Cannot open " + item.getModuleName(), e);
        }
    }

    @Override
    public boolean hasRightDrawer() {
        return rightDrawerFragment != null;
    }

    @Override
    public boolean isRightDrawerOpened() {
        return main_drawer.isDrawerOpen(GravityCompat.END);
    }

    @Override
    public void closeRightDrawer() {
        main_drawer.closeDrawer(GravityCompat.END);
    }

    @Override
    public void openRightDrawer() {
        // Without content the call does nothing, in line with the drawer lock set in buildView.
        if (hasRightDrawer())
            main_drawer.openDrawer(GravityCompat.END);
    }

    @Override
    public void setRightDrawerContent(Fragment fragment) {
        rightDrawerFragment = fragment;
        // Replaces any fragment already in the right drawer; the unlock below then lets the drawer
        // be swiped open too.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_right_drawer, fragment).commit();
        main_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
    }

    /**
     * One row per menu item: the module's icon view and the item's title.
     */
    private class MenuAdapter extends ArrayAdapter<MenuItem> {

        MenuAdapter(Context context, List<MenuItem> items) {
            // Resource id 0, as getView builds each row in code and never inflates one.
            super(context, 0, items);
        }

        @Override
        public boolean isEnabled(int position) {
            // A disabled item's row takes no clicks, so menuItemClicked is not called for it.
            return getItem(position).isEnabled();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItem item = getItem(position);
            // convertView is ignored: each call builds a fresh row with 16 dp padding on all
            // sides.
            int padding = dp(16);
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            View icon = item.getIcon();
            if (icon != null) {
                // A module's icon view is a single instance, so it leaves the row it was in.
                if (icon.getParent() != null)
                    ((ViewGroup) icon.getParent()).removeView(icon);
                // Icons are 32 dp square, with a 16 dp gap before the title.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(32), dp(32));
                lp.rightMargin = padding;
                row.addView(icon, lp);
            }
            TextView title = new TextView(getContext());
            title.setText(item.getTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setTextColor(appConfig().getDefaultTextColor());
            title.setEnabled(item.isEnabled());
            // The title text follows the app's configured colour and font.
            applyAppFontToTextView(title);
            row.addView(title);
            return row;
        }

        private int dp(int value) {
            return (int) Utils.getPixelDimensionByDip(value, getContext());
        }
    }
}
