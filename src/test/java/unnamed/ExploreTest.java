package unnamed;

import org.junit.Test;
import javax.microedition.lcdui.Canvas;

public class ExploreTest
{
	@Test
	public void explore() throws Exception
	{
		GameCanvas c = Phone.start();
		System.out.println("keys up=" + Phone.key(Canvas.UP) + " fire=" + Phone.key(Canvas.FIRE) + " w=" + c.getWidth() + " h=" + c.getHeight());
		Phone.play();
		PlayerSprite p = Phone.player();
		System.out.println("player at " + p.getX() + "," + p.getY() + " level " + GameCanvas.level + " crashed " + GameCanvas.crashed + " " + GameCanvas.errorTitle);
		Phone.hold(Phone.key(Canvas.RIGHT), "walk", () -> p.getX() > 100);
		System.out.println("player at " + p.getX() + "," + p.getY() + " health " + p.health + " crashed " + GameCanvas.crashed + " " + GameCanvas.errorTitle);
		for (GameSprite s : GameCanvas.sprites) if (s != null) System.out.println(" sprite type " + s.type + " at " + s.getX() + "," + s.getY() + " layer " + s.layerType + " anim " + s.animation);
	}
}
