/*
 * Shows a label and value pair by inflating info_item into this LinearLayout. Everything is set
 * once from the constructor: the label in the app font and the value in its bold style.
 */
package com.tordefen.mobile.alertmodule;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;

public class InfoItem extends LinearLayout{
	public InfoItem(Context ctx, String label, String value){
		super(ctx);
		 init(label,value);
	}
	
	private void  init(String label, String value){
		CobraAppLib appLib = CobraAppLib_.getInstance_(null);
		// Inflating with this as the root attaches the layout's views as children, which is what
		// lets the findViewById calls below locate them.
		inflate(getContext(),R.layout.info_item,this);
		((TextView) findViewById(R.id.info_item_field)).setText(label);
		TextView info_item_value = (TextView) findViewById(R.id.info_item_value);
		info_item_value.setText(value);
		info_item_value.setTypeface(appLib.getAppFont(),Typeface.BOLD);
		((TextView) findViewById(R.id.info_item_field)).setTypeface(appLib.getAppFont());
	}		
}
