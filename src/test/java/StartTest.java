import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1 to 3: start, help and about, exit. */
public class StartTest {

    @Test
    public void titleMenuHelpAboutAndExit() {
        GameCanvas game = Emulator.start();
        // The first 5 leads to the main menu, scene 104.
        Emulator.press(Emulator.FIVE);
        assertEquals(104, GameCanvas.sceneState);
        assertEquals("开始游戏,游戏帮助,关于游戏,退出游戏", String.join(",", game.mainMenu.labels));

        // Help scrolls by itself (13 lines fit the headless screen, so only the flag shows it),
        // then 5 goes back to the menu.
        Emulator.press(Emulator.DOWN);
        // Help and about both show as scene 102.
        Emulator.press(Emulator.FIVE);
        assertEquals(102, GameCanvas.sceneState);
        assertTrue(String.join("", game.textMenu.labels).contains("按键说明"));
        assertTrue(game.textMenu.animating);
        // 5 leaves help for the menu.
        Emulator.press(Emulator.FIVE);
        assertEquals(104, GameCanvas.sceneState);

        // About, left with the right soft key.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIVE);
        assertEquals(102, GameCanvas.sceneState);
        assertTrue(String.join("", game.textMenu.labels).contains("版本号"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(104, GameCanvas.sceneState);

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIVE);
        // Leaving the game clears MainMidlet.midlet.
        assertNull(MainMidlet.midlet);
    }
}
