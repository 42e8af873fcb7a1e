import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 5: a character without a save starts in the town. */
public class NewGameTest {

    @Test
    public void newCharacterStartsInTownWithItsPeopleAndHud() {
        GameCanvas game = Emulator.newGame("hero");
        assertEquals(3, GameCanvas.units.size());
        Unit player = GameCanvas.player;
        assertEquals(player, GameCanvas.units.elementAt(0));
        assertEquals(5 * 16, player.posX);
        assertEquals(6 * 16, player.posY);
        assertEquals("/vi.s", ((Unit) GameCanvas.units.elementAt(1)).script);
        assertEquals("/sh.s", ((Unit) GameCanvas.units.elementAt(2)).script);
        assertEquals("小镇", game.sceneLabel);
        assertEquals("重击", game.skillNames[player.skillId]);

        // The HUD: hp gauge (left), mana gauge (right), stamina bar, skill icon.
        Image screen = Image.createImage(GameCanvas.screenW, GameCanvas.screenH);
        game.paint(screen.getGraphics());
        assertEquals(0xd02020, pixel(screen, 13, GameCanvas.screenH - 10));
        assertEquals(0x2040d0, pixel(screen, GameCanvas.screenW - 13, GameCanvas.screenH - 10));
        assertEquals(0xffff00, pixel(screen, 40, GameCanvas.screenH - 4));
        assertEquals(0xe0e0e0, pixel(screen, 8, 8));
    }

    static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xffffff;
    }
}
