/*
 * Builds material-styled dialogs whose whole setup travels in the arguments Bundle: the static
 * factories pack title, content, button texts, the cancel flag and progress settings, and
 * onCreateDialog rebuilds a MaterialDialog from them each time the dialog is created. Button
 * presses and cancels are reported through onActivityResult, to the target fragment when one was
 * set and otherwise to the host activity. The instance is retained across configuration changes,
 * and onDestroyView keeps the retained dialog from closing when its view is torn down.
 */
package com.tordefen.mobile.appframework.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.tordefen.mobile.appframework.CobraAppLib_;

public class CobraDialogFragment extends DialogFragment {

    public static final String ARG_TITLE = "title";
    public static final String ARG_CONTENT = "content";
    public static final String ARG_POSITIVE_TEXT = "positiveText";
    public static final String ARG_NEGATIVE_TEXT = "negativeText";
    public static final String ARG_NEUTRAL_TEXT = "neutralText";
    public static final String ARG_SHOWPROGRESS = "showProgress";
    public static final String ARG_MAXVAL = "maxVal";
    public static final String ARG_CANCELABLE = "cancelable";
    public static final String ARG_SHOWMINMAX = "showMinMax";

    /**
     * The request code is stored in the arguments as well as in the target, so the result still
     * carries it when no target fragment exists.
     */
    public static final String ARG_REQUEST_CODE = "requestCode";

    /**
     * These result extras hold the DialogInterface constant of the pressed button and the fragment
     * tag, letting one onActivityResult tell apart several dialogs that share a request code.
     */
    public static final String EXTRA_BUTTON_PRESSED = "buttonPressed";
    public static final String EXTRA_DIALOG_TAG = "dialogTag";

    /**
     * Retaining the instance keeps the target and the arguments across rotation; onDestroyView
     * holds the matching dismiss handling.
     */
    public CobraDialogFragment() {
        setRetainInstance(true);
    }

    /**
     * Sets only the target fragment and the request code; no arguments Bundle is attached.
     */
    public static CobraDialogFragment build(Fragment callerFragment, final int requestCode) {
        CobraDialogFragment fragment = new CobraDialogFragment();
        fragment.setTargetFragment(callerFragment, requestCode);
        return fragment;
    }

    public static CobraDialogFragment buildAlertDialog(Fragment callerFragment, final int requestCode, String title, String content, boolean cancelable, String positiveButonText) {
        return build(callerFragment, requestCode, title, content, cancelable, false, false, 0, positiveButonText, null, null);
    }

    public static CobraDialogFragment buildProgressDialogIndeterminate(Fragment callerFragment, final int requestCode, String title, String content, boolean cancelable) {
        return build(callerFragment, requestCode, title, content, cancelable, true, false, 0, null, null, null);
    }

    /**
     * A max of 0 still ends up indeterminate here, because onCreateDialog treats maxVal 0 as
     * indeterminate.
     */
    public static CobraDialogFragment buildProgressDialog(Fragment callerFragment, final int requestCode, String title, String content, boolean cancelable, int max) {
        return build(callerFragment, requestCode, title, content, cancelable, true, true, max, null, null, null);
    }

    /**
     * Null texts are left out of the Bundle, so onCreateDialog can use containsKey to decide
     * whether to add the title, content or each button; the booleans and max are always stored.
     * callerFragment may be null, in which case results go to the activity with the stored request
     * code.
     */
    public static CobraDialogFragment build(Fragment callerFragment, final int requestCode, String title, String content, boolean cancelable, boolean progress, boolean showMinMax, int max, String positiveButonText, String negativeButonText, String neutralButonText) {
        CobraDialogFragment fragment = new CobraDialogFragment();
        if (callerFragment != null) fragment.setTargetFragment(callerFragment, requestCode);

        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_CODE, requestCode);

        if (title != null) args.putString(ARG_TITLE, title);
        if (content != null) args.putString(ARG_CONTENT, content);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        args.putBoolean(ARG_SHOWPROGRESS, progress);
        args.putInt(ARG_MAXVAL, max);
        args.putBoolean(ARG_SHOWMINMAX, showMinMax);

        if (positiveButonText != null) args.putString(ARG_POSITIVE_TEXT, positiveButonText);
        if (negativeButonText != null) args.putString(ARG_NEGATIVE_TEXT, negativeButonText);
        if (neutralButonText != null) args.putString(ARG_NEUTRAL_TEXT, neutralButonText);

