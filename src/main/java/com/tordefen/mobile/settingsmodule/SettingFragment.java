/*
 * Screen for picking one value from a list chosen by the current_list argument: language, distance
 * units, time format or date format. onCreate reads the stored value for that list, and initView
 * builds Option entries and checks the one that matches it. Tapping a row checks only that row and
 * sets its value on pp. The save button calls pp.save(); for languages it first shows an info
 * dialog whose result then closes the screen, while other lists close at once. Closing goes
 * through the MainFragment_ tagged main_fragment.
 */
package com.tordefen.mobile.settingsmodule;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.AppLocale;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(resName = "fragment_setting")
public class SettingFragment extends CobraBaseFragment {
    @ViewById(resName = "title")
    TextView titleView;

    /**
     * Values of the current_list argument; any other value matches no case, so the list stays
     * empty and the title is left unchanged.
     */
    public static final int _LANGUAGES_LIST = 1;
    public static final int _UNITS_LIST = 2;
    public static final int _TIME_LIST = 3;
    public static final int _DATE_LIST = 4;


    @ViewById(resName = "button_cancel")
    AppCompatButton buttonCancel;
    @ViewById(resName = "button_save")
    AppCompatButton buttonSave;

    @ViewById(resName = "setting_layout")
    LinearLayout settingLayout;


    /**
     * Recreated on each tap so the list redraws with the new checks.
     */
    public OptionListAdapter optionListAdapter;
    /**
     * Backing list shared with the adapter, so checks set on these entries show in the rows.
     */
    List currentOptionList = new ArrayList();
    /**
     * Value of the selected entry; it starts empty and is replaced in onCreate and on each tap.
     */
    String current_value = "";
    Prefs pp = null;

    public SettingFragment() {
        // Keeps this instance, and the fields below, across configuration changes.
        setRetainInstance(true);
        pp = Prefs.getAppPrefs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments holding current_list; getInt returns 0 when the key is missing, and 0
        // matches no case.
        switch (getArguments().getInt("current_list")) {
            case _LANGUAGES_LIST:
                current_value = pp.getAppLanguage();
                break;
            case _UNITS_LIST:
                current_value = pp.getDistanceUnits();
                break;
            case _TIME_LIST:
                current_value = pp.getTimeFormat();
                break;
            case _DATE_LIST:
                current_value = pp.getDateFormat();
                break;
        }
    }

