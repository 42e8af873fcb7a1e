import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: walking in eight directions, scrolling, walls, stamina. */
public class WalkTest {

    @Test
    public void walksEightWaysScrollsStopsAtWallsAndTiresWhenRunning() {
        GameCanvas game = Emulator.newGame("hero");
        Unit player = GameCanvas.player;
        // Keys 51, 57, 55 and 49 are the 3, 9, 7 and 1 keys, for the diagonals. Each entry gives
        // the sign of the x and y change.
        int[][] keys = {{Emulator.RIGHT, 1, 0}, {Emulator.LEFT, -1, 0}, {Emulator.DOWN, 0, 1}, {Emulator.UP, 0, -1},
                {51, 1, -1}, {57, 1, 1}, {55, -1, 1}, {49, -1, -1}};
        for (int[] key : keys) {
            int x = player.posX, y = player.posY;
            Emulator.hold(key[0], 3);
            // Only the sign is checked, so step size does not matter.
            assertEquals("key " + key[0], key[1], Integer.signum(player.posX - x));
            assertEquals("key " + key[0], key[2], Integer.signum(player.posY - y));
        }

        // Past the centre the map scrolls and the player stays put on screen.
        int stamina = player.stamina;
        // scrollX goes negative as the map scrolls right.
        Emulator.walk(Emulator.RIGHT, "the map to scroll", () -> game.scrollX < -16);
        // The player's centre stays within 6 pixels of the screen's centre.
        assertTrue(player.screenX + player.width / 2 >= GameCanvas.screenW / 2 - 6);
        assertTrue(player.stamina < stamina);

        // The wall on the left stops the player's feet at column 1.
        Emulator.walk(Emulator.LEFT, "the wall", () -> player.posX < 24);
        Emulator.hold(Emulator.LEFT, 5);
        // posX plus hitX is where the feet start, and it never enters wall column 0.
        assertTrue(player.posX + player.hitX >= 16);
        assertEquals(0, game.scrollX);

        // Up, down and right to the walls, the map scrolls no further than its edges.
        for (int key : new int[]{Emulator.UP, Emulator.DOWN, Emulator.RIGHT}) {
            Emulator.hold(key, 80);
            // The map is 24 by 16 tiles, so scroll lies between 0 and the screen size minus the
            // map size.
            assertTrue(game.scrollY <= 0 && game.scrollY >= GameCanvas.screenH - 16 * 16);
            assertTrue(game.scrollX <= 0 && game.scrollX >= GameCanvas.screenW - 24 * 16);
        }
        // The wall's bottom row is drawn above the HUD.
        assertEquals(0x707070, Emulator.pixel(60, 207));

        // Low stamina slows the run.
        player.stamina = 10;
        Emulator.hold(Emulator.DOWN, 2);
        // At stamina 10 the step drops to 4 pixels.
        assertEquals(4, player.moveStep);
    }
}
