package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

/**
 * Assistance data of a contract.
 */
public class Assistance implements Serializable {
    /**
     * Fixed so that serialized instances stay readable after compatible class changes.
     */
    private static final long serialVersionUID = 1L;
}
