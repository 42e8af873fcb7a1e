import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: the shopkeeper's shop: buy with gold, sell for half the price. */
public class ShopTest {

    @Test
    public void buysWithGoldAndSellsForHalf() {
        GameCanvas game = Emulator.newGame("hero");
        Unit player = GameCanvas.player;
        // Stopping 10 pixels short is enough to face the shopkeeper.
        Emulator.walk(Emulator.RIGHT, "the shopkeeper's column", () -> player.posX >= 11 * 16 - 10);
        // Walking up into the shopkeeper opens the shop, scene 24.
        Emulator.walk(Emulator.UP, "the shop", () -> GameCanvas.sceneState == 24);
        assertTrue(game.inShop);
        assertTrue(game.shopBuyMenu.isFocused());

        // No gold: 金钱不足.
        Emulator.press(Emulator.FIVE);
        // The first 5 opens the action menu; the second confirms the purchase.
        assertEquals("买进", game.actionMenu.labels[0]);
        Emulator.press(Emulator.FIVE);
        assertEquals("金钱不足！", GameCanvas.dialogLines[0]);
        Emulator.waitFor("the dialog to end", () -> GameCanvas.sceneState == 24);
        // A refused purchase leaves the slot empty.
        assertEquals(-1, GameCanvas.bagItems[0]);

        player.gold = 100;
        Emulator.press(Emulator.FIVE);
        Emulator.press(Emulator.FIVE);
        assertEquals(0, GameCanvas.bagItems[0]);
        // Item 0 costs 10: 100 - 10 = 90.
        assertEquals(90, player.gold);

        // Right, off the shop's last column, goes to the bag (the same key steps on there too),
        // where 5 sells.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertTrue(game.bagMenu.isFocused());
        // LEFT moves back onto the bag's first slot, which holds the item bought.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIVE);
        assertEquals("卖出", game.actionMenu.labels[0]);
        Emulator.press(Emulator.FIVE);
        assertEquals(-1, GameCanvas.bagItems[0]);
        // Selling pays half the price: 90 + 5 = 95.
        assertEquals(95, player.gold);

        Emulator.press(Emulator.SOFT_RIGHT);
        // The right soft key leaves the shop.
        assertEquals(11, GameCanvas.sceneState);
    }
}
