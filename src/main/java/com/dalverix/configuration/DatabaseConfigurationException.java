/*
 * Checked exception that carries neither a message nor a cause.
 */
package com.dalverix.configuration;

public class DatabaseConfigurationException extends Exception {

	/**
	 * Constructor
	 */
	public DatabaseConfigurationException() {
	}
}
