/*
 * Drives GridMenu through handleKey, update and draw, and checks the cursor, the scroll row, the
 * selected index and the events sent to the static handler. Each test builds its own menu: list()
 * gives a ten-label list and grid() gives a seven-image grid of three columns, with or without
 * wrap. The handler copies its two parameters into event, and listen() clears that field before
 * every test, so a null event means the handler was not called.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** GridMenu: the cursor, scrolling, the wrap events and the selection reported. */
public class GridMenuTest {
    /**
     * Parameters of the last handler call, or null if there has been none since listen().
     */
    static int[] event;

    @BeforeClass
    public static void start() {
        // The tests call the menus directly, so the emulator is started and its loop stopped.
        Emulator.stopLoop(Emulator.start());
    }

    @Before
    public void listen() {
        event = null;
        // The handler is replaced before every test so that a leftover event from an earlier test
        // cannot satisfy an assertion.
        GridMenu.handler = (menu, param1, param2) -> event = new int[]{param1, param2};
    }

    static void keys(GridMenu menu, int... codes) {
        for (int code : codes) {
            menu.handleKey(code);
        }
    }

    static GridMenu list() {
        return new GridMenu(null, new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"}, 0, 0, 4, 1, 60);
    }

    static GridMenu grid(boolean wrap) {
        GridMenu grid = new GridMenu(new Image[7], 0, 0, 3, 3);
        grid.wrap = wrap;
        // reset runs after wrap is set, so each grid starts from its reset state with the chosen
        // flag.
        grid.reset();
        return grid;
    }

    @Test
    public void cursorScrollsWithItAndWrapsAtTheEnds() {
        GridMenu menu = list();
        // Three presses land on cursor 3, so the 56 code moves the cursor down just as DOWN does.
        keys(menu, Emulator.DOWN, 56, Emulator.DOWN);
        assertEquals(3, menu.cursor);
        assertEquals(1, menu.scrollRow);
        keys(menu, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
        assertEquals(9, menu.cursor);
        // Row 6 is the last scroll row for ten labels; autoScrollStopsAtTheLastPage stops at the
        // same row.
        assertEquals(6, menu.scrollRow);
        keys(menu, Emulator.DOWN);
        // With wrap, DOWN on the last label goes back to label 0 and the view scrolls back to row
        // 0.
        assertEquals(0, menu.cursor);
        assertEquals(0, menu.scrollRow);
        keys(menu, Emulator.UP);
        assertEquals(9, menu.cursor);
        assertEquals(6, menu.scrollRow);
        keys(menu, 50);
        // The 50 code moves the cursor up one label, from 9 to 8.
        assertEquals(8, menu.cursor);
    }

    @Test
    public void edgesOfAWrappingGridReachTheHandler() {
        GridMenu grid = grid(true);
        keys(grid, Emulator.LEFT);
        // With wrap on, LEFT at column 0 does not move the cursor. It reports -1 to the handler
        // instead.
        assertArrayEquals(new int[]{-1, 0}, event);
        assertEquals(0, grid.cursor);
        keys(grid, Emulator.RIGHT, 54, Emulator.RIGHT);
        // RIGHT, then 54, then RIGHT again walk cursor 0 to 1 to 2. The last press, on the last
        // column, reports -2 and the cursor stays on 2.
        assertArrayEquals(new int[]{-2, 0}, event);
        assertEquals(2, grid.cursor);
        event = null;
        keys(grid, Emulator.DOWN, Emulator.LEFT, 52);
        // DOWN takes 2 to 5, LEFT takes 5 to 4 and 52 takes 4 to 3. All of these moves stay inside
        // the row, so no event is sent.
        assertNull(event);
        keys(grid, Emulator.LEFT);
        assertArrayEquals(new int[]{-1, 0}, event);
        // Column 0 of the second row is an edge too, so -1 is reported and the cursor stays on 3.
        assertEquals(3, grid.cursor);
    }

    @Test
    public void withoutWrapUpAndLeftFromTheTopGoToTheLastCellOfAGridShorterThanItsPanel() {
        GridMenu grid = new GridMenu(new Image[7], 0, 0, 4, 3);
        grid.reset();
        keys(grid, Emulator.RIGHT, Emulator.UP);
        // RIGHT moves to 1. UP from the top row then goes to cell 6, the last of the seven, and
        // not to a blank cell in the panel.
        assertEquals(6, grid.cursor);
        assertEquals(0, grid.scrollRow);
        keys(grid, Emulator.DOWN, Emulator.LEFT);
        assertEquals(6, grid.cursor);
        assertEquals(0, grid.scrollRow);
    }

    @Test
    public void centredLabelsLeaveTheCellsPastThemEmpty() {
        GridMenu menu = new GridMenu(null, new String[]{"0", "1", "2"}, 0, 0, 2, 2, 40);
        menu.labelAlign = 1;
        // Nothing is asserted here: three labels in a 2-by-2 layout leave one cell empty, and the
        // test passes as long as draw does not throw.
        menu.draw(Image.createImage(GameCanvas.screenW, GameCanvas.screenH).getGraphics());
    }

    @Test
    public void softKeyReportsTheSelectionWhichIsNonePastTheCount() {
        GridMenu grid = grid(false);
        keys(grid, Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT);
        // DOWN, DOWN, RIGHT goes 0 to 3 to 6 to 7. Without wrap the cursor can rest on cell 7, an
        // empty cell past the seven images.
        assertEquals(7, grid.cursor);
        assertEquals(-1, grid.getSelectedIndex());
        keys(grid, Emulator.FIVE);
        // Pressing 5 on the empty cell still calls the handler, with -1 as the selection.
        assertArrayEquals(new int[]{0, -1}, event);
        keys(grid, Emulator.LEFT, Emulator.SOFT_LEFT);
        assertArrayEquals(new int[]{0, 6}, event);
        event = null;
        grid.enabled = false;
        // With enabled false, neither the select key nor a move is handled.
        keys(grid, Emulator.SELECT, Emulator.LEFT);
        assertNull(event);
        assertEquals(6, grid.cursor);
    }

    @Test
    public void autoScrollStopsAtTheLastPage() {
        GridMenu menu = list();
        menu.animating = true;
        for (int i = 0; i < menu.cellHeight; i++) {
            // One row scrolls for every cellHeight calls to update.
            menu.update();
        }
        assertEquals(1, menu.scrollRow);
        for (int i = 0; i < menu.cellHeight * 10; i++) {
            menu.update();
        }
        assertEquals(6, menu.scrollRow);
        // Scrolling stops at row 6 with no partial offset, even with many updates to spare.
        assertEquals(0, menu.scrollOffset);
    }
}
