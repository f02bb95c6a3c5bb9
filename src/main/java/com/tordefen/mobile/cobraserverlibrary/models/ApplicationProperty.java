/*
 * A serializable pair of a property code and its string value.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

/**
 * Represents an application property.
 *
 */
public class ApplicationProperty implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Id of the property
	 */
	public String code;

	/**
	 * Value of the property
	 */
	public String value;

	public ApplicationProperty() {
		super();
	}

	public ApplicationProperty(String code, String value) {
		super();
		this.code = code;
		this.value = value;
	}

	/**
	 * Hashes code alone, to match equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		return result;
	}

	/**
	 * Equality looks only at code, so two properties with the same code and different values are
	 * equal, and a hash set keeps just one of them.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ApplicationProperty other = (ApplicationProperty) obj;
		if (code == null) {
			if (other.code != null)
				return false;
		} else if (!code.equals(other.code))
			return false;
		return true;
	}
	
}
