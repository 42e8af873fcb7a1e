/*
 * Checks the game rules directly against one new game: the experience needed per level, item ids
 * and categories, whether a step is allowed, and save and load. With its loop stopped, only the
 * tests change the game's state. The tests share the static game and player, so each test that
 * changes a shared figure either sets it back or runs last by name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the jobs rest on: levels, the item table, movement against walls and units, saves.
 * By name order, the save test (which leaves the title screen behind) comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    static GameCanvas game;
    static Unit player;

    @BeforeClass
    public static void start() {
        // One new game, with its loop stopped, serves every test in the class.
        game = Emulator.newGame("hero");
        Emulator.stopLoop(game);
        player = GameCanvas.player;
    }

    @Test
    public void experienceNeededGrowsByBands() {
        // Each pair is {level, experience needed}. From level 3 on, the needs do not rise with the
        // level, so the table pins each banded result rather than a trend.
        int[][] levelAndNeed = {{0, 100}, {1, 400}, {2, 1000}, {3, 1904}, {6, 1619}, {7, 1542}, {10, 1314},
                {11, 1421}, {19, 1029}, {20, 1219}, {29, 1047}, {30, 1020}};
        // The expected values from level 3 on assume that nextExp is 1000.
        game.nextExp = 1000;
        for (int[] pair : levelAndNeed) {
            player.level = pair[0];
            assertEquals("level " + pair[0], pair[1], game.nextLevelExp());
        }
        // Level 0 is restored so that later tests see the new character's level.
        player.level = 0;
    }

    @Test
    public void itemIdsGoByCategory() throws Exception {
        // itemIdOf is private, so it is reached by reflection. From the asserts, category 1 with
        // index 2 gives id 9, and category 7 with index 2 gives id 34.
        Method itemIdOf = GameCanvas.class.getDeclaredMethod("itemIdOf", int.class, int.class);
        itemIdOf.setAccessible(true);
        assertEquals(9, itemIdOf.invoke(game, 1, 2));
        assertEquals(34, itemIdOf.invoke(game, 7, 2));
        // The ids are paired by position with their expected categories. Id 35 is past the last
        // category and gives -1.
        int[] categories = {0, 0, 1, 1, 2, 7, -1};
        int[] ids = {0, 6, 7, 9, 10, 34, 35};
        for (int i = 0; i < ids.length; i++) {
            assertEquals("item " + ids[i], categories[i], game.categoryOf(ids[i]));
        }
        assertEquals(5, GameCanvas.itemValue(5, 0));
        assertEquals(20, GameCanvas.itemValue(13, 6));
        assertEquals(100, GameCanvas.itemValue(34, 9));
    }

    /** Puts the player at a place, facing a key direction, and asks whether it can step. */
    static boolean canStep(int x, int y, int dir) {
        player.posX = x;
        player.posY = y;
        player.moveDir = dir;
        // Both moveDir and the facing are set, so canMove sees a consistent direction.
        player.setDirection(dir);
        return game.canMove(player);
    }

    @Test
    public void movesAreStoppedByWallsTheEdgeAndUnits() {
        GameCanvas.scriptState = 4;
        // At column 5, row 6, facing 2, the step is open.
        assertTrue(canStep(5 * 16, 6 * 16, 2));
        // At x 16, facing 4, a wall blocks the step and sets blockedFlag.
        assertFalse(canStep(16, 6 * 16, 4));
        assertTrue(game.blockedFlag);
        // At x 2 the step is refused without blockedFlag and without a target, so the map edge is
        // handled apart from walls and units.
        assertFalse(canStep(2, 6 * 16, 4));
        assertFalse(game.blockedFlag);
        assertEquals(-1, game.targetId);
        Unit villager = (Unit) GameCanvas.units.elementAt(1);
        // One tile below the villager, facing 1, the villager blocks the step. Its id becomes
        // targetId, and blockedFlag stays false.
        assertFalse(canStep(villager.posX, villager.posY + 16, 1));
        assertFalse(game.blockedFlag);
        assertEquals(villager.id, game.targetId);
        // Two tiles below the villager, facing 3, nothing is in the way.
        assertTrue(canStep(villager.posX, villager.posY + 32, 3));
    }

    @Test
    public void saveAndLoadKeepThePlayersFigures() {
        // The 24 figures follow the order of the assignments below and of the loaded array, so a
        // shifted field in the save fails the array compare.
        int[] figures = {3, 250, 77, 1234, 90, 120, 40, 110, 18, 9, 200, 150, 120, 88, 3, 60, 310, 4, 2, 5, 6, 7, 104, 75};
        player.level = figures[0];
        player.exp = figures[1];
        player.gold = figures[2];
        game.nextExp = figures[3];
        player.hp = figures[4];
        player.maxHp = figures[5];
        player.mana = figures[6];
        player.maxMana = figures[7];
        player.attack = figures[8];
        player.defense = figures[9];
        player.posX = figures[10];
        player.posY = figures[11];
        player.screenX = figures[12];
        player.screenY = figures[13];
        player.direction = (byte) figures[14];
        player.stamina = figures[15];
        player.maxStamina = figures[16];
        player.statPoints = figures[17];
        player.skillPoints = figures[18];
        player.strength = figures[19];
        player.agility = figures[20];
        player.vitality = figures[21];
        player.energy = figures[22];
        player.hitRate = figures[23];
        // The skill levels are copied before the save, because loading replaces the array that is
        // compared afterwards.
        byte[] skills = GameCanvas.skillLevels.clone();
        game.saveProgress();
        // Unloading before loading makes the checked values come from the save and not from
        // memory.
        game.unloadAll();
        game.loadGame(true);
        Unit back = GameCanvas.player;
        int[] loaded = {back.level, back.exp, back.gold, game.nextExp, back.hp, back.maxHp, back.mana, back.maxMana,
                back.attack, back.defense, back.posX, back.posY, back.screenX, back.screenY, back.direction,
                back.stamina, back.maxStamina, back.statPoints, back.skillPoints, back.strength, back.agility,
                back.vitality, back.energy, back.hitRate};
        assertArrayEquals(figures, loaded);
        assertArrayEquals(skills, GameCanvas.skillLevels);
        // The save also brings back the town map.
        assertEquals("/tn.pak", game.mapPak);
    }
}
