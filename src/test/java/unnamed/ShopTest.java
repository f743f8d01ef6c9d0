/*
 * Opens both door types on a level, 15 for items and 16 for hints, and checks that shopMode takes
 * the door's type, that purchases take coins and add capped health, and that used doors show frame
 * 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ShopTest
{
	private static int shopMode()
	{
		return (Integer) Phone.get(Phone.canvas, "shopMode");
	}

	/** Stands at the door on the ledge and knocks with UP until the shop opens. */
	private static void knock(GameSprite door)
	{
		PlayerSprite player = Phone.player();
		// Centres the player on the door and rests its feet at 4 * 23 = 92, the top of the ledge.
		player.setPosition(door.getRefPixelX() - player.getWidth() / 2, 4 * 23 - player.getHeight());
		Phone.hold(Phone.key(Canvas.UP), "the shop", () -> shopMode() > 0);
	}

	@Test
	public void knockingOpensTheItemShopOrTheHintScreen()
	{
		Phone.start();
		PlayerSprite player = Phone.play();
		Phone.stand(9, 4);
		GameSprite shop = Phone.sprite(15);
		GameSprite hints = Phone.sprite(16);

		knock(shop);
		assertEquals(15, shopMode());
		player.setHealth(50);
		player.setCoins(14);
		Phone.tap(Phone.key(Canvas.UP));
		Phone.tap(Phone.key(Canvas.FIRE));
		assertEquals("too few coins keep the shop open", 15, shopMode());
		// With 20 coins the first item sells: its cost of 15 leaves 5, and health goes from 50 to
		// 65.
		player.setCoins(20);
		Phone.tap(Phone.key(Canvas.FIRE));
		assertEquals(0, shopMode());
		assertEquals(5, player.coins);
		assertEquals(65, player.health);

		knock(shop);
		player.setHealth(90);
		player.setCoins(40);
		// The second item costs 30 of the 40 coins; 90 plus its health is capped at 100.
		Phone.tap(Phone.key(Canvas.DOWN));
		Phone.tap(Phone.key(Canvas.FIRE));
		assertEquals(0, shopMode());
		assertEquals(10, player.coins);
		assertEquals("health is capped", 100, player.health);
		Phone.waitFor("the used door", () -> shop.getFrame() == 2);

		knock(hints);
		assertEquals(16, shopMode());
		Phone.waitFor("the level's hint", () -> Phone.canvas.textBox != null);
		Phone.closeBox();
		Phone.waitFor("the hint screen to close", () -> shopMode() == 0);
		Phone.waitFor("the used door", () -> hints.getFrame() == 2);
	}
}
