package com.pelletia.viwa;

import android.content.Context;

/**
 * Looks up a resource id by its type and name in the application's own package, for code that
 * does not refer to the generated R class.
 */
public class MResource {

	/**
	 * @param type the resource type, for example "layout", "id", "drawable" or "string"
	 * @param name the resource name
	 * @return the resource id, or 0 when the package has no such resource
	 */
	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
