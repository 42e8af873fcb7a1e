/*
 * Opens the settings from play, switches sound and vibration off, checks the labels and the ST
 * record store, returns to the game, and then saves and exits to the title. The S1 store and the
 * character menu show that the save was kept.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 12: the settings: sound and vibration kept in the ST store, back, save and exit. */
public class SettingsTest {

    @Test
    public void soundAndVibrationOffAreKeptThenSaveAndExit() throws Exception {
        GameCanvas game = Emulator.newGame("hero");
        Emulator.press(Emulator.SOFT_RIGHT);
        // The right soft key opens the settings, scene state 18, with four entries.
        assertEquals(18, GameCanvas.sceneState);
        assertEquals("保存并退出,音效：开,振动：开,返回游戏", String.join(",", game.settingsList.labels));
        Emulator.press(Emulator.DOWN);
        // Each DOWN and 5 pair flips the next entry and updates its label.
        Emulator.press(Emulator.FIVE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIVE);
        assertEquals("音效：关", game.settingsList.labels[1]);
        assertEquals("振动：关", game.settingsList.labels[2]);
        RecordStore store = RecordStore.openRecordStore("ST", false);
        // Record 1 of ST holds one byte per setting, and both are 0 once the settings are switched
        // off.
        assertArrayEquals(new byte[]{0, 0}, store.getRecord(1));
        store.closeRecordStore();

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIVE);
        // The last entry returns to the game, scene state 11, and drops the settings list.
        assertEquals(11, GameCanvas.sceneState);
        assertNull(game.settingsList);

        Emulator.press(Emulator.SOFT_RIGHT);
        // The first entry saves and exits; the title is scene state 101.
        Emulator.press(Emulator.FIVE);
        Emulator.waitFor("the title", () -> GameCanvas.sceneState == 101);
        store = RecordStore.openRecordStore("S1", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        Emulator.mainMenu(0);
        // The character menu's second label shows the saved hero at level 0.
        assertEquals("hero 0级", game.characterMenu.labels[1]);
    }
}
