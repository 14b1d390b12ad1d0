/*
 * Builds a desktop window titled Firefly, sized from a Firefly created first, then runs that same
 * instance under the LWJGL3 backend.
 */
package com.CyraTro.Firefly;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Starts the game in a desktop window of the size that Firefly lays out for.
 */
public class DesktopLauncher
{
	public static void main(String[] args)
	{
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Firefly");
		Firefly firefly = new Firefly(false);
		config.setWindowedMode(firefly.screenWidth, firefly.screenHeight);
		new Lwjgl3Application(firefly, config);
	}
}
