/*
 * Checked exception for scanning SDK failures, with no message or cause.
 */
package com.alvizo.scanning;

public class ScanningSdkException extends Exception {
	public ScanningSdkException() {
		super();
	}
}
