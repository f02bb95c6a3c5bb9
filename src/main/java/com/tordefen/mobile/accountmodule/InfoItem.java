/*
 * A row view that inflates info_item into itself and shows a label and its value, both set in the
 * app font from the shared app library.
 */
package com.tordefen.mobile.accountmodule;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;

public class InfoItem extends LinearLayout {

    public InfoItem(Context ctx, String label, String value) {
        super(ctx);
        init(label, value);
    }

    private void init(String label, String value) {
        CobraAppLib appLib = CobraAppLib_.getInstance_(null);
        // inflate attaches the layout to this LinearLayout, so the two TextViews are found as its
        // own children.
        inflate(getContext(), R.layout.info_item, this);
        ((TextView)findViewById(R.id.info_item_field)).setText(label);
        ((TextView)findViewById(R.id.info_item_value)).setText(value);
        ((TextView)findViewById(R.id.info_item_field)).setTypeface(appLib.getAppFont());
        ((TextView)findViewById(R.id.info_item_value)).setTypeface(appLib.getAppFont());
    }

}
