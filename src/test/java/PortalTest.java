/*
 * Plays out the town-portal scroll from an empty dungeon. Reading the scroll puts a portal unit
 * near the player. Walking into it leads to the town. The town portal then leads back to the tile
 * the scroll was read from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 14: the town-portal scroll, to the town and back to the same place. */
public class PortalTest {

    @Test
    public void scrollOpensPortalToTownAndTownPortalLeadsBack() {
        GameCanvas game = Emulator.newGame("hero");
        Unit player = GameCanvas.player;
        Emulator.toEmptyDungeon();
        Emulator.hold(Emulator.DOWN, 2);
        // The portal is expected on the tile above the one the player's position falls in, and the
        // player is later expected back on that same tile.
        int col = player.posX / 16, row = player.posY / 16 - 1;

        // The scroll, used from the bag, opens a portal where the player stands.
        GameCanvas.bagItems[0] = 5;
        // With item id 5 in bag slot 0, these three presses use it. The slot is then empty (-1)
        // and the scene state is back to 11.
        Emulator.press(Emulator.POUND);
        Emulator.press(Emulator.FIVE);
        Emulator.press(Emulator.FIVE);
        assertEquals(11, GameCanvas.sceneState);
        assertEquals(-1, GameCanvas.bagItems[0]);
        Unit portal = (Unit) GameCanvas.units.elementAt(1);
        assertEquals("/tp.s", portal.script);
        assertEquals(col * 16, portal.posX);
        assertEquals(row * 16, portal.posY);

        // In the town, unit 3 is the portal at column 19, row 8. It starts inactive, so arriving
        // next to it does not send the player straight back.
        Emulator.travel(Emulator.UP, "/tn.pak", "/1.s");
        Unit townPortal = (Unit) GameCanvas.units.elementAt(3);
        assertEquals("/tp.s", townPortal.script);
        assertEquals(19 * 16, townPortal.posX);
        assertEquals(8 * 16, townPortal.posY);
        assertFalse(townPortal.active);

        // The walk ends 12 pixels short of the portal's column, and then DOWN leads into it.
        Emulator.walk(Emulator.RIGHT, "the town portal's column", () -> player.posX >= 19 * 16 - 12);
        Emulator.travel(Emulator.DOWN, "/dg.pak", "/2.s");
        assertEquals(col * 16, player.posX);
        assertEquals(row * 16, player.posY);
        // The return trip leaves questStep at -1.
        assertEquals(-1, game.questStep);
    }
}
