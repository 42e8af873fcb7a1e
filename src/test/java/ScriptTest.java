/*
 * Tests the script language through GameCanvas: argument parsing, conditions on variables, and a
 * whole script run line by line. run() fills the private pending-script queue by reflection, sets
 * script state 3 and calls runPendingScript until the state changes. Scripts are loaded once with
 * the loop stopped, so variables keep their values from one test to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The script language: arguments, conditions, blocks, the end and labels. */
public class ScriptTest {
    static GameCanvas game;

    @BeforeClass
    public static void start() {
        game = Emulator.start();
        Emulator.stopLoop(game);
        // Scripts are loaded before the tests; conditionsOnVariables expects talk to read 0
        // afterwards.
        game.loadScripts();
    }

    /** Queues the lines as one script and lets the game's runner play them out. */
    @SuppressWarnings("unchecked")
    static void run(String... lines) throws Exception {
        Field queue = GameCanvas.class.getDeclaredField("pendingScript");
        queue.setAccessible(true);
        Field index = GameCanvas.class.getDeclaredField("scriptLineIdx");
        index.setAccessible(true);
        Vector<String> pending = (Vector<String>) queue.get(null);
        // The queue is static, so it is emptied before the new lines are added.
        pending.removeAllElements();
        for (String line : lines) {
            pending.addElement(line);
        }
        index.setInt(null, 0);
        GameCanvas.scriptState = 3;
        // This loop ends only when the script leaves state 3, as ';' does by setting 5. A script
        // that never leaves state 3 keeps this loop running.
        while (GameCanvas.scriptState == 3) {
            game.runPendingScript();
        }
    }

    @Test
    public void argumentsPresentAndMissing() {
        String line = "<3,left,4,5";
        assertEquals("left", game.stringArg(line, 2));
        // Field 1 is the number just after the leading character. A field that is not a number,
        // like "left" in field 2, reads 0.
        assertEquals(3, game.intArg(line, 1));
        assertEquals(5, game.intArg(line, 4));
        assertEquals(0, game.intArg(line, 2));
        // The comma closing the last field leaves one empty field after it.
        assertEquals("", game.stringArg(line, 5));
        // Past the last field, stringArg returns null and intArg returns 0.
        assertNull(game.stringArg(line, 6));
        assertEquals(0, game.intArg(line, 6));
        // Only the "TRUE" spelling is true. Other text, or a missing field, reads false.
        assertTrue(game.boolArg("C2,TRUE", 2));
        assertFalse(game.boolArg("C2,yes", 2));
        assertFalse(game.boolArg("C2", 2));
    }

    @Test
    public void conditionsOnVariables() {
        assertEquals(0, game.variableValue("talk"));
        assertTrue(game.evaluateCondition("talk=0"));
        // Variable names match whatever their case.
        assertTrue(game.evaluateCondition("TALK<1"));
        assertFalse(game.evaluateCondition("talk>0"));
        // '!' tests for inequality, so it is false while talk is 0.
        assertFalse(game.evaluateCondition("talk!0"));
        // An unknown variable reads 0, and a condition with no operator is false.
        assertTrue(game.evaluateCondition("nothing=0"));
        assertFalse(game.evaluateCondition("talk"));
    }

    @Test
    public void blocksSkipToTheirEndAndSemicolonEndsTheScript() throws Exception {
        // hp is 3 when hp>2 is tested and ends at 10. So the first block ran, and the block under
        // hp<2 was skipped to its 'a'. The label line is passed over. Then ';' stops the script
        // before after is set.
        run("7hp,3", "9hp>2", "8hp,10", "a", "9hp<2", "8hp,20", "a", "here:", "9hp=10", "7seen,1", ";", "a", "7after,1");
        assertEquals(10, game.variableValue("hp"));
        assertEquals(1, game.variableValue("seen"));
        assertEquals(-1, game.findVariableIndex("after"));
        assertEquals(5, GameCanvas.scriptState);
    }
}
