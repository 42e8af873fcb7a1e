import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in the headless MicroEmulator, as the host starts it, and drives it with
 * Nokia key codes. Each test class runs in a JVM of its own (the game keeps static state), with
 * record stores in memory.
 */
public class Emulator {
    /**
     * These are Nokia's negative codes for the direction and soft keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * These are the character codes of '5', '*' and '#'.
     */
    public static final int FIVE = 53, STAR = 42, POUND = 35;

    /** Starts MainMidlet and waits for the title screen. */
    public static GameCanvas start() {
        // The system class loader lets the test read the same GameCanvas statics the game writes.
        Headless.main(new String[]{"--usesystemclassloader", "MainMidlet"});
        waitFor("the title", () -> GameCanvas.sceneState == 101);
        return MainMidlet.game;
    }

    public static void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        // One frame lets the game loop see the press before the next step.
        frames(1);
    }

    /** Holds a key for some frames of the game loop. */
    public static void hold(int code, int frames) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        frames(frames);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        frames(1);
    }

    /** Holds a key until the condition holds. */
    public static void walk(int code, String what, BooleanSupplier condition) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        try {
            waitFor(what, condition);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        }
        frames(1);
    }

    public static void frames(int count) {
        try {
            // The sleep is the frames plus 20 ms of slack, with the long cast avoiding int
            // overflow. At 50 ms a frame, 3 frames sleep 170 ms.
            Thread.sleep(count * (long) GameCanvas.frameMs + 20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // After 20 seconds the AssertionError fails the test and names what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            frames(1);
        }
    }

    /** Ends the game loop, so that a test alone drives the game's rules. */
    public static void stopLoop(GameCanvas game) {
        game.quitRequested = true;
        // Two frames give the loop time to see the flag and stop.
        frames(2);
    }

    /** Answers the new-character form: the name typed, then the command. */
    public static void form(String name, Command command) {
        // The form is up once the canvas is no longer the current screen.
        waitFor("the name form", () -> MainMidlet.display.getCurrent() != MainMidlet.game);
        MainMidlet.game.nameField.setString(name);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, MainMidlet.display.getCurrent());
        frames(1);
    }

    /** Starts the game, names a new character and starts it: waits until the town is played. */
    public static GameCanvas newGame(String name) {
        GameCanvas game = start();
        mainMenu(0);
        press(FIVE);
        form(name, game.okCommand);
        // The new character is the last row. From the first row, that is labels.length - 1 presses
        // of DOWN.
        for (int i = 1; i < game.characterMenu.labels.length; i++) {
            press(DOWN);
        }
        press(FIVE);
        waitFor("the town", inScene("/1.s"));
        return game;
    }

    /** Paints the game's screen into an image and reads one pixel's colour. */
    public static int pixel(int x, int y) {
        Image screen = Image.createImage(GameCanvas.screenW, GameCanvas.screenH);
        MainMidlet.game.paint(screen.getGraphics());
        int[] argb = new int[1];
        screen.getRGB(argb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped, so the colour compares as 0xRRGGBB.
        return argb[0] & 0xffffff;
    }

    /** Played when the scene of that script is on the map. */
    public static BooleanSupplier inScene(String script) {
        // Scene 11 is the map being played.
        return () -> script.equals(MainMidlet.game.mapScript) && GameCanvas.sceneState == 11;
    }

    /** Walks until the way to another pack opens, lets go of the key and waits for the scene. */
    public static void travel(int code, String pak, String script) {
        walk(code, "the way to " + pak, () -> pak.equals(MainMidlet.game.requestedPak));
        waitFor(script, inScene(script));
    }

    /** From the town, right through the trigger to the dungeon, whose monsters are then taken away. */
    public static void toEmptyDungeon() {
        travel(RIGHT, "/dg.pak", "/2.s");
        while (GameCanvas.units.size() > 1) {
            // Index 0 is the player, so index 1 is removed until only the player remains.
            MainMidlet.game.removeUnit(((Unit) GameCanvas.units.elementAt(1)).id);
        }
    }

    /** A monster on the player's row, two columns to the right, facing the player. */
    public static Unit monsterAhead() {
        Unit player = GameCanvas.player;
        // Positions are in pixels at 16 a tile.
        return MainMidlet.game.spawnUnit(3, 2, player.posX / 16 + 2, player.posY / 16);
    }

    /** From the title to the main menu, then picks row `index` of it. */
    public static void mainMenu(int index) {
        press(FIVE);
        waitFor("the main menu", () -> GameCanvas.sceneState == 104);
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIVE);
    }
}
