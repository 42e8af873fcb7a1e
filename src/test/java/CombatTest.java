import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.BooleanSupplier;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import org.junit.Test;

/** Job 9: skills in town and in the dungeon, monsters, kills, levels and death. */
public class CombatTest {

    /** The game's dice, fixed: every roll gives the same number. */
    static Random dice(int roll) {
        // Only nextInt() is overridden. Other Random methods still give random values.
        return new Random() {
            public int nextInt() {
                return roll;
            }
        };
    }

    static boolean effectOf(int kind) {
        for (int i = 0; i < GameCanvas.particles.size(); i++) {
            if (((ParticleEffect) GameCanvas.particles.elementAt(i)).kind == kind) {
                return true;
            }
        }
        return false;
    }

    /** Presses 5 once the player's last action is over. */
    static void useSkill() {
        Unit player = GameCanvas.player;
        Emulator.waitFor("the last action to end", () -> player.action == 0 && player.actionElapsed >= player.actionEnd);
        Emulator.press(Emulator.FIVE);
    }

    /** Uses the skill until the condition holds. */
    static void strike(String what, BooleanSupplier condition) {
        // Each check of the condition uses the skill once more, until it holds or the 20-second
        // wait runs out.
        Emulator.waitFor(what, () -> {
            useSkill();
            return condition.getAsBoolean();
        });
    }

    @Test
    public void skillsMonstersKillsLevelsAndDeath() {
        GameCanvas game = Emulator.newGame("hero");
        Unit player = GameCanvas.player;
        Emulator.press(Emulator.FIVE);
        assertEquals("这边不行", player.textLines[0]);
        Emulator.waitFor("play to go on", () -> player.textLines == null && GameCanvas.scriptState == 5);

        Emulator.toEmptyDungeon();
        // Rolls of 4: blows land, monsters strike whenever they can, a kill drops gold.
        game.rng = dice(4);

        // A shooting skill, once learned and picked with '*', hits the monster from afar: the blow
        // costs mana and shows the monster's hp bar.
        game.skillLevels[3] = 1;
        Emulator.press(Emulator.STAR);
        assertEquals(3, player.skillId);
        Emulator.hold(Emulator.RIGHT, 1);
        // The monster is placed at column 6, row 2. At 16 px a tile, that puts it at y = 32.
        Unit monster = game.spawnUnit(3, 1, 6, 2);
        player.mana = 50;
        useSkill();
        Emulator.waitFor("a shot", () -> monster.hp < monster.maxHp);
        assertTrue(effectOf(3));
        // One shot costs 8 mana, give or take 1.
        assertEquals(50 - 8, player.mana, 1);
        assertTrue(monster.timer < 1000);
        // With 1 mana, the next use fails with the not-enough-mana text.
        player.mana = 1;
        useSkill();
        assertEquals("魔法不足", player.textLines[0]);

        // The monster, spawned facing down, turns to the player, comes and hits back.
        int vibrations = DeviceControl.vibraCount;
        Emulator.waitFor("the monster's blow", () -> player.hp < player.maxHp);
        // The monster keeps row 2 and moves left from column 6 toward the player.
        assertEquals(2 * 16, monster.posY);
        assertTrue(monster.posX < 6 * 16);
        assertTrue(DeviceControl.vibraCount > vibrations);

        // Healing.
        Emulator.press(Emulator.STAR);
        assertEquals(0, player.skillId);
        player.mana = 50;
        player.hp = 40;
        useSkill();
        assertTrue(player.hp > 40 + 20 - 7 * 2);

        // Melee kills: gold, then with rolls of 6 an item; experience, the death script, a burst
        // and, at each threshold, a level-up.
        Emulator.press(Emulator.STAR);
        assertEquals(2, player.skillId);
        Emulator.hold(Emulator.RIGHT, 1);
        player.hp = player.maxHp;
        // A unit count of 1 means only the player is left.
        strike("the kill", () -> GameCanvas.units.size() == 1);
        assertTrue(player.gold > 0);
        // One kill gives 160 exp, which is not yet enough for a level.
        assertEquals(160, player.exp);
        assertEquals(1, player.level);
        assertTrue(effectOf(-1));
        Emulator.waitFor("the death script", () -> game.variableValue("slain") == 1);

        game.rng = dice(6);
        Emulator.monsterAhead().hp = 1;
        // With one kill's 160 more, this reaches level 2, as asserted below.
        player.exp = 240;
        int sounds = Sound.playCount;
        strike("the second kill", () -> GameCanvas.units.size() == 1);
        Emulator.frames(2);
        assertEquals(26, GameCanvas.bagItems[0]);
        assertEquals(2, player.level);
        assertEquals(10, player.statPoints);
        assertEquals(2, player.skillPoints);
        assertEquals(sounds + 2, Sound.playCount);
        assertTrue(String.join("", GameCanvas.dialogLines).startsWith("升级至"));

        // Death runs end.s: back in town, healed.
        game.rng = dice(4);
        // The wait for the dialog to close comes before the monster is spawned, so the fight
        // starts on the map.
        Emulator.waitFor("the dialog to end", () -> GameCanvas.sceneState == 11);
        Emulator.monsterAhead();
        // At 1 hp, the monster's next blow kills, and end.s runs.
        player.hp = 1;
        Emulator.waitFor("the way back to town", Emulator.inScene("/1.s"));
        assertTrue(player.hp > player.maxHp / 2);
    }
}
