/*
 * Runs the game as a state machine driven from render(), where the title, directions, play and win
 * screens each advance on a touch or click. Entering play builds a level of bugs that share one
 * light handler. Each play frame steers the player bug from keys or tilt, updates every bug, and
 * draws the background, the lights and two marker points. Once the player reaches its mate the
 * game switches to the win screen, and each win raises the level and rebuilds.
 */
package com.CyraTro.Firefly;

import box2dLight.RayHandler;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.List;

public class Firefly extends ApplicationAdapter
{
	private enum MODE {
		TITLE,
		DIRECTIONS,
		PLAY,
		WIN
	};
	MODE mode = MODE.TITLE;
	
	int level = 0;
	
	SpriteBatch batch;
	ShapeRenderer shapeRenderer;
	Texture bgImage;
	Texture titleImage;
	Texture directionsImage;
	Texture winImage;
	Camera camera;
	
	RayHandler rayHandler;
	
	Bug player, mate;
	List<Bug> bugs = new ArrayList<Bug>();
	
	int screenWidth = 1280;
	int screenHeight = 800;
	
	/**
	 * The camera is centred on the origin, so the play area spans -640 to 640 horizontally and
	 * -400 to 400 vertically.
	 */
	int screenLeft  = -screenWidth/2;
	int screenTop	= -screenHeight/2;
	
	List<Sound> notes = new ArrayList<Sound>();
	
	boolean android = false;
	public Firefly(boolean android)
	{
		this.android = android;
	}
	
	@Override
	public void create()
	{

		camera = new OrthographicCamera(screenWidth, screenHeight);

		batch = new SpriteBatch();
		batch.setProjectionMatrix(camera.combined);
		shapeRenderer = new ShapeRenderer();
		shapeRenderer.setProjectionMatrix(camera.combined);

		titleImage = new Texture("title.png");
		directionsImage = new Texture("directions.png");
		winImage = new Texture("win.png");
		
		
		RayHandler.useDiffuseLight(true);
		rayHandler = new RayHandler(null);
		rayHandler.setCombinedMatrix(camera.combined);
		rayHandler.setCulling(true);
		rayHandler.setAmbientLight(0.05f, 0.05f, 0.05f, 1.0f);
		
		// Loads 73 note sounds, and playRandomNote needs this list filled before any bug flashes.
		for (int i=0; i<73; i++)
		{
			notes.add(Gdx.audio.newSound(Gdx.files.internal("notes/" + i + ".mp3")));
		}
	}
	
	@Override
	public void dispose()
	{
		super.dispose();
		batch.dispose();
		// The background exists only after a level has been built, so it can still be null if play
		// never started.
		if (bgImage != null)
		{
			bgImage.dispose();
		}
		shapeRenderer.dispose();
		directionsImage.dispose();
		for (Sound s: notes)
		{
			s.dispose();
		}
		rayHandler.dispose();
		titleImage.dispose();
		winImage.dispose();
	}
	
	public void playRandomNote()
	{
		// Math.random() stays below one, so the index runs from 0 to size minus one.
		int i = (int)(notes.size() * Math.random());
		notes.get(i).play();
	}

	private void initLevel()
	{
		if (bgImage != null)
		{
			bgImage.dispose();
		}
		int img = (int)(Math.random()*43);
		System.out.println("BG: " + img);
		bgImage = new Texture("bg/bg" + img + ".jpg");
		// Clearing the handler drops the previous level's lights before the new bugs add theirs.
		rayHandler.removeAll();
		
		bugs = new ArrayList<Bug>();
		
		player = new Bug(rayHandler, true, Color.YELLOW, screenLeft, screenTop, screenWidth, screenHeight, this);
		mate = new Bug(rayHandler, false, Color.YELLOW, screenLeft, screenTop, screenWidth, screenHeight, this);
		
		// Level 0 holds only the player and its mate, and each win adds two randomly coloured
		// bugs.
		for (int i=0; i<level*2; i++)
		{
			Bug bug = new Bug(rayHandler, false, new Color((float)Math.random(), (float)Math.random(), (float)Math.random(), 1), screenLeft, screenTop, screenWidth, screenHeight, this);
			bugs.add(bug);
		}
	}
	
