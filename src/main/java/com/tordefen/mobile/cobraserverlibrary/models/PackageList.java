package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

/**
 * The packages of a contract.
 */
public class PackageList implements Serializable {
    /**
     * Fixed so that serialized package lists survive compatible class changes.
     */
    private static final long serialVersionUID = 1L;
}
