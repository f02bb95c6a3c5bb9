/*
 * A serializable configuration with an id, a label, selected and activated flags, its property
 * list, and creation and update dates.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;
import java.util.Date;

public class Configuration implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int id;
	public String label;

	public boolean isSelected;
	public boolean isActivated;

	public PropertyList propertyList;
	
	/**
	 * Set to the moment of construction, whichever constructor runs. updateDate stays null until
	 * assigned.
	 */
	public Date creationDate = new Date();
	public Date updateDate;
	
	public Configuration() {
		super();
	}

	public Configuration(int id, String label, boolean isSelected,
			boolean isActivated, PropertyList propertyList) {
		super();
		this.id = id;
		this.label = label;
		this.isSelected = isSelected;
		this.isActivated = isActivated;
		this.propertyList = propertyList;
	}

	/**
	 * Shows id, label and selection only, leaving out activation, properties and dates.
	 */
	@Override
	public String toString() {
		return "id:" + this.id + ", label:" + this.label + ",selected:" + this.isSelected;
	}
}
