/*
 * Checks the character list reached from the first main-menu row: a typed name adds a row after
 * the fixed first label, while a blank name or the back command adds none and returns to the game
 * canvas.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: the character list and the new-character form. */
public class CharactersTest {

    @Test
    public void namedCharacterIsListedAndEmptyOrBackAddNothing() {
        GameCanvas game = Emulator.start();
        Emulator.mainMenu(0);
        assertEquals(38, GameCanvas.sceneState);
        assertEquals("新建角色", String.join(",", game.characterMenu.labels));

        Emulator.press(Emulator.FIVE);
        Emulator.form("hero", game.okCommand);
        assertEquals("新建角色,hero", String.join(",", game.characterMenu.labels));

        Emulator.press(Emulator.FIVE);
        // Two spaces count as empty: the list asserted below still ends with hero.
        Emulator.form("  ", game.okCommand);
        Emulator.press(Emulator.FIVE);
        Emulator.form("ghost", game.backCommand);
        assertEquals(game, MainMidlet.display.getCurrent());
        assertEquals("新建角色,hero", String.join(",", game.characterMenu.labels));

        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(104, GameCanvas.sceneState);
    }
}
