/*
 * Walks a new character through each tab of the map's game menu and checks game state after each
 * key press. It covers spending attribute points and how they change the derived stats, and using,
 * equipping, unequipping, discarding and sorting bag items. It also checks the minimap pixel,
 * learning a skill with its icon colours, and the quest dialog. Each step starts from the focus
 * and selection the previous step left, so the order of presses matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: the game menu's four tabs: character, items, skills, quest. */
public class GameMenuTest {

    /** Opens the game menu on the map and picks tab `tab`. */
    static void tab(int tab) {
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(16, GameCanvas.sceneState);
        // The loop assumes the first tab is selected when the menu opens, so `tab` presses of
        // right reach the wanted one.
        for (int i = 0; i < tab; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIVE);
    }

    @Test
    public void characterItemsSkillsAndQuest() {
        GameCanvas game = Emulator.newGame("hero");
        Unit player = GameCanvas.player;

        // Character: the stats; left soft shows the attributes, where 5 spends a point.
        player.statPoints = 3;
        tab(0);
        assertEquals(17, GameCanvas.sceneState);
        assertEquals("等级：0", game.statsPanel.labels[0]);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(3, game.statsPanel.visibleRows);
        Emulator.press(Emulator.FIVE);
        assertEquals(41, player.attack);
        // One point in the second row gives agility 1, defense 26 and hit rate 71. The label and
        // panel rows 8 and 9 must show this, with 1 of the 3 points left.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIVE);
        assertEquals(1, player.agility);
        assertEquals(26, player.defense);
        assertEquals(71, player.hitRate);
        assertEquals("敏捷 - 1", game.attrMenu.labels[1]);
        assertEquals("命中率：71%", game.statsPanel.labels[8]);
        assertEquals("剩余点数：1", game.statsPanel.labels[9]);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(11, GameCanvas.sceneState);

        // Items: a potion used, a sword equipped and taken off, one too heavy, a helmet discarded,
        // armour equipped and discarded, the bag sorted.
        GameCanvas.bagItems[0] = 0;
        GameCanvas.bagItems[1] = 13;
        GameCanvas.bagItems[2] = 14;
        GameCanvas.bagItems[4] = 7;
        GameCanvas.bagItems[5] = 22;
        // With hp at 50, using the potion in slot 0 shows its effect: hp goes to 80 and the slot
        // becomes -1.
        player.hp = 50;
        tab(1);
        assertEquals(24, GameCanvas.sceneState);
        Emulator.press(Emulator.FIVE);
        assertEquals("使用", game.actionMenu.labels[0]);
        Emulator.press(Emulator.FIVE);
        assertEquals(80, player.hp);
        assertEquals(-1, GameCanvas.bagItems[0]);

        // Right moves to slot 1 (item 13). Two presses of 5 equip it into equip slot 0, and attack
        // goes from 41 to 61.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIVE);
        Emulator.press(Emulator.FIVE);
        assertEquals(13, GameCanvas.equipItems[0]);
        assertEquals(61, player.attack);

        // Equipping item 14 from slot 2 fails with a dialog. The test waits for items state 24 to
        // return, and the item stays in the bag.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIVE);
        Emulator.press(Emulator.FIVE);
        assertEquals("等级未达到", GameCanvas.dialogLines[0]);
        Emulator.waitFor("the dialog to end", () -> GameCanvas.sceneState == 24);
        assertEquals(14, GameCanvas.bagItems[2]);

        // Three lefts go from slot 2 into the equip list. Unequipping puts item 13 back in the
        // emptied slot 0, and attack returns to 41.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertTrue(game.equipMenu.isFocused());
        Emulator.press(Emulator.FIVE);
        assertEquals("卸下", game.actionMenu.labels[0]);
        Emulator.press(Emulator.FIVE);
        assertEquals(-1, GameCanvas.equipItems[0]);
        assertEquals(41, player.attack);
        assertEquals(13, GameCanvas.bagItems[0]);

        // Right goes back to the bag and steps on to its second cell.
        Emulator.press(Emulator.RIGHT);
        assertTrue(game.bagMenu.isFocused());
        // One down from index 1 lands on index 4, a step of three cells.
        Emulator.press(Emulator.DOWN);
        assertEquals(4, game.bagMenu.getSelectedIndex());
        Emulator.press(Emulator.FIVE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIVE);
        assertEquals(-1, GameCanvas.bagItems[4]);

        // The unit count is kept to check that equipping from the bag adds or removes no unit on
        // the map.
        int units = GameCanvas.units.size();
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIVE);
        Emulator.press(Emulator.FIVE);
        assertEquals(22, GameCanvas.equipItems[4]);
        // Item 22 in equip slot 4 raises defense from 26 to 31.
        assertEquals(31, player.defense);
        assertEquals(24, GameCanvas.sceneState);
        assertEquals(units, GameCanvas.units.size());
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertTrue(game.equipMenu.isFocused());
        // Four downs from the top of the equip list reach slot 4. Its second action empties the
        // slot, and defense drops back to 26.
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIVE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIVE);
        assertEquals(-1, GameCanvas.equipItems[4]);
        assertEquals(26, player.defense);
        Emulator.press(Emulator.RIGHT);

        GameCanvas.bagItems[6] = 6;
        // Pound sorts the bag. After the earlier moves, the asserts expect 6, 13 and 14 at the
        // front and slot 3 empty.
        Emulator.press(Emulator.POUND);
        assertEquals(6, GameCanvas.bagItems[0]);
        assertEquals(13, GameCanvas.bagItems[1]);
        assertEquals(14, GameCanvas.bagItems[2]);
        assertEquals(-1, GameCanvas.bagItems[3]);

        // The map closes the bag and shows the minimap, the player a red dot on it.
        Emulator.press(Emulator.FIVE);
        Emulator.press(Emulator.FIVE);
        assertEquals(11, GameCanvas.sceneState);
        // Worked point: (176 - 48) / 2 + 11 = 75 and (220 - 32) / 2 + 13 = 107 is where the red
        // player dot must be painted.
        assertEquals(0xff0000, Emulator.pixel((176 - 24 * 2) / 2 + 5 * 2 + 1, (220 - 16 * 2) / 2 + 6 * 2 + 1));

        // Skills: the detail of each; a point learns the fire skill; locks on the rest.
        player.level = 1;
        player.skillPoints = 1;
        tab(2);
        assertEquals(28, GameCanvas.sceneState);
        // Key 54, the digit after FIVE's 53, must select index 3 of the skill grid.
        Emulator.press(54);
        assertEquals(3, game.skillGridMenu.getSelectedIndex());
        Emulator.press(Emulator.FIVE);
        assertEquals("火球术", game.skillDetailMenu.captionLines[0]);
        assertEquals("可以升级", game.skillDetailMenu.labels[0]);
        // Level 1 and one skill point let 5 on the detail learn the skill. The skill level becomes
        // 1, the points drop to 0, and the caption then shows the level.
        Emulator.press(Emulator.FIVE);
        assertEquals(1, GameCanvas.skillLevels[3]);
        assertEquals(0, player.skillPoints);
        assertTrue(String.join("", game.skillDetailMenu.captionLines).contains("技能等级：1"));
        Emulator.press(Emulator.SOFT_RIGHT);
        // With the detail closed, the learned icon and a locked icon are read 3 pixels inside
        // their corners, and each has its own colour.
        assertEquals(0xff6020, Emulator.pixel(GameCanvas.skillX[3] + 3, GameCanvas.skillY[3] + 3));
        assertEquals(0x606060, Emulator.pixel(GameCanvas.skillX[1] + 3, GameCanvas.skillY[1] + 3));
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIVE);
        assertEquals("治疗术", game.skillDetailMenu.captionLines[0]);
        Emulator.press(Emulator.SOFT_RIGHT);
        // The first right soft closes the skill detail and the second closes the menu, back to map
        // state 11.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(11, GameCanvas.sceneState);

        // Quest.
        tab(3);
        // The quest tab is waited for rather than asserted at once, and then its dialog is
        // checked.
        Emulator.waitFor("the quest", () -> GameCanvas.sceneState == 14);
        assertTrue(GameCanvas.dialogLines[0].startsWith("任务"));
    }
}
