/*
 * Adapts a list of Option objects into rows showing a label and a check glyph. The glyph is
 * visible and the row uses the primary color for checked options; unchecked options use the
 * default text color. Colors come from the hosting activity's configuration.
 */
package com.tordefen.mobile.alertmodule;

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
        this.resource = resource;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout row;

        // A fresh row is inflated on every call and convertView is not reused. With a null root,
        // the layout attributes on the row's root element are not applied against the parent.
        row = (RelativeLayout)inflater.inflate(resource, null);
        // Every item in the list must be an Option, or this cast throws.
        Option opt = (Option)getItem(position);

        CobraAppLib_ appLib = CobraAppLib_.getInstance_(null);

        TextView txtName = (TextView)row.findViewById(R.id.option_label);
        txtName.setText(opt.getLabel());
        txtName.setTypeface(appLib.getAppFont());

        TextView txtcheck = (TextView)row.findViewById(R.id.option_status);
        txtcheck.setTypeface(appLib.getAppIconsFont());

        if(opt.isChecked()){
            txtcheck.setVisibility(View.VISIBLE);
            // The context passed to the constructor must be an AlertActivity_, or these casts
            // throw ClassCastException.
            txtName.setTextColor(((AlertActivity_) context).appConfig().getPrimaryColor());
            txtcheck.setTextColor(((AlertActivity_) context).appConfig().getPrimaryColor());
        }
        else {
            // INVISIBLE rather than GONE keeps the check's space, so unchecked rows keep the same
            // layout.
            txtcheck.setVisibility(View.INVISIBLE);
            txtName.setTextColor(((AlertActivity_) context).appConfig().getDefaultTextColor());
        }

        return row;
    }
}
