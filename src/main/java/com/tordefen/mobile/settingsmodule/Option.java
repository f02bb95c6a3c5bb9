/*
 * Holder for one selectable entry: a display label, the value it stands for, and whether it is
 * currently checked.
 */
package com.tordefen.mobile.settingsmodule;

public class Option {
    private String label;

    private String value;

    private Boolean status;

    public Option(String _label, String _value, Boolean _status) {
        label = _label;
        value = _value;
        status = _status;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String _value) {
        value = _value;
    }

    public void setChecked(Boolean check) {
        status = check;
    }

    /**
     * Unboxes status, so a null status throws NullPointerException.
     */
    public boolean isChecked() {
        return status;
    }
}