	@Override
	public void render()
	{
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		if (mode == MODE.PLAY)
		{
			if (android)
			{
				// accelZ only feeds the calibration check below.
				float accelZ = Gdx.input.getAccelerometerZ();
				float accelY = Gdx.input.getAccelerometerY();
				float accelX = Gdx.input.getAccelerometerX();
				// first reading is taken as the neutral tilt
				if (firstAccelZ == 0)
				{
					firstAccelX = accelX;
					firstAccelY = accelY;
					firstAccelZ = accelZ;
				}
				
				float xMulti = 1;
				float yMulti = 1;
				// Tilt measured against the first reading accelerates the player, with device Y
				// moving it horizontally and negated X moving it vertically.
				player.xSpeed += xMulti*(accelY-firstAccelY)*Gdx.graphics.getDeltaTime();
				player.ySpeed += yMulti*-(accelX-firstAccelX)*Gdx.graphics.getDeltaTime();
			}
			else
			{
				float multi = 2;
				if (Gdx.input.isKeyPressed(Input.Keys.LEFT)) 
				{
					// Holding a key adds two speed units per second, so reaching the cap of five
					// takes 2.5 seconds.
					player.xSpeed-=multi*Gdx.graphics.getDeltaTime();
				}
				if (Gdx.input.isKeyPressed(Input.Keys.RIGHT)) 
				{
					player.xSpeed+=multi*Gdx.graphics.getDeltaTime();
				}
				if (Gdx.input.isKeyPressed(Input.Keys.UP)) 
				{
					player.ySpeed+=multi*Gdx.graphics.getDeltaTime();
				}
				if (Gdx.input.isKeyPressed(Input.Keys.DOWN)) 
				{
					player.ySpeed-=multi*Gdx.graphics.getDeltaTime();
				}
			}
			
			// Speeds are adjusted before update(), so this frame's input already moves the player.
			player.update();
			for (Bug b: bugs)
			{
				b.update();
			}
			mate.update();
			
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);    
	
			
			batch.begin();
			batch.draw(bgImage, screenLeft, screenTop, screenWidth, screenHeight);
			batch.end();
			
			//Draw Lights
			rayHandler.setCombinedMatrix(camera.combined, camera.position.x, camera.position.y, screenWidth, screenHeight);
			// Lights render after the background so they glow over it, and the points come after
			// the lights so the player and mate stay visible.
			rayHandler.updateAndRender();
			
			shapeRenderer.begin(ShapeType.Point);
			shapeRenderer.setColor(Color.YELLOW);
			shapeRenderer.point(player.x, player.y, 0);
			shapeRenderer.point(mate.x, mate.y, 0);
			shapeRenderer.end();
			
			Gdx.gl.glDisable(GL20.GL_BLEND);
			
			// Winning needs the centres of the player and mate to be less than 20 units apart.
			if (Vector2.dst(player.x, player.y, mate.x, mate.y)<20)
			{
				mode = MODE.WIN;
			}
		}
		else if (mode == MODE.TITLE)
		{
			batch.begin();
			batch.draw(titleImage, screenLeft, screenTop, screenWidth, screenHeight);
			batch.end();
			
			if (Gdx.input.justTouched())
			{
				mode = MODE.DIRECTIONS;
			}
		}
		else if (mode == MODE.DIRECTIONS)
		{
			batch.begin();
			batch.draw(directionsImage, screenLeft, screenTop, screenWidth, screenHeight);
			batch.end();
			
			if (Gdx.input.justTouched())
			{
				initLevel();
				mode = MODE.PLAY;
			}
		}
		else if (mode == MODE.WIN)
		{
			batch.begin();
			batch.draw(winImage, screenLeft, screenTop, screenWidth, screenHeight);
			batch.end();
			
			if (Gdx.input.justTouched())
			{
				level++;
				initLevel();
				mode = MODE.PLAY;
			}
		}
	}
	
	/**
	 * A Z value of zero marks the tilt as not yet calibrated.
	 */
	float firstAccelX, firstAccelY, firstAccelZ;
	
}
