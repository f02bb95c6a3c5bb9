package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

/**
 * The property groups of an event.
 */
public class PropertyGroupList implements Serializable {
    /**
     * Fixed so that serialized property groups survive compatible class changes.
     */
    private static final long serialVersionUID = 1L;
}
