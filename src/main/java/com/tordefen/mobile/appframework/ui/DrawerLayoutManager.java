/*
 * Operations on an optional right-side drawer: check whether it exists or is open, open or close
 * it, and set a Fragment as its content.
 */
package com.tordefen.mobile.appframework.ui;

import android.support.v4.app.Fragment;

public interface DrawerLayoutManager {

    boolean hasRightDrawer();

    boolean isRightDrawerOpened();

    void closeRightDrawer();

    void openRightDrawer();

    void setRightDrawerContent(Fragment fragment);

}
