package unnamed;

import static org.junit.Assert.assertTrue;

import EvsaRen.JAmain;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

/**
 * Starts the real MIDlet under MicroEmulator's headless launcher and drives its canvas with keys.
 */
final class Phone
{
	static GameCanvas canvas;

	static GameCanvas start()
	{
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "EvsaRen.JAmain" });
		waitFor("the canvas", () -> JAmain.display != null && JAmain.display.getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas) JAmain.display.getCurrent();
		return canvas;
	}

	/** Polls the running game until the condition holds, for at most 30 seconds. */
	static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.yield();
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	static int key(int gameAction)
	{
		return canvas.getKeyCode(gameAction);
	}

	/** Presses a key and releases it once the game has taken it. */
	static void tap(int keyCode)
	{
		canvas.keyPressed(keyCode);
		waitFor("key " + keyCode + " to be taken", () -> canvas.lastKey == 0);
		canvas.keyReleased(keyCode);
	}

	/** Holds a key until the condition holds. */
	static void hold(int keyCode, String what, BooleanSupplier condition)
	{
		canvas.keyPressed(keyCode);
		waitFor(what, condition);
		canvas.keyReleased(keyCode);
	}

	static Object get(Object owner, String name)
	{
		try
		{
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			while (true)
			{
				try
				{
					Field field = type.getDeclaredField(name);
					field.setAccessible(true);
					return field.get(owner instanceof Class ? null : owner);
				}
				catch (NoSuchFieldException e)
				{
					type = type.getSuperclass();
					if (type == null)
					{
						throw e;
					}
				}
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static PlayerSprite player()
	{
		return (PlayerSprite) get(canvas, "player");
	}

	static MenuScreen menu()
	{
		return canvas.menu;
	}

	/** Waits out the splash and picks a main menu item: 0 Start ... 5 Help. */
	static void pickFromMainMenu(int item)
	{
		waitFor("the main menu", () -> menu() != null && menu().splashStartTime == -1);
		for (int i = 0; i < item; i++)
		{
			tap(key(Canvas.DOWN));
		}
		tap(key(Canvas.FIRE));
	}

	/** Starts a new game and closes the level story box. */
	static PlayerSprite play()
	{
		pickFromMainMenu(0);
		return enter(1);
	}

	/** Waits until the level has loaded and closes its story box. */
	static PlayerSprite enter(int level)
	{
		waitFor("level " + level, () -> GameCanvas.level == level && player() != null && canvas.textBox != null
				&& !(Boolean) get(canvas, "loading"));
		closeBox();
		return player();
	}

	/** Turns the pages of the open text box with FIRE until it has closed. */
	static void closeBox()
	{
		for (int page = 0; page < 20 && canvas.textBox != null && canvas.textBox.opening; page++)
		{
			tap(key(Canvas.FIRE));
		}
		waitFor("the text box to close", () -> canvas.textBox == null);
	}

	/** True once the MIDlet has told the emulator it is destroyed. */
	static boolean destroyed(JAmain midlet)
	{
		return org.microemu.MIDletBridge.getMIDletContext(midlet) == null;
	}

	/** Waits until a sprite of the type has been spawned and is live. */
	static GameSprite sprite(int type)
	{
		GameSprite[] found = new GameSprite[1];
		waitFor("a sprite of type " + type, () -> {
			GameSprite[] sprites = GameCanvas.sprites;
			for (int i = 0; sprites != null && i < sprites.length; i++)
			{
				if (sprites[i] != null && sprites[i].type == type && !sprites[i].removed)
				{
					found[0] = sprites[i];
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Puts the player with its feet on the top edge of a cell of the map. */
	static void stand(int column, int row)
	{
		PlayerSprite player = player();
		player.setPosition(column * 23, row * 23 - player.getHeight());
	}

	/** Leaves the enemy one point of health and drops the player on it until it dies. */
	static void stompToDeath(GameSprite enemy)
	{
		enemy.health = 1;
		waitFor("the stomp", () -> {
			player().setPosition(enemy.getRefPixelX() - player().getWidth() / 2, enemy.getRefPixelY() - player().getHeight() - 2);
			return enemy.health <= 0;
		});
	}

	/** Pauses with '#' and picks Quit. */
	static void quitToMainMenu()
	{
		tap(Canvas.KEY_POUND);
		waitFor("the pause menu", () -> GameCanvas.showingMenu);
		tap(key(Canvas.DOWN));
		tap(key(Canvas.DOWN));
		tap(key(Canvas.FIRE));
		waitFor("the main menu", () -> player() == null);
	}
}
