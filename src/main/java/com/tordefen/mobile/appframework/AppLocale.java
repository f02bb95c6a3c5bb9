package com.tordefen.mobile.appframework;

/**
 * A language the app offers: its code (e.g. "en") and the label shown for it.
 */
public class AppLocale {
    private String code;
    private String label;

    /**
     * Both fields are set only here and have no setters, so an instance never changes.
     */
    public AppLocale(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
