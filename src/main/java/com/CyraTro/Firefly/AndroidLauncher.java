/*
 * Hands the game to libGDX's Android backend with default settings, passing true so Firefly runs
 * in its Android mode.
 */
package com.CyraTro.Firefly;

import android.os.Bundle;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

/**
 * Starts the game on Android, steered by tilting the device.
 */
public class AndroidLauncher extends AndroidApplication
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initialize(new Firefly(true), new AndroidApplicationConfiguration());
	}
}
