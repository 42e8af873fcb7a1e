import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: a character without a save starts in the town. */
public class NewGameTest {

    @Test
    public void newCharacterStartsInTownWithItsPeopleAndHud() {
        GameCanvas game = Emulator.newGame("hero");
        // The player plus two townsfolk.
        assertEquals(3, GameCanvas.units.size());
        Unit player = GameCanvas.player;
        assertEquals(player, GameCanvas.units.elementAt(0));
        // Positions are in pixels on 16-pixel tiles: column 5, row 6.
        assertEquals(5 * 16, player.posX);
        assertEquals(6 * 16, player.posY);
        assertEquals("/vi.s", ((Unit) GameCanvas.units.elementAt(1)).script);
        assertEquals("/sh.s", ((Unit) GameCanvas.units.elementAt(2)).script);
        assertEquals("小镇", game.sceneLabel);
        // skillNames is indexed by the player's skillId.
        assertEquals("重击", game.skillNames[player.skillId]);

        // The HUD: hp gauge (left), mana gauge (right), stamina bar, skill icon.
        assertEquals(0xd02020, Emulator.pixel(13, GameCanvas.screenH - 10));
        assertEquals(0x2040d0, Emulator.pixel(GameCanvas.screenW - 13, GameCanvas.screenH - 10));
        assertEquals(0xffff00, Emulator.pixel(40, GameCanvas.screenH - 4));
        assertEquals(0xe0e0e0, Emulator.pixel(8, 8));
    }
}
