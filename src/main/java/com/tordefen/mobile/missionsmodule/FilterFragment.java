/*
 * Shows one filter picker for the missions screen, chosen by the "current_list" argument: a
 * single-choice list of four mission states, or a calendar for a from or to date. The pick is held
 * in current_value and current_label, which either a list click or a calendar day selection sets.
 * Save hands the list kind, label and value to the fragment tagged "missions_fragment" and asks it
 * to close this picker; cancel only asks it to close. initView reads the bound buttons, title and
 * calendar, so it has to run after the views exist.
 */
package com.tordefen.mobile.missionsmodule;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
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

@EFragment(R.layout.fragment_filter_missions)
public class FilterFragment extends CobraBaseFragment {

    @ViewById(R.id.button_save)
    AppCompatButton buttonSave;

    @ViewById(R.id.button_cancel)
    AppCompatButton buttonCancel;

    @ViewById(R.id.setting_layout)
    LinearLayout settingLayout;

    @ViewById(R.id.title)
    TextView titleView;

    @ViewById(R.id.calendar)
    MaterialCalendarView calendar;

    /**
     * Values for the "current_list" argument, which selects the picker shown and is passed back
     * unchanged on save.
     */
    public static final int _STATUS_LIST = 1;
    public static final int _DATE_LIST_FROM = 2;
    public static final int _DATE_LIST_TO = 3;

    List currentOptionList = new ArrayList<Option>();
    public OptionListAdapter optionListAdapter;
    /**
     * Value and label of the current pick, handed to the missions fragment on save; they stay
     * empty until the user picks something.
     */
    String current_value = "";
    String current_label = "";
    Prefs pp;

    public FilterFragment() {
        super();
        // Retaining the instance keeps the current pick and option list across activity recreation
        // instead of resetting them.
        this.setRetainInstance(true);
        this.pp = Prefs.getAppPrefs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null here; the fragment expects to be created with a
        // "current_list" argument.
        int current_list = getArguments().getInt("current_list");
        switch (current_list) {
            case _STATUS_LIST:
                current_value = "";
                current_label = "";
                break;
        }

    }

