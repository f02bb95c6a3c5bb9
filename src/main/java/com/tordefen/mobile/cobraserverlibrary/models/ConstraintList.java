package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

/**
 * The constraints of a contract.
 */
public class ConstraintList implements Serializable {
    /**
     * Fixed so that serialized constraint lists survive compatible class changes.
     */
    private static final long serialVersionUID = 1L;
}
