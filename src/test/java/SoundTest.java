import static org.junit.Assert.assertEquals;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

/** Job 15: gold, item and level-up sounds play when sound is on, and not when it is off. */
public class SoundTest {

    /** A monster with 1 hp beside the player, struck until it dies. */
    static void kill(GameCanvas game) {
        game.spawnUnit(3, 2, GameCanvas.player.posX / 16 + 1, GameCanvas.player.posY / 16).hp = 1;
        Emulator.hold(Emulator.RIGHT, 1);
        Emulator.waitFor("the kill", () -> {
            Emulator.press(Emulator.FIVE);
            Emulator.frames(3);
            return GameCanvas.units.size() == 1;
        });
    }

    @Test
    public void lootAndLevelSoundsFollowTheSetting() {
        GameCanvas game = Emulator.newGame("hero");
        Emulator.walk(Emulator.RIGHT, "the dungeon", () -> "/2.s".equals(game.mapScript) && GameCanvas.sceneState == 11);
        while (GameCanvas.units.size() > 1) {
            game.removeUnit(((Unit) GameCanvas.units.elementAt(1)).id);
        }
        game.rng = CombatTest.dice(4);
        int plays = Sound.playCount;
        kill(game);
        assertEquals("/w.o", game.lastSound);
        assertEquals(plays + 1, Sound.playCount);

        game.rng = CombatTest.dice(6);
        GameCanvas.player.exp = 99;
        kill(game);
        assertEquals("/l.o", game.lastSound);
        assertEquals(plays + 3, Sound.playCount);

        Emulator.waitFor("the level-up dialog to end", () -> GameCanvas.sceneState == 11);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIVE);
        Emulator.press(Emulator.SOFT_RIGHT);
        game.rng = CombatTest.dice(4);
        kill(game);
        assertEquals(plays + 3, Sound.playCount);
    }
}
