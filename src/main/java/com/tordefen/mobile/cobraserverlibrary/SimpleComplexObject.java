package com.tordefen.mobile.cobraserverlibrary;

import java.util.List;

/**
 * An id with a list of child values, e.g. a secured object id with its tickets.
 */
public class SimpleComplexObject {

    private String id;
    private List<String> children;

    public SimpleComplexObject() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the stored list itself, so a caller's changes show in this object. It is null until
     * set.
     */
    public List<String> getChildren() {
        return children;
    }

    public void setChildren(List<String> children) {
        this.children = children;
    }
}
