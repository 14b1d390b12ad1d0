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
		config.setWindowedMode(1280, 800);
		new Lwjgl3Application(new Firefly(false), config);
	}
}
