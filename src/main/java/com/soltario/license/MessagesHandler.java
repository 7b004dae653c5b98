/*
 * Looks up message texts by key from the "messages" resource bundle, loaded once at class
 * initialization.
 */
package com.soltario.license;

import java.util.ResourceBundle;

public class MessagesHandler {

	private static ResourceBundle resourceBundle = null;

	static {
	    resourceBundle = ResourceBundle.getBundle("messages");
	}

	public static String getMessage(String key) {
		return resourceBundle.getString(key);
	}
}
