/*
 * Holds the chosen delivery modes, maps each mode to a string form, and turns a mode array into a
 * list of those strings.
 */
package com.quaroro.acisionsdk.messaging;

import java.util.ArrayList;

public class MessagingOptions {
	public static enum DeliveryModes {
		IMMEDIATE("immediate"),
		PUSH("push"),
		OFFLINE("offline"),
		FALLBACK("fallback"),
		PUSHONLY("pushOnly"),
        ;

		private String string;
		DeliveryModes(String string) {
			this.string = string;
		}

		/**
		 * Returns the camel-case string, for example pushOnly, rather than the constant name
		 * PUSHONLY.
		 */
		@Override public String toString() {
			return string;
		}
	}

	/**
	 * The default is immediate, push and offline. Fallback and pushOnly are in effect only when
	 * set explicitly.
	 */
	private DeliveryModes[] deliveryModes = {DeliveryModes.IMMEDIATE, DeliveryModes.PUSH, DeliveryModes.OFFLINE};

	public DeliveryModes[] getDeliveryModes() {
		return deliveryModes;
	}

	/**
	 * Stores the caller's array itself, not a copy, so later edits to it show through
	 * getDeliveryModes.
	 */
	public void setDeliveryModes(DeliveryModes[] deliveryModes) {
		this.deliveryModes = deliveryModes;
	}

	/**
	 * Keeps array order: {PUSHONLY, OFFLINE} gives ["pushOnly", "offline"]. A null array throws
	 * NullPointerException.
	 */
	public static ArrayList<String> deliveryModeStrings(DeliveryModes[] deliveryModes) {
		ArrayList<String> modes = new ArrayList<String>();
		for (DeliveryModes mode : deliveryModes) {
			modes.add(mode.toString());
		}
		return modes;
	}
}
