/*
 * Opens the app-private SharedPreferences file named "resource". Android returns the same instance
 * for the same name.
 */
package com.web.old.fly.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {
	private static final String RESOURCE_SP = "resource";

	public static SharedPreferences getResourceSp(Context context) {
		return context.getSharedPreferences(RESOURCE_SP, Context.MODE_PRIVATE);
	}
}
