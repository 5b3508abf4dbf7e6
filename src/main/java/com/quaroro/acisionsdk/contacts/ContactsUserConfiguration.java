package com.quaroro.acisionsdk.contacts;

/**
 * Contract for an interface to a contacts user configuration object. This is used to access and update 
 * the default values for the user configuration in the {@link Contacts#setUserConfig setUserConfig} and 
 * {@link Contacts#getUserConfig getUserConfig} methods and contains the following fields:<br>
 * <br>
 * <ul>
 * <li><code>{@link #allowDefault allowDefault}</code></li>
 * </ul>
 * <br>
 */
public class ContactsUserConfiguration {

	/**
	 * Boxed Boolean so that null means the setting is unset, which is distinct from false.
	 * hashCode, equals and toString all accept null.
	 */
	private Boolean allowDefault = null;

	/**
	 * Returns the setting to permit subscription to presence updates from any contact
	 * 
	 * @return Boolean
	 */
	public Boolean getAllowDefault() {
		return allowDefault;
	}
	
	/**
	 * Sets the default setting to permit subscription to presence updates from any contact  
	 * 
	 * @param allowDefault Boolean - Flag to indicate whether subscription to presence updates from any 
	 * contact is permitted
	 */
	public void setAllowDefault(Boolean allowDefault) {
		this.allowDefault = allowDefault;
	}

	@Override
	public String toString() {
		return String.format("ContactsUserConfiguration [allowDefault=%s]", allowDefault);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null allowDefault hashes as 0, so configurations with null values hash the same and
		// agree with equals.
		result = prime * result + ((allowDefault == null) ? 0 : allowDefault.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ContactsUserConfiguration other = (ContactsUserConfiguration) obj;
		// Two null values are equal; null never equals a set value in either direction.
		if (allowDefault == null) {
			if (other.allowDefault != null)
				return false;
		}
		else if (!allowDefault.equals(other.allowDefault))
			return false;
		return true;
	}

}
