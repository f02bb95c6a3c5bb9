/*
 * Holds one selectable entry: a display label, a value, and a checked flag that OptionListAdapter
 * reads to style each row.
 */
package com.tordefen.mobile.alertmodule;

public class Option {

    private String label;
    private String value;
    private Boolean status;

    public Option(String label, String value, Boolean status) {
        super();
        this.label = label;
        this.value = value;
        this.status = status;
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

    public void setValue(String value) {
        this.value = value;
    }

    public void setChecked(Boolean status) {
        this.status = status;
    }

    /**
     * Unboxes the stored Boolean, so a null status throws NullPointerException.
     */
    public boolean isChecked() {
        return status;
    }

}
