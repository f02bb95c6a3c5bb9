/*
 * Wires the main screen's views to this activity's fields. onCreate points the static notifier at
 * this activity's own notifier while init_ registers the activity and injects appLib, then puts
 * the old notifier back and sets activity_main. Every setContentView overload fires that notifier,
 * which calls onViewChanged to look up the drawer, toolbar and menu list, hook menu clicks and
 * finally call buildView.
 */
package com.tordefen.mobile.navigationmodule;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.MenuItem;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of MainActivity: injects appLib, sets the layout, binds the views and the
 * menu's item click, then runs buildView. NavigationModule opens this class.
 */
public final class MainActivity_
    extends MainActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Has this activity as its only listener, because the static current notifier points at it
     * just while init_ runs.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current, so it can be restored once
        // super.onCreate has finished.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This runs after super.onCreate, so views are bound and buildView runs only after the
        // superclass's onCreate has completed.
        setContentView(R.layout.activity_main);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast. A missing id gives null, and a view of another type throws
        // ClassCastException at the caller's explicit cast.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        main_drawer = ((DrawerLayout) hasViews.internalFindViewById(R.id.main_drawer));
        main_toolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.main_toolbar));
        main_menu = ((ListView) hasViews.internalFindViewById(R.id.main_menu));
        // The click listener is attached only when the layout has main_menu. The drawer and
        // toolbar fields stay null without any check if their ids are absent.
        if (main_menu!= null) {
            main_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter must hold appframework MenuItem objects, or this cast throws
                    // when an item is clicked.
                    MainActivity_.this.menuItemClicked(((MenuItem) parent.getAdapter().getItem(position)));
                }

            }
            );
        }
        buildView();
    }

}
