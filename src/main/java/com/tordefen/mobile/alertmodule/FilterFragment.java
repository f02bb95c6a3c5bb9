/*
 * Fragment that lets the user choose one filter value, either a status from a fixed three-item
 * list or a date from a calendar, and returns the choice to the MaintenanceFragment_ that opened
 * it. The "current_list" argument picks the mode and the "name" argument is the fragment tag used
 * to find that parent. initView runs once the views are bound: it styles the buttons, limits the
 * calendar from the contract's activation date to the end of the current month, and fills the
 * option list. Taps on the list or the calendar update current_value and current_label, which
 * saveClick passes to fillList before closing; cancel only closes.
 */
package com.tordefen.mobile.alertmodule;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.prolificinteractive.materialcalendarview.format.ArrayWeekDayFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(resName = "fragment_filter")
public class FilterFragment extends CobraBaseFragment {

    /**
     * These view fields are assigned before initView runs and set back to null when the view is
     * destroyed.
     */
    @ViewById(resName = "title") TextView titleView;
    @ViewById(resName = "button_cancel") AppCompatButton buttonCancel;
    @ViewById(resName = "button_save") AppCompatButton buttonSave;
    @ViewById(resName = "setting_layout") LinearLayout settingLayout;
    @ViewById(resName = "calendar") MaterialCalendarView calendar;

    /**
     * Replaced by a new adapter on every list tap, so keep no long-lived reference to an old
     * instance.
     */
    public OptionListAdapter optionListAdapter;

    /**
     * Raw list holding Option rows; initView clears it first, so building the view again does not
     * duplicate entries.
     */
    List currentOptionList = new ArrayList<>();
    /**
     * current_value is the value handed to fillList and current_label the text shown for it; a
     * picked date puts the same yyyy-MM-dd string in both.
     */
    String current_value = "";
    String current_label = "";
    /**
     * Accepted values of the "current_list" argument; any other value leaves the title and list
     * empty.
     */
    public static final int _STATUS_LIST = 1;
    public static final int _DATE_LIST_FROM = 2;
    public static final int _DATE_LIST_TO = 3;
    Prefs pp;
	
    public FilterFragment() {
        // A retained fragment survives activity recreation, so the chosen value and label are kept
        // across a rotation.
        setRetainInstance(true);
        pp = Prefs.getAppPrefs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here, or this throws; status mode resets both fields to
        // empty, and the date modes leave them as they are.
        switch (getArguments().getInt("current_list")) {
            case _STATUS_LIST:
                current_value = "";
                current_label = "";
                break;
        }
    }

