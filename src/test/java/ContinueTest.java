/*
 * Sets a dungeon character's position, gold, stat points, a bag item, an equipped item, a skill
 * level and the talk variable, then leaves to the title. Picking the second main-menu row loads
 * the saved character, and each of these values, along with the dungeon pack, must come back
 * unchanged.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: a saved character returns to its map and place with all it had. */
public class ContinueTest {

    @Test
    public void savedCharacterContinuesWhereItWasLeft() {
        GameCanvas game = Emulator.newGame("hero");
        Unit player = GameCanvas.player;
        Emulator.toEmptyDungeon();
        Emulator.hold(Emulator.DOWN, 3);
        // Position is read after moving down three frames, so the check depends on the saved place
        // and not on the dungeon's spawn.
        int x = player.posX, y = player.posY;
        player.gold = 123;
        player.statPoints = 4;
        GameCanvas.bagItems[3] = 14;
        GameCanvas.equipItems[0] = 13;
        GameCanvas.skillLevels[3] = 2;
        ((Variable) GameCanvas.variables.elementAt(game.findVariableIndex("talk"))).value = 1;

        // Right soft then 5 leaves the map; 101 is the same title state that Emulator.start waits
        // for.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.FIVE);
        Emulator.waitFor("the title", () -> GameCanvas.sceneState == 101);

        Emulator.mainMenu(0);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIVE);
        Emulator.waitFor("the dungeon", Emulator.inScene("/2.s"));
        Unit back = GameCanvas.player;
        assertEquals("/dg.pak", game.mapPak);
        assertEquals(x, back.posX);
        assertEquals(y, back.posY);
        assertEquals(123, back.gold);
        assertEquals(4, back.statPoints);
        assertEquals(14, GameCanvas.bagItems[3]);
        assertEquals(13, GameCanvas.equipItems[0]);
        assertEquals(2, GameCanvas.skillLevels[3]);
        assertEquals(1, game.variableValue("talk"));
    }
}
