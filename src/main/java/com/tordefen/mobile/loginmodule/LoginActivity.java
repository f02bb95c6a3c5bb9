package com.tordefen.mobile.loginmodule;

import android.support.v4.app.FragmentManager;

import com.tordefen.mobile.appframework.ui.CobraBaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 * There is nothing special here, it is essentialy a container for the {@link LoginFragment}.
 * See {@link CobraBaseActivity} to understand what this activity supports.
 * Note that we set {@link #shoPushNotifications} field to <code>false</code>.
 */
@EActivity(resName = "activity_login")
public class LoginActivity extends CobraBaseActivity {

    public LoginActivity() {
        // Push notifications are turned off for this activity.
        this.shoPushNotifications = false;
    }

    @AfterViews
    public void buildView() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The tag check stops a second login fragment being added when the activity is recreated
        // and the fragment manager has already restored it.
        if (fragmentManager.findFragmentByTag("login_fragment")==null)
            fragmentManager.beginTransaction().add(R.id.login_container, new LoginFragment_(), "login_fragment").commit();
    }

}
