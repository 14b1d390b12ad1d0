/*
 * Simulates one glowing bug that moves, wraps around a screen rectangle and flashes its point
 * light. Its owner calls update() each frame. The owner steers the player bug through its speed
 * fields, while other bugs wander by heading. Each flash plays a note through the owning game.
 */
package com.CyraTro.Firefly;

import box2dLight.Light;
import box2dLight.PointLight;
import box2dLight.RayHandler;

import com.badlogic.gdx.graphics.Color;

public class Bug
{
	float x, y;
	Light light;
	float radius;
	float xSpeed, ySpeed;
	int screenLeft, screenTop, screenWidth, screenHeight;
	boolean player;
	float smallestDistance = 10;
	float maxDistance = 200;
	float fade = 1;
	float blinkChance = 0.01f;
	float maxSpeed = 5;
	Firefly firefly;
	
	float theta;
	public Bug(RayHandler rayHandler, boolean player, Color color, int screenLeft, int screenTop, int screenWidth, int screenHeight, Firefly firefly)
	{
		this.screenLeft = screenLeft;
		this.screenTop = screenTop;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.player = player;
		this.firefly = firefly;
		
		// random heading, random position on screen
		theta = 0+(float)(360.0*Math.random());
		x = screenLeft + (float)(Math.random()*screenWidth);
		y = screenTop + (float)(Math.random()*screenHeight);
		
		if (player)
		{
			xSpeed = 0;
			ySpeed = 0;
		}
		else
		{
			xSpeed = (float)(-5+Math.random()*10);
			ySpeed = (float)(-5+Math.random()*10);
		}
		
		light = new PointLight(rayHandler, 10);
		light.setPosition(x, y);
		light.setDistance(100);
		light.setColor(color);
		light.setStaticLight(true);
	}
	
	public void update()
	{
		// erratic behavior
		if (!player)
		{
			// On about a quarter of updates the heading shifts by up to ten degrees either way.
			// Speed then becomes the heading's unit vector, so wandering bugs move one unit per
			// update.
			if (Math.random()<0.25)
			{
				theta = (float)(theta + (-10+Math.random()*20));
			}
			xSpeed = (float)Math.cos(Math.toRadians(theta));
			ySpeed = (float)Math.sin(Math.toRadians(theta));
		}
		
		// cap speed
		if (xSpeed > maxSpeed)
			xSpeed = maxSpeed;
		// Only the player's speed, built up by input, can reach this per-axis cap of five.
		if (xSpeed < -maxSpeed)
			xSpeed = -maxSpeed;
		if (ySpeed > maxSpeed)
			ySpeed = maxSpeed;
		if (ySpeed < -maxSpeed)
			ySpeed = -maxSpeed;
		
		x+= xSpeed;
		y+= ySpeed;
		
		// wrap around the screen edges
		if (x < screenLeft)
			x = screenLeft+screenWidth;
		if (x > screenLeft+screenWidth)
			x = screenLeft;
		if (y < screenTop)
			y = screenTop+screenHeight;
		if (y > screenTop+screenHeight)
			y = screenTop;
		
		// blink occasionally
		if (light.getDistance() <= smallestDistance && Math.random()<blinkChance)
		{
			light.setDistance(maxDistance);
			firefly.playRandomNote();
		}
		// While above 10, the light shrinks by fade on each update, so from its starting 100 it
		// comes to rest at 10 after 90 updates. At 10, the branch above gives each update a 1%
		// chance to flash it back to 200 and play a note.
		if (light.getDistance() > smallestDistance)
		{
			light.setDistance(light.getDistance()-fade);
		}
			
		
		light.setPosition(x,y);
	}
}
