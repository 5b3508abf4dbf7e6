package com.quaroro.acisionsdk.contacts;

/**
 * Contract for an interface to retrieve details about an individual <b>other</b> contact. Note
 * that this does not include details about the user themselves.<br>
 * <br>
 */
public interface ContactDetails {
	
	/**
	 * Returns the contact's address
	 * 
	 * @return String
	 */
	public String getAddress();
	
}
