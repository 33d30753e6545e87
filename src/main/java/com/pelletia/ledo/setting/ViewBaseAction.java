/*
 * Declares the show and hide pair that TextAdapter implements as no-ops.
 */
package com.pelletia.ledo.setting;

public abstract interface ViewBaseAction
{
	public abstract void hide();

	public abstract void show();
}
