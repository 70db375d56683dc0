/*
 * Checked exception with no message or cause, thrown by save.
 */
package com.dalverix.configuration;

public class ConfigurationBaseException extends Exception {

	/**
	 * Constructor
	 */
	public ConfigurationBaseException() {
	}
}
