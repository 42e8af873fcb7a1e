import static org.junit.Assert.assertEquals;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

/** Job 15: gold, item and level-up sounds play when sound is on, and not when it is off. */
public class SoundTest {

    /** A monster with 1 hp ahead of the player, struck until it dies. */
    static void kill() {
        // One hit kills a monster with 1 hp.
        Emulator.monsterAhead().hp = 1;
        Emulator.hold(Emulator.RIGHT, 1);
        // The kill is done when only the player is left.
        CombatTest.strike("the kill", () -> GameCanvas.units.size() == 1);
    }

    @Test
    public void lootAndLevelSoundsFollowTheSetting() {
        GameCanvas game = Emulator.newGame("hero");
        Emulator.toEmptyDungeon();
        // Plays are counted from here. With dice(4) the kill plays two sounds, the last being
        // /l.o.
        game.rng = CombatTest.dice(4);
        int plays = Sound.playCount;
        kill();
        assertEquals("/l.o", game.lastSound);
        assertEquals(plays + 2, Sound.playCount);

        // With dice(6) the loot is gold: one more play.
        game.rng = CombatTest.dice(6);
        kill();
        assertEquals("/g.o", game.lastSound);
        assertEquals(plays + 3, Sound.playCount);

        Emulator.waitFor("the level-up dialog to end", () -> GameCanvas.sceneState == 11);
        // The settings are opened, sound is turned off on the second row, and the settings are
        // closed.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIVE);
        Emulator.press(Emulator.SOFT_RIGHT);
        game.rng = CombatTest.dice(4);
        kill();
        // With sound off, a kill adds no plays.
        assertEquals(plays + 3, Sound.playCount);
    }
}