    @AfterViews
    public void initView() {
        // Both buttons get the primary color as their background tint, and save also gets it as
        // its text color.
        buttonCancel.setSupportBackgroundTintList(ColorStateList.valueOf(appLib.getAppConfig().getPrimaryColor()));
        buttonSave.setSupportBackgroundTintList(ColorStateList.valueOf(appLib.getAppConfig().getPrimaryColor()));
        buttonSave.setTextColor(appLib.getAppConfig().getPrimaryColor());

        // Cleared because initView can run again on the retained instance, which would otherwise
        // add every entry twice.
        currentOptionList.clear();

        // A null stored value becomes the not_set text, so the equals checks below don't throw,
        // and no entry is checked unless its value is exactly that text.
        if (current_value == null)
            current_value = getString(R.string.not_set);
        switch (getArguments().getInt("current_list")) {
            case _LANGUAGES_LIST:
                AppLocale[] lang_list = appLib.getSupportedLocales();

                for (int i = 0; i < lang_list.length; i++) {
                    // One entry per supported locale, with the label for display and the code as
                    // value; it is checked when the code equals the stored value.
                    currentOptionList.add(new Option(lang_list[i].getLabel(), lang_list[i].getCode(), current_value.equals(lang_list[i].getCode())));
                }
                titleView.setText(getString(R.string.item_language_title));
                break;
            case _UNITS_LIST:
                titleView.setText(getString(R.string.item_distance_and_speed_title));
                // For example, a stored value of mi, mph gives two entries with only the second
                // one checked.
                currentOptionList.add(new Option(Prefs.getUnitLabel("km, km/h"), "km, km/h", current_value.equals("km, km/h")));
                currentOptionList.add(new Option(Prefs.getUnitLabel("mi, mph"), "mi, mph", current_value.equals("mi, mph")));
                break;
            case _TIME_LIST:
                titleView.setText(getString(R.string.item_time_title));
                currentOptionList.add(new Option("12h", "12h", current_value.equals("12h")));
                currentOptionList.add(new Option("24h", "24h", current_value.equals("24h")));
                break;
            case _DATE_LIST:
                titleView.setText(getString(R.string.item_date_title));
                currentOptionList.add(new Option("dd/MM/yyyy", "dd/MM/yyyy", current_value.equals("dd/MM/yyyy")));
                currentOptionList.add(new Option("MM/dd/yyyy", "MM/dd/yyyy", current_value.equals("MM/dd/yyyy")));
                currentOptionList.add(new Option("yyyy-MM-dd", "yyyy-MM-dd", current_value.equals("yyyy-MM-dd")));
                break;
        }
        final ListView listView = (ListView)getView().findViewById(R.id.options_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Unchecking every entry first leaves exactly one entry checked after the tap.
                for (int i = 0; i < optionListAdapter.getCount(); i++) {
                    ((Option) optionListAdapter.getItem(i)).setChecked(false);
                }

                ((Option) currentOptionList.get(position)).setChecked(true);

                // The tapped value is set on pp for the current list; pp.save() is called only
                // from saveClick.
                current_value = ((Option) optionListAdapter.getItem(position)).getValue();
                switch(getArguments().getInt("current_list"))
                {
                    case _LANGUAGES_LIST:
                        pp.setAppLanguage(current_value);
                        break;
                    case _UNITS_LIST:
                        pp.setDistanceUnits(current_value);
                        break;
                    case _TIME_LIST:
                        pp.setTimeFormat(current_value);
                        break;
                    case _DATE_LIST:
                        pp.setDateFormat(current_value);
                        break;
                }

                // A new adapter over the same list makes the ListView redraw with the new marks.
                optionListAdapter = new OptionListAdapter(getActivity(), R.layout.option_row_item, currentOptionList);
                listView.setAdapter(optionListAdapter);
            }
        });

        optionListAdapter = new OptionListAdapter(getActivity(), R.layout.option_row_item, currentOptionList);
        listView.setAdapter(optionListAdapter);


        // The app font is applied only when the layout was bound.
        if (settingLayout != null)
            applyAppFontToViewGroup(settingLayout);
    }

    /**
     * Empty handler; attaching a click listener makes the layout clickable, so taps on it end here
     * instead of reaching views behind it.
     */
    @Click(resName = "setting_layout")
    public void layoutClicked() {

    }

    @Click(resName = "button_cancel")
    public void cancelClick() {
        // Finds the main screen by its tag; if it is absent, nothing happens and this screen stays
        // open.
        MainFragment_ main = (MainFragment_)getActivity().getSupportFragmentManager().findFragmentByTag("main_fragment");
        if(main!=null)
        {
            main.fillList();
            main.closeSettingFragment();
        }
    }

    @Click(resName = "button_save")
    public void saveClick() {
        // Persists the values that taps set on pp, then either shows the info dialog for languages
        // or closes the screen.
        pp.save();

        if(getArguments().getInt("current_list") == _LANGUAGES_LIST) {
            // Request code 795 links this dialog to onActivityResult, which closes the screen once
            // the dialog reports back.
            CobraDialogFragment infoDialog = CobraDialogFragment.buildAlertDialog(
                    SettingFragment.this,
                    795,
                    getString(R.string.info),
                    getString(R.string.set_notify_language_changed),
                    false,
                    getString(R.string.bt_ok));
            infoDialog.show(getFragmentManager(), "change_lang_info");
        } else {
            cancelClick();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the language dialog's code 795 is handled here, by closing the screen; all other
        // codes go to the parent.
        if(requestCode == 795)
            cancelClick();
        else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
