package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The privileges (enabled modules) of a contract.
 */
public class PrivilegeList implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * This is null until assigned, so check it before iterating.
     */
    public ArrayList<String> privileges;
}
