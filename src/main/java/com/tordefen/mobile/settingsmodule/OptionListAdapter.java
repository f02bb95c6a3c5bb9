/*
 * Draws Option entries as rows of the given layout, with the label in the app font and a status
 * mark in the icon font. A checked entry shows the mark and colors both texts with the primary
 * color; an unchecked one hides the mark and uses the default text color.
 */
package com.tordefen.mobile.settingsmodule;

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

    private int resource;

    private LayoutInflater inflater;

    private Context context;

    /**
     * The context must be a SettingsActivity_, because getView casts it to read colors.
     */
    public OptionListAdapter(Context ctx, int resourceId, List objects) {
        super(ctx, resourceId, objects);
        resource = resourceId;
        inflater = LayoutInflater.from(ctx);
        context = ctx;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call, with no parent, and returned in place of the
        // convertView passed in.
        convertView = (RelativeLayout)inflater.inflate(resource, null);
        Option opt = (Option) getItem(position);
        CobraAppLib_ appLib = CobraAppLib_.getInstance_(null);
        TextView txtName = (TextView) convertView.findViewById(R.id.option_label);
        txtName.setText(opt.getLabel());
        txtName.setTypeface(appLib.getAppFont());
        TextView txtcheck = (TextView) convertView.findViewById(R.id.option_status);
        txtcheck.setTypeface(appLib.getAppIconsFont());
        if (opt.isChecked()) {
            txtcheck.setVisibility(View.VISIBLE);
            txtName.setTextColor(((SettingsActivity_) context).appConfig().getPrimaryColor());
            txtcheck.setTextColor(((SettingsActivity_) context).appConfig().getPrimaryColor());
        } else {
            // INVISIBLE rather than GONE keeps the mark's space in the row layout.
            txtcheck.setVisibility(View.INVISIBLE);
            txtName.setTextColor(((SettingsActivity_) context).appConfig().getDefaultTextColor());
        }
        return convertView;
    }
}
