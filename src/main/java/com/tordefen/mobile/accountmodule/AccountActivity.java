/*
 * Builds the account screen once its views are bound. It sets up the toolbar, then reuses or adds
 * the contract list fragment under the tag "contract_fragment", and picks up any change-password
 * fragment already attached under "password_fragment". Reload and logout go to the contract
 * fragment. The password item adds the panel into its own container. The changePasswordFragment
 * field tracks that panel: close_password_fragment and Back both remove it and clear the field, so
 * the menu item can add a fresh panel only after the old one is gone.
 */
package com.tordefen.mobile.accountmodule;

import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

/**
 * Hosts the contract list and, over it, the change-password panel; its menu reloads the
 * contracts, opens the panel and logs out.
 */
@EActivity(resName = "activity_account")
@OptionsMenu(resName = "menu_account")
public class AccountActivity extends CobraBaseActivity {

    /** Glyph of the module in the fleet icon font (toolbar and main menu). */
    static final String MODULE_ICON = "p";

    @ViewById
    public AppToolbar account_logintoolbar;

    /**
     * Assigned in initViews, which must run before any menu item, because reloadButton and
     * logoutButton call it directly.
     */
    ContractContainerFragment_ contractFragment;

    /** Non-null while the change-password panel is shown. */
    ChangePasswordFragment_ changePasswordFragment;

    @AfterViews
    public void initViews() {
        account_logintoolbar.configure(this);
        account_logintoolbar.setTitle(getString(R.string.account_title));
        account_logintoolbar.setModuleIcon(MODULE_ICON);
        updateInfoBar();

        // Reuses the fragment the manager restored under this tag after a recreation, so only the
        // first creation adds one.
        contractFragment = (ContractContainerFragment_) getSupportFragmentManager().findFragmentByTag("contract_fragment");
        if (contractFragment == null) {
            contractFragment = new ContractContainerFragment_();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, contractFragment, "contract_fragment").commit();
        }
        // Picks up a password panel restored with the activity; it stays null when none is
        // attached, and that null is what Back and the menu item check.
        changePasswordFragment = (ChangePasswordFragment_) getSupportFragmentManager().findFragmentByTag("password_fragment");
    }

    /**
     * Plate and last update of the current contract in the toolbar's info bar.
     */
    public void updateInfoBar() {
        // Called from initViews before the fragments are set up, so it depends only on the toolbar
        // having been bound and on the current contract from the base class.
        Contract contract = getCurrentContract();
        account_logintoolbar.setPlate(contract.asset.plateNumber);
        account_logintoolbar.setLastUpdate(Utils.getLastUpdateString(contract.lastUpdateDate));
    }

    @OptionsItem(resName = "reload_button")
    void reloadButton() {
        contractFragment.forceReload();
    }

    @OptionsItem(resName = "change_password_button")
    void changePasswordButton() {
        // The null check stops a repeated tap from stacking a second panel in password_container.
        if (changePasswordFragment == null) {
            changePasswordFragment = new ChangePasswordFragment_();
            getSupportFragmentManager().beginTransaction().add(R.id.password_container, changePasswordFragment, "password_fragment").commit();
        }
    }

    @OptionsItem(resName = "logout_button")
    void logoutButton() {
        contractFragment.logoutCall();
    }

    public void close_password_fragment() {
        if (changePasswordFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(changePasswordFragment).commit();
            // Clearing the field after removal lets the next menu tap add a new panel and lets
            // Back fall through to the default behaviour.
            changePasswordFragment = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the change-password panel.
        if (changePasswordFragment != null) {
            close_password_fragment();
            return;
        }
        super.onBackPressed();
    }
}
