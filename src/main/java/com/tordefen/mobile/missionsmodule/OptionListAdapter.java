/*
 * Renders each Option as a row built from the layout resource passed to the constructor, with the
 * label in the app font and a status glyph in the icon font. A checked option shows the status and
 * colors both texts with the primary color. An unchecked option hides the status and uses the
 * default text color. Colors come from the hosting MissionsActivity_'s appConfig, so the context
 * must be that activity.
 */
package com.tordefen.mobile.missionsmodule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;

import java.util.List;

public class OptionListAdapter extends ArrayAdapter {
    private LayoutInflater inflater;
    private int resource;
    private Context context;

    public OptionListAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
        this.resource=resource;
        this.inflater=LayoutInflater.from(context);
        this.context=context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row and ignores convertView, so nothing carries over from a
        // recycled row.
        RelativeLayout row = (RelativeLayout)inflater.inflate(resource, null);
        Option opt = (Option)getItem(position);
        CobraAppLib_ appLib = CobraAppLib_.getInstance_(null);

        TextView txtName = (TextView)row.findViewById(R.id.option_label);
        txtName.setText(opt.getLabel());
        txtName.setTypeface(appLib.getAppFont());
        TextView txtcheck = (TextView)row.findViewById(R.id.option_status);
        txtcheck.setTypeface(appLib.getAppIconsFont());

        if(opt.isChecked()) {
            txtcheck.setVisibility(View.VISIBLE);
            // The context cast ties the adapter to MissionsActivity_; any other context throws
            // ClassCastException here.
            txtName.setTextColor(((MissionsActivity_)context).appConfig().getPrimaryColor());
            txtcheck.setTextColor(((MissionsActivity_)context).appConfig().getPrimaryColor());
        }else{
            // INVISIBLE keeps the status view's space in the layout, and its color is left unset
            // because it is not shown.
            txtcheck.setVisibility(View.INVISIBLE);
            txtName.setTextColor(((MissionsActivity_)context).appConfig().getDefaultTextColor());
        }

        return row;
    }
}
