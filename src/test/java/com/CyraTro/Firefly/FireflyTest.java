/*
 * Drives the game end to end. Each test starts the game on its own thread and waits for libGDX to
 * come up. It then acts through xdotool and reads state and pixels by posting jobs onto the game
 * thread with on. Tests share the static game, thread and error, so they must run one at a time.
 * After each test, close ends the window and rethrows any failure from the game thread.
 */
package com.CyraTro.Firefly;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.utils.BufferUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.lwjgl.glfw.GLFW;

/**
 * Plays the game in a real window under X as a player does: xdotool clicks and presses keys, and
 * the checks read the game's state and the pixels of its last frame.
 */
public class FireflyTest
{
	static Firefly game;
	static Thread thread;
	/**
	 * Set by the game thread when its main throws; close rethrows it so the test fails.
	 */
	static Throwable error;
	
	static void start(Runnable main) throws Exception
	{
		// Cleared so the loop below waits for this run's application, not one left by an earlier
		// test.
		Gdx.app = null;
		error = null;
		thread = new Thread(() ->
		{
			try
			{
				main.run();
			}
			catch (Throwable t)
			{
				error = t;
			}
		});
		thread.start();
		// Polls until the backend has registered itself in Gdx.app; posted jobs run once its loop
		// is going.
		while (Gdx.app == null)
		{
			Thread.sleep(10);
		}
		game = on(() -> (Firefly)Gdx.app.getApplicationListener());
	}
	
	static void launch() throws Exception
	{
		start(() -> DesktopLauncher.main(new String[0]));
	}
	
	/** Launches the game and clicks through the title and the directions. */
	static void play() throws Exception
	{
		launch();
		click();
		click();
	}
	
	/** Runs the job on the game's thread, between two frames. */
	static <T> T on(Callable<T> job) throws Exception
	{
		FutureTask<T> task = new FutureTask<T>(job);
		Gdx.app.postRunnable(task);
		// Waits at most 30 seconds, so a stuck game thread surfaces as a TimeoutException and a
		// failed assertion inside the job as an ExecutionException.
		return task.get(30, TimeUnit.SECONDS);
	}
	
