import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs 6 and 8: a trigger cell leads to the dungeon, another back to the town. */
public class SceneTest {

    @Test
    public void triggersLeadToTheDungeonAndBack() {
        GameCanvas game = Emulator.newGame("hero");
        Unit player = GameCanvas.player;
        Emulator.travel(Emulator.RIGHT, "/dg.pak", "/2.s");
        assertEquals("/dg.pak", game.mapPak);
        assertEquals("地牢", game.sceneLabel);
        // The player plus four dungeon units.
        assertEquals(1 + 4, GameCanvas.units.size());
        assertEquals(3 * 16, player.posX);

        Emulator.travel(Emulator.LEFT, "/tn.pak", "/1.s");
        assertEquals("/tn.pak", game.mapPak);
        // The player comes back at column 5, the new game's start.
        assertEquals(5 * 16, player.posX);
    }
}