    @AfterViews
    public void initView() {

        // Both buttons are tinted with the app's primary color, and the save text is set to the
        // same color.
        buttonCancel.setSupportBackgroundTintList(ColorStateList.valueOf(appLib.getAppConfig()
                .getPrimaryColor()));
        buttonSave.setSupportBackgroundTintList(ColorStateList.valueOf(appLib.getAppConfig()
                .getPrimaryColor()));

        buttonSave.setTextColor(appLib.getAppConfig()
                .getPrimaryColor());
        // Clearing first keeps options from piling up when the views are rebuilt on a retained
        // instance.
        currentOptionList.clear();

        // Only a null value becomes the "not set" text; an empty string is left as it is.
        if (current_value == null) {
            current_value = getString(R.string.not_set);
        }
        final SimpleDateFormat df_label = new SimpleDateFormat("yyyy-MM-dd");
        Typeface custom_font = CobraAppLib_.getInstance_(null).getAppIconsFont();
        TextDrawable textDrawable1 = new TextDrawable(this.getActivity());
        textDrawable1.setText("y");
        textDrawable1.setTextColor(Color.WHITE);
        textDrawable1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        if (custom_font != null)
            textDrawable1.setTypeface(custom_font);

        // Days outside the shown month are drawn only when decorated, and are disabled.
        calendar.setShowOtherDates(MaterialCalendarView.SHOW_DECORATED_DISABLED);

        TextDrawable iconR = new TextDrawable(this.getActivity());
        TextDrawable iconL = new TextDrawable(this.getActivity());
        iconR.setTypeface(CobraAppLib_.getInstance_(null).getFleetAppIconsFont());
        iconL.setTypeface(CobraAppLib_.getInstance_(null).getFleetAppIconsFont());
        iconL.setText("B");
        // The right arrow starts with a blank glyph; the month listener below swaps in a glyph
        // once the month changes.
        iconR.setText(" ");
        calendar.setLeftArrowMask(iconL);
        calendar.setRightArrowMask(iconR);

        calendar.setWeekDayFormatter(new ArrayWeekDayFormatter(getResources().getTextArray(R.array.days_for_calendar)));

        // Days before the current contract's activation date cannot be selected.
        calendar.state().edit().setMinimumDate(getCurrentContract().activationDate).commit();

        // Computes the last day of the current month as the upper bound: on 15 March, adding a
        // month gives 15 April, setting day 1 gives 1 April, and subtracting a day gives 31 March.
        GregorianCalendar maximiz = (GregorianCalendar) GregorianCalendar.getInstance();
        maximiz.add(Calendar.MONTH, 1);
        maximiz.set(Calendar.DAY_OF_MONTH, 1);
        maximiz.add(Calendar.DAY_OF_MONTH, -1);

        calendar.state().edit().setMaximumDate(maximiz).commit();

        calendar.setSelectionColor(Color.WHITE);

        calendar.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // A date pick stores the same "yyyy-MM-dd" text as both value and label, so a date
                // filter has no separate display text.
                current_value = current_label = df_label.format(date.getDate());
                // Removing every decorator before adding the new one leaves only the latest picked
                // day marked.
                calendar.removeDecorators();
                calendar.addDecorator(new EventDecorator(Color.RED, date.getDate()));

            }
        });

        calendar.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                //noinspection ConstantConditions
                TextDrawable iconR = new TextDrawable(FilterFragment.this.getActivity());
                iconR.setTypeface(CobraAppLib_.getInstance_(null).getFleetAppIconsFont());
                iconR.setText("C");
                calendar.setRightArrowMask(iconR);
            }
        });

        final int current_list = getArguments().getInt("current_list");
        // The status list fills four fixed options, none checked, and hides the calendar; the two
        // date lists leave the option list empty and show the calendar instead.
        switch (current_list) {
            case _STATUS_LIST:
                titleView.setText(getString(R.string.item_status_title));
                currentOptionList.add(new Option(getString(R.string.missions_missions_state_noniniziata), "NON_INIZIATA", false));
                currentOptionList.add(new Option(getString(R.string.missions_missions_state_iniziata), "INIZIATA", false));
                currentOptionList.add(new Option(getString(R.string.missions_missions_state_incompletamento), "IN_COMPLETAMENTO", false));
                currentOptionList.add(new Option(getString(R.string.missions_missions_state_completa), "COMPLETA", false));
                calendar.setVisibility(View.GONE);
                break;
            case FilterFragment._DATE_LIST_FROM:
                titleView.setText(getString(R.string.item_datefrom_title));
                calendar.setVisibility(View.VISIBLE);
                break;

            case _DATE_LIST_TO:
                calendar.setVisibility(View.VISIBLE);
                titleView.setText(getString(R.string.item_dateto_title));
                break;
        }

        final ListView listViewCity = (ListView) getView().findViewById(R.id.options_list);
        listViewCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Unchecking every option before checking the clicked one keeps the list
                // single-choice.
                for (int i = 0; i < optionListAdapter.getCount(); i++)
                    ((Option) optionListAdapter.getItem(i)).setChecked(false);

                ((Option) currentOptionList.get(position)).setChecked(true);
                current_value = ((Option) optionListAdapter.getItem(position)).getValue();
                current_label = ((Option) optionListAdapter.getItem(position)).getLabel();

                // The adapter is rebuilt so the check marks redraw; saving and restoring the list
                // state keeps the scroll position instead of jumping back to the top.
                Parcelable state = listViewCity.onSaveInstanceState();

                optionListAdapter = new OptionListAdapter(getActivity(), R.layout.option_row_item, currentOptionList);
                listViewCity.setAdapter(optionListAdapter);

                listViewCity.onRestoreInstanceState(state);
            }
        });

        optionListAdapter = new OptionListAdapter(getActivity(), R.layout.option_row_item, currentOptionList);
        listViewCity.setAdapter(optionListAdapter);

        // Applies the app font to every view under the layout; skipped when that layout is absent.
        if (settingLayout != null)
            applyAppFontToViewGroup(settingLayout);
    }

    @Click(R.id.button_cancel)
    public void cancelClick() {
        // The missions fragment is looked up by tag; if it is not found, the click does nothing.
        MissionsFragment_ mainFragment = (MissionsFragment_) getActivity().getSupportFragmentManager().findFragmentByTag("missions_fragment");
        if (mainFragment != null) {
            mainFragment.closeSettingFragment();
        }
    }

    @Click(R.id.button_save)
    public void saveClick() {
        MissionsFragment_ mainFragment = (MissionsFragment_) getActivity().getSupportFragmentManager().findFragmentByTag("missions_fragment");
        if (mainFragment != null) {
            // The list kind is read again from the arguments, so the receiver knows which filter
            // the label and value belong to.
            mainFragment.fillList(getArguments().getInt("current_list"), current_label, current_value);
            mainFragment.closeSettingFragment();
        }
    }


    // Consumes clicks on the layout background.
    @Click(R.id.setting_layout)
    public void layoutClicked() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with request code 795 closes the picker like cancel; any other code goes to the
        // base class.
        if (requestCode == 795)
            cancelClick();
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks one chosen day on the calendar; shouldDecorate matches only that day.
     */
    private class EventDecorator implements DayViewDecorator {

        private int color;
        private HashSet<CalendarDay> dates;

        public EventDecorator(int color, Date dates) {
            this.color = color;
            // The single Date is wrapped as a CalendarDay in a set, so shouldDecorate is a plain
            // membership test.
            ArrayList<CalendarDay> _dates = new ArrayList<>();
            _dates.add(new CalendarDay(dates));
            this.dates = new HashSet<>(_dates);
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return dates.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {

            // On Lollipop and later the day gets a background drawable and black text; earlier
            // versions get only primary-colored text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setBackgroundDrawable(ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.calendar_event_day));
                view.addSpan(new ForegroundColorSpan(Color.BLACK));
            } else {
                view.addSpan(new ForegroundColorSpan(FilterFragment.this.appConfig().getPrimaryColor()));
            }
        }
    }

}