        fragment.setArguments(args);
        // Applied to the fragment too, because DialogFragment.setCancelable governs whether the
        // dialog it shows can be cancelled.
        fragment.setCancelable(cancelable);

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        Bundle args = getArguments();
        if (args.containsKey(ARG_TITLE)) {
            builder.title(args.getString(ARG_TITLE));
            // The title takes the app's primary color and the positive button, further down, takes
            // its accent color, both read from the app configuration.
            builder.titleColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());
        }
        if (args.containsKey(ARG_CONTENT)) builder.content(args.getString(ARG_CONTENT));
        if (args.containsKey(ARG_CANCELABLE)) builder.cancelable(args.getBoolean(ARG_CANCELABLE));

        if (args.containsKey(ARG_POSITIVE_TEXT)) {
            builder.positiveText(args.getString(ARG_POSITIVE_TEXT));
            builder.positiveColor(CobraAppLib_.getInstance_(null).getAppConfig().getAccentColor());
        }
        if (args.containsKey(ARG_NEGATIVE_TEXT)) builder.negativeText(args.getString(ARG_NEGATIVE_TEXT));
        if (args.containsKey(ARG_NEUTRAL_TEXT)) builder.neutralText(args.getString(ARG_NEUTRAL_TEXT));

        // In progress mode, maxVal 0 gives an indeterminate spinner; maxVal 100 with showMinMax
        // true, for example, gives a determinate bar that shows its range.
        if (args.containsKey(ARG_SHOWPROGRESS)) {
            boolean showProgress = args.getBoolean(ARG_SHOWPROGRESS);
            if (showProgress){
                int maxVal=0;
                if (args.containsKey(ARG_MAXVAL)) maxVal=args.getInt(ARG_MAXVAL);
                if (maxVal==0){//indeterminate
                    builder.progress(true, maxVal);
                } else {
                    boolean minMax = false;
                    if (args.containsKey(ARG_SHOWMINMAX)) minMax=args.getBoolean(ARG_SHOWMINMAX);
                    builder.progress(false, maxVal, minMax);
                }
            }
        }

        // Each button builds an Intent with the pressed-button constant and this fragment's tag;
        // positive maps to RESULT_OK, negative to RESULT_CANCELED and neutral to
        // RESULT_FIRST_USER, so the receiver can tell them apart by result code.
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                Intent intent = new Intent();
                Bundle extras = new Bundle();
                extras.putInt(EXTRA_BUTTON_PRESSED, DialogInterface.BUTTON_POSITIVE);
                extras.putString(EXTRA_DIALOG_TAG, getTag());
                intent.putExtras(extras);
                if (getTargetFragment() != null){
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                } else {
                    // Without a target fragment the request code comes from the arguments,
                    // defaulting to 0, and the host activity must be a CobraBaseActivity or the
                    // cast throws.
                    int requestCode = getArguments().getInt(ARG_REQUEST_CODE, 0);
                    ((CobraBaseActivity) getActivity()).onActivityResult(requestCode, Activity.RESULT_OK, intent);
                }
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                Intent intent = new Intent();
                Bundle extras = new Bundle();
                extras.putInt(EXTRA_BUTTON_PRESSED, DialogInterface.BUTTON_NEGATIVE);
                extras.putString(EXTRA_DIALOG_TAG, getTag());
                intent.putExtras(extras);
                if (getTargetFragment() != null){
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
                } else {
                    int requestCode = getArguments().getInt(ARG_REQUEST_CODE, 0);
                    ((CobraBaseActivity) getActivity()).onActivityResult(requestCode, Activity.RESULT_CANCELED, intent);
                }
            }

            @Override
            public void onNeutral(MaterialDialog dialog) {
                Intent intent = new Intent();
                Bundle extras = new Bundle();
                extras.putInt(EXTRA_BUTTON_PRESSED, DialogInterface.BUTTON_NEUTRAL);
                extras.putString(EXTRA_DIALOG_TAG, getTag());
                intent.putExtras(extras);
                if (getTargetFragment() != null){
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_FIRST_USER, intent);
                } else {
                    int requestCode = getArguments().getInt(ARG_REQUEST_CODE, 0);
                    ((CobraBaseActivity) getActivity()).onActivityResult(requestCode, Activity.RESULT_FIRST_USER, intent);
                }
            }
        });
        return builder.build();
    }

    /**
     * Reports a cancel only when the dialog was built cancelable, with RESULT_CANCELED and a null
     * Intent, so receivers must null-check the data; a negative button press gives the same code
     * but carries extras.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        Bundle args = getArguments();
        if (args.containsKey(ARG_CANCELABLE)) {
            boolean cancelable = args.getBoolean(ARG_CANCELABLE);
            if (cancelable) {
                if (getTargetFragment() != null){
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                } else {
                    int requestCode = args.getInt(ARG_REQUEST_CODE, 0);
                    ((CobraBaseActivity) getActivity()).onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
                }
            }
        }
        super.onCancel(dialog);
    }

    @Override
    public void onDestroyView() {
        // A retained DialogFragment's dialog would otherwise send its dismiss message while the
        // view is destroyed on a configuration change, closing the dialog; clearing that message
        // keeps the dialog open after recreation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
