/*
 * Holds a display label, a value and a checked flag, each of which can be changed after
 * construction.
 */
package com.tordefen.mobile.missionsmodule;

public class Option
{

    private String label;
    private String value;
    /**
     * Stored as a Boolean object. isChecked unboxes it, so passing null to the constructor or to
     * setChecked makes isChecked throw NullPointerException.
     */
    private Boolean status;

    public Option(String label_, String value_, Boolean status_)
    {
        label = label_;
        value = value_;
        status = status_;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label_)
    {
        label = label_;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value_)
    {
        value = value_;
    }

    public void setChecked(Boolean status_)
    {
        status = status_;
    }

    public boolean isChecked()
    {
        return status.booleanValue();
    }
}
