/*
 * Walks the player up to the villager so that its script shows the first dialog and sets the talk
 * variable. Pressing 5 then gives the second dialog, which 5 closes again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: walking into, or pressing 5 at, a villager runs its script. */
public class TalkTest {

    @Test
    public void villagerTalksOnceThenRemembers() {
        GameCanvas game = Emulator.newGame("hero");
        Unit player = GameCanvas.player;
        Emulator.walk(Emulator.RIGHT, "the villager's column", () -> player.posX >= 8 * 16 - 10);
        // The walk ends 10 pixels short of the villager's column. Walking up into the villager
        // then starts its dialog, scene state 14.
        Emulator.walk(Emulator.UP, "the dialog", () -> GameCanvas.sceneState == 14);
        assertTrue(String.join("", GameCanvas.dialogLines).startsWith("你好，勇士！"));
        // The wait lasts until both the scene and the script have finished; only then is talk
        // checked.
        Emulator.waitFor("the end of the dialog", () -> GameCanvas.sceneState == 11 && GameCanvas.scriptState == 5);
        assertEquals(1, game.variableValue("talk"));

        Emulator.press(Emulator.FIVE);
        Emulator.waitFor("the second dialog", () -> GameCanvas.sceneState == 14);
        assertTrue(String.join("", GameCanvas.dialogLines).startsWith("又见面了"));
        // One press of 5 closes the second dialog straight away.
        Emulator.press(Emulator.FIVE);
        assertEquals(11, GameCanvas.sceneState);
    }
}