    @AfterViews
    public void initView() {
        buttonCancel.setSupportBackgroundTintList(ColorStateList.valueOf(appLib.getAppConfig().getPrimaryColor()));
        buttonSave.setSupportBackgroundTintList(ColorStateList.valueOf(appLib.getAppConfig().getPrimaryColor()));
        buttonSave.setTextColor(appLib.getAppConfig().getPrimaryColor());
        currentOptionList.clear();
        if (current_value == null)
            current_value = getString(R.string.not_set);

        // Uses the default locale and is captured by the date listener below, so every picked date
        // is formatted the same way.
        final SimpleDateFormat df_label = new SimpleDateFormat("yyyy-MM-dd");

        final MaterialCalendarView widget = calendar;
        // Days outside the shown month appear only when a decorator marks them, and even then they
        // stay disabled.
        widget.setShowOtherDates(MaterialCalendarView.SHOW_DECORATED_DISABLED);


        TextDrawable iconR = new TextDrawable(getActivity());
        TextDrawable iconL = new TextDrawable(getActivity());
        iconR.setTypeface(CobraAppLib_.getInstance_(null).getFleetAppIconsFont());
        iconL.setTypeface(CobraAppLib_.getInstance_(null).getFleetAppIconsFont());
        iconL.setText("B");
        iconR.setText(" ");

        widget.setLeftArrowMask(iconL);
        widget.setRightArrowMask(iconR);
        widget.setWeekDayFormatter(new ArrayWeekDayFormatter(getResources().getTextArray(R.array.days_for_calendar)));
        // The earliest selectable day is the current contract's activation date.
        widget.state().edit().setMinimumDate(getCurrentContract().activationDate).commit();
        // last day of next month
        GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
        // For 15 March: adding a month gives 15 April, setting day 1 gives 1 April, and
        // subtracting a day gives 31 March, so the cap is the last day of the current month. On 31
        // January the month add clamps to the end of February, and the result is still 31 January.
        cal.add(Calendar.MONTH, 1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        widget.state().edit().setMaximumDate(cal).commit();
        // The selection highlight is drawn in white; the chosen day is marked by EventDecorator
        // instead.
        widget.setSelectionColor(Color.WHITE);

        widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // Picking a date overwrites any earlier choice, and both fields get the same
                // formatted string.
                current_value = current_label = df_label.format(date.getDate());

                // Clearing every decorator first keeps exactly one day marked.
                calendar.removeDecorators();
                calendar.addDecorator(new EventDecorator(Color.RED, date.getDate()));
            }
        });

        widget.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {

                // After any month change, the right arrow switches from the blank-text icon set in
                // initView to a glyph from the icon font; the left arrow is never changed here.
                TextDrawable iconR = new TextDrawable(getActivity());
                iconR.setTypeface(CobraAppLib_.getInstance_(null).getFleetAppIconsFont());
                iconR.setText("C");

                calendar.setRightArrowMask(iconR);
            }
        });




        switch (getArguments().getInt("current_list")) {
            case _STATUS_LIST:
                titleView.setText(getString(R.string.item_status_title));
                currentOptionList.add(new Option(getString(R.string.filter_scheduled), "SCHEDULED", false));
                currentOptionList.add(new Option(getString(R.string.filter_oncoming), "ONCOMING", false));
                currentOptionList.add(new Option(getString(R.string.filter_overdue), "OVERDUE", false));
                // Only status mode fills the list, so in the date modes the list stays empty and
                // the calendar is the only way to choose.
                widget.setVisibility(View.GONE);
                break;
            case _DATE_LIST_FROM:
                titleView.setText(getString(R.string.item_datefrom_title));
                widget.setVisibility(View.VISIBLE);
                break;
            case _DATE_LIST_TO:
                titleView.setText(getString(R.string.item_dateto_title));
                widget.setVisibility(View.VISIBLE);
                break;
        }

        ListView listViewCity;
        // Found through getView() instead of a bound field, so this needs the view to exist, which
        // holds once views are bound.
        listViewCity = (ListView) getView().findViewById(R.id.options_list);
        listViewCity.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Every row is unchecked and then the tapped one is checked, so at most one option
                // is selected.
                for (int index = 0; index < optionListAdapter.getCount(); index ++) {
                    ((Option) optionListAdapter.getItem(index)).setChecked(false);
                }
                ((Option) currentOptionList.get(i)).setChecked(true);
                current_value = ((Option) optionListAdapter.getItem(i)).getValue();
                current_label = ((Option) optionListAdapter.getItem(i)).getLabel();
                // rebuild the adapter while keeping the scroll position
                Parcelable state = listViewCity.onSaveInstanceState();
                optionListAdapter = new OptionListAdapter(getActivity(), R.layout.option_row_item, currentOptionList);
                listViewCity.setAdapter(optionListAdapter);
                listViewCity.onRestoreInstanceState(state);
            }
        });
        optionListAdapter = new OptionListAdapter(getActivity(), R.layout.option_row_item, currentOptionList);
        listViewCity.setAdapter(optionListAdapter);
        if (settingLayout != null) {
            applyAppFontToViewGroup(settingLayout);
        }
    }

    @Click(resName = "button_cancel")
    public void cancelClick() {
        getActivity().getSupportFragmentManager().getFragments();
        String tag = getArguments().getString("name");
        // The parent is found by the tag from the "name" argument and cast to
        // MaintenanceFragment_; if no fragment has that tag, nothing happens and this fragment
        // stays open.
        MaintenanceFragment_ mainFragment = (MaintenanceFragment_) getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        if (mainFragment != null)
            mainFragment.closeSettingFragment();
    }

    /**
     * Registering a click handler makes the layout clickable, so taps on it are consumed and do
     * not reach views behind it.
     */
    @Click(resName = "setting_layout")
    public void layoutClicked() {
    }

    @Click(resName = "button_save")
    public void saveClick() {
        String tag = getArguments().getString("name");
        MaintenanceFragment_ mainFragment = (MaintenanceFragment_) getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        if (mainFragment != null) {
            // The parent gets the mode, label and value together, then closes this fragment.
            mainFragment.fillList(getArguments().getInt("current_list"), current_label, current_value);
            mainFragment.closeSettingFragment();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for request code 795 closes the fragment as Cancel would, whatever the result
        // code; all other codes go to the base class.
        if (requestCode == 795)
            cancelClick();
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks exactly one calendar day, the one passed to the constructor.
     */
    private class EventDecorator implements DayViewDecorator {

        private int color;
        private HashSet<CalendarDay> dates;

        public EventDecorator(int color, Date date) {
            this.color = color;
            ArrayList<CalendarDay> days = new ArrayList<>();
            days.add(new CalendarDay(date));
            this.dates = new HashSet<>(days);
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return dates.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            // On Lollipop and later the day gets the event background with black text; on older
            // versions only the text is tinted with the primary color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setBackgroundDrawable(ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.calendar_event_day));
                view.addSpan(new ForegroundColorSpan(Color.BLACK));
            } else
                view.addSpan(new ForegroundColorSpan(appConfig().getPrimaryColor()));
        }
    }
}