	static void xdotool(String... args) throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add("xdotool");
		command.addAll(java.util.Arrays.asList(args));
		// Blocks until xdotool exits, so the input has been sent before the caller goes on.
		new ProcessBuilder(command).inheritIO().start().waitFor();
	}
	
	static void click() throws Exception
	{
		// With --sync, xdotool waits until a window titled exactly Firefly exists; %1 is the first
		// match, and the click lands at 100,100 inside it.
		xdotool("search", "--sync", "--name", "^Firefly$", "mousemove", "--window", "%1", "100", "100", "click", "1");
		// Leaves a few frames for the game to handle the click.
		Thread.sleep(300);
	}
	
	/**
	 * The last frame's colour at a point of the play area, as rrggbb; on the game's thread. Mesa's
	 * swap copies the frame to the window and leaves it in the back buffer.
	 */
	static String pixel(float x, float y)
	{
		ByteBuffer rgba = BufferUtils.newByteBuffer(4);
		// Play-area coordinates are shifted by screenLeft and screenTop into window pixels; this
		// must run on the game thread, where the GL context is current.
		Gdx.gl.glReadPixels((int)(x - game.screenLeft), (int)(y - game.screenTop), 1, 1, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, rgba);
		// Formatter treats a negative Byte as unsigned for %x, so a channel of 0xff prints as ff
		// rather than ffffffff.
		return String.format("%02x%02x%02x", rgba.get(0), rgba.get(1), rgba.get(2));
	}
	
	static int brightness(String rgb)
	{
		int value = Integer.parseInt(rgb, 16);
		// Sums the three channels, from 0 to 765; for example ffff00 gives 255 + 255 + 0 = 510.
		return (value >> 16) + (value >> 8 & 255) + (value & 255);
	}
	
	static void assertShows(String image) throws Exception
	{
		// The image's top-left colour without alpha; the shown screen must have that colour near
		// both corners and at the centre.
		String rgb = String.format("%06x", ImageIO.read(new File("assets/" + image)).getRGB(0, 0) & 0xffffff);
		assertEquals(rgb + rgb + rgb, on(() -> pixel(-630, -390) + pixel(0, 0) + pixel(630, 390)));
	}
	
	static Object place(float mateX, float playerX)
	{
		game.mate.x = mateX;
		game.mate.y = 0;
		game.player.x = playerX;
		game.player.y = 0;
		// Returns null so it can be passed to on as a Callable; it must run on the game thread,
		// between frames.
		return null;
	}
	
	static String mode() throws Exception
	{
		// Lets a few frames pass so that a mode change caused by the last input is seen.
		Thread.sleep(300);
		return on(() -> String.valueOf(game.mode));
	}
	
	/** Closes the window as its close button does, and waits for the game to end. */
	@After
	public void close() throws Throwable
	{
		// Only a live game has a window to close; when a test already called close, this just
		// joins the ended thread again.
		if (thread.isAlive())
		{
			Gdx.app.postRunnable(() -> GLFW.glfwSetWindowShouldClose(((Lwjgl3Graphics)Gdx.graphics).getWindow().getWindowHandle(), true));
		}
		thread.join(30000);
		if (error != null)
		{
			// A failure on the game thread fails the test here, after the window is gone.
			throw error;
		}
	}
	
	@Test
	public void desktopStartShowsTheTitle() throws Exception
	{
		launch();
		assertEquals("1280x800", on(() -> Gdx.graphics.getWidth() + "x" + Gdx.graphics.getHeight()));
		assertFalse(game.android);
		assertShows("title.png");
	}
	
	@Test
	public void clickOnTheTitleShowsTheDirections() throws Exception
	{
		launch();
		click();
		assertShows("directions.png");
	}
	
	@Test
	public void levelShowsItsBackgroundAndTheGlowingPair() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		play();
		System.setOut(out);
		// The game prints its chosen background as "BG: n"; the pattern accepts only 0 to 42, and
		// the loaded texture's path must use the same number.
		Matcher bg = Pattern.compile("BG: ([0-9]|[1-3][0-9]|4[0-2])\n").matcher(printed.toString());
		assertTrue(printed.toString(), bg.find());
		assertEquals("bg/bg" + bg.group(1) + ".jpg", ((FileTextureData)game.bgImage.getTextureData()).getFileHandle().path());
		assertEquals(0, game.bugs.size());
		on(() ->
		{
			// each a yellow point in its glow, and the corners away from them in the dark
			int dark = 765;
			for (int corner = 0; corner < 4; corner++)
			{
				// Corners at (±635, ±395): corner 0 gives (-635,-395) and corner 3 gives
				// (635,395).
				dark = Math.min(dark, brightness(pixel(corner % 2 * 1270 - 635, corner / 2 * 790 - 395)));
			}
			for (Bug bug: new Bug[] {game.player, game.mate})
			{
				assertEquals("ffff00", pixel(bug.x, bug.y));
				// Five pixels nearer x = 0 than the firefly, inside its glow.
				String glow = pixel(bug.x - Math.signum(bug.x) * 5, bug.y);
				assertTrue(glow + " in the dark of " + dark, brightness(glow) > 80);
			}
			assertTrue("dark " + dark, dark < 40);
			return null;
		});
	}
	
	@Test
	public void arrowKeysSpeedThePlayerUp() throws Exception
	{
		play();
		// Puts the mate far to the right so the player cannot reach it and win during the hold.
		on(() -> place(600, 0));
		hold(1000, "Left", "Up");
		assertEquals(-2, on(() -> game.player.xSpeed), 0.6);
		assertEquals(2, on(() -> game.player.ySpeed), 0.6);
		// A longer hold, because the speed must first pass back through zero from -2 and 2.
		hold(2000, "Right", "Down");
		assertEquals(2, on(() -> game.player.xSpeed), 0.6);
		assertEquals(-2, on(() -> game.player.ySpeed), 0.6);
	}
	
	static void hold(long millis, String first, String second) throws Exception
	{
		xdotool("keydown", first, second);
		Thread.sleep(millis);
		xdotool("keyup", first, second);
	}
	
	@Test
	public void speedIsCappedAndFirefliesWrapAround() throws Exception
	{
		launch();
		on(() ->
		{
			Bug bug = new Bug(game.rayHandler, true, Color.YELLOW, game.screenLeft, game.screenTop, game.screenWidth, game.screenHeight, game);
			// Worked case: speeds capped to 5 and -5 move the bug to 643,-403, past the ±640 and
			// ±400 edges, so it reappears at -640,400. The second pass goes the other way, back to
			// 640,-400.
			bug.x = 638;
			bug.y = -398;
			for (int sign = 1; sign >= -1; sign -= 2)
			{
				bug.xSpeed = 9 * sign;
				bug.ySpeed = -9 * sign;
				bug.update();
				assertEquals(5 * sign, bug.xSpeed, 0);
				assertEquals(-5 * sign, bug.ySpeed, 0);
				assertEquals(-640 * sign, bug.x, 0);
				assertEquals(400 * sign, bug.y, 0);
			}
			return null;
		});
	}
	
	/**
	 * Fake accelerometer readings for X, Y and Z, changed by the test while the game runs.
	 */
	static float[] tilt = {1, 2, 9};
	
	@Test
	public void tiltSteersOnAndroid() throws Exception
	{
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Firefly");
		// The desktop has no accelerometer: the device's X, Y and Z readings come from tilt.
		start(() -> new Lwjgl3Application(new Firefly(true)
		{
			@Override
			public void render()
			{
				Input device = Gdx.input;
				// "getAccelerometer" has 16 letters, so the 17th letter (X, Y or Z) indexes tilt;
				// every other call goes to the real input.
				Gdx.input = (Input)Proxy.newProxyInstance(Input.class.getClassLoader(), new Class[] {Input.class}, (proxy, method, args) ->
					method.getName().startsWith("getAccelerometer") ? tilt[method.getName().charAt(16) - 'X'] : method.invoke(device, args));
				super.render();
				Gdx.input = device;
			}
		}, config));
		click();
		click();
		on(() -> place(600, 0));
		Thread.sleep(300);
		// The starting readings must leave the player still.
		assertEquals(0, (float)on(() -> Math.abs(game.player.xSpeed) + Math.abs(game.player.ySpeed)), 0);
		on(() ->
		{
			// Changed on the game thread so the new readings take effect between frames; the value
			// is returned only to make this a Callable.
			tilt[0] += 1.5f;
			return tilt[1] += 3;
		});
		Thread.sleep(1000);
		float xSpeed = on(() -> game.player.xSpeed);
		assertEquals(3, xSpeed, 1);
		// Raising the X tilt by 1.5 and the Y tilt by 3 must give an x speed near 3 and a y speed
		// of minus half of it.
		assertEquals(-xSpeed / 2, on(() -> game.player.ySpeed), 0.05);
	}
	
	@Test
	public void firefliesWanderFadeAndBlinkWithANote() throws Exception
	{
		play();
		List<Integer> played = new ArrayList<Integer>();
		on(() ->
		{
			assertEquals(73, game.notes.size());
			// Records which note indices the game asks for, without changing the sounds.
			game.notes = new ArrayList<Sound>(game.notes)
			{
				@Override
				public Sound get(int i)
				{
					played.add(i);
					return super.get(i);
				}
			};
			Bug mate = game.mate;
			float theta = mate.theta;
			// No blinks while the light is checked: distance 100 must drop by 1 each update to its
			// floor of 10, reached after 90 updates, while the speed stays at 1.
			mate.blinkChance = 0;
			mate.light.setDistance(100);
			for (int i = 0; i < 100; i++)
			{
				float distance = mate.light.getDistance();
				mate.update();
				assertEquals(1, Math.hypot(mate.xSpeed, mate.ySpeed), 0.001);
				assertEquals(mate.x, mate.light.getX(), 0);
				assertEquals(Math.max(10, distance - 1), mate.light.getDistance(), 0.001);
			}
			assertNotEquals(theta, mate.theta, 0);
			assertTrue(played.isEmpty());
			// A certain blink must leave the light at 199 and ask for exactly one note.
			mate.blinkChance = 1;
			mate.update();
			assertEquals(199, mate.light.getDistance(), 0.001);
			assertEquals(1, played.size());
			return null;
		});
	}
	
	@Test
	public void meetingTheMateShowsTheWin() throws Exception
	{
		play();
		// checked in the next frame, before the wandering mate can come nearer
		assertEquals("PLAY", on(() ->
		{
			place(0, 40);
			game.render();
			return String.valueOf(game.mode);
		}));
		on(() -> place(0, 10));
		assertEquals("WIN", mode());
		assertShows("win.png");
	}
	
	@Test
	public void eachWinStartsALevelWithTwoMoreFireflies() throws Exception
	{
		play();
		for (int level = 1; level <= 2; level++)
		{
			Texture last = game.bgImage;
			on(() -> place(0, 10));
			Thread.sleep(300);
			click();
			assertEquals("PLAY", mode());
			assertEquals(level, game.level);
			// Level n holds 2n fireflies.
			assertEquals(2 * level, game.bugs.size());
			// A zero handle shows the previous level's background was disposed.
			assertEquals(0, last.getTextureObjectHandle());
		}
	}
	
	@Test
	public void closingDisposesEveryTexture() throws Throwable
	{
		play();
		// Closed here so the textures can be checked; the @After close then only joins the ended
		// thread.
		close();
		for (Texture texture: new Texture[] {game.titleImage, game.directionsImage, game.winImage, game.bgImage})
		{
			assertEquals(0, texture.getTextureObjectHandle());
		}
	}
}
