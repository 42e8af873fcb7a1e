/*
 * Runs a top-down action RPG on a Nokia full-screen canvas. A game thread ticks every frameMs (120
 * ms): each tick it runs at most one queued script line, regenerates mana and stamina, moves
 * monsters and particles, then repaints. The integer sceneState decides what keyPressed and paint
 * do (100 splash, 101 title, 104 main menu, 102 help text, 38 character select, 13 transition, 11
 * map play, 14 dialog, 16 game menu, 17 stats, 18 settings, 24 bag or shop, 28 skills). Maps,
 * tiles, scripts and item and skill tables come from DataPak archives; text scripts queued by
 * playScript drive map loads, dialogs, spawns and quests through runScriptLine. canMove leaves its
 * findings in shared fields (blockedFlag, adjacentEnemy, targetId, scriptTile) that its callers
 * read straight after it returns, and settings, character names and saves live in the record
 * stores "ST", "RLS" and "S" plus the slot.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Receives GridMenu selections through handle and the new-character Form's commands through
 * commandAction. The game thread's run() and the platform's key and paint callbacks all work on
 * the fields below.
 */
public class GameCanvas extends FullCanvas implements Runnable, Handler, CommandListener {
    /**
     * Layout of the itemData records: itemStride fields per item, each itemFieldWidth bytes wide;
     * the static block sets both and itemValue reads with them.
     */
    public static byte itemStride;
    public static byte itemFieldWidth;
    public final byte shortcutKey;
    /**
     * Bytes per map cell in mapData. loadMap skips cols * rows * layerCount cell bytes and
     * isPassable checks this many layers, while cellLayer and isPassable index a cell as cell * 2,
     * which matches the value 2 set in the constructor.
     */
    public byte layerCount;
    /**
     * Capacity of spawnQueueTypes and spawnQueueCounts. spawnMonsters appends only while
     * spawnQueueLen + 1 < maxSpawnQueue, so at most 4 of the 5 entries are ever filled.
     */
    public int maxSpawnQueue;
    /**
     * Number of equipment slots. It sizes equipItems and has to agree with the 7-entry equipSlot
     * tables and slotCategories.
     */
    public static byte slotCount;
    public static byte skillStride;
    public static byte skillFieldWidth;
    /**
     * Labels for item fields 3 to 9, indexed by field - 3; see itemStatIndices.
     */
    public static final String[] itemStatLabels;
    public static final String[] equipMenuItems;
    public static final String[] bagMenuItems;
    public static final String[] shopBuyItems;
    public static final String[] mainTabs;
    public static final String[] helpTexts = {
            "     魔界之王黑暗破坏神一心想以黑暗统治世界，此时人类开始觉醒，为了世界的光明与魔界展开了惊心动魄的血战！\n\n           - 按键说明 -\n \n*键：切换魔法\n#键：打开物品箱\n5键：攻击及确定\n数字键：8方向行走\n左软键：游戏菜单\n右软键：系统菜单\n",
            "版本号：1.0.0\n示例游戏平台\n更多精彩请访问：\nhttp://portal.example\n客服电话：\n000-00000000\n客服E-mail：\nsupport@portal.example\n\n示例工作室\n示例工作室版权所有\nwww.studio.example\n"};
    public static final String[] mainMenuItems = {"开始游戏", "游戏帮助", "关于游戏", "退出游戏"};
    public static final String[] onOffLabels = {"开", "关"};
    public static final String[] attrNames;
    /**
     * One label per row of the stats panel built by statLabels; the array order fixes which row
     * shows which value.
     */
    public static final String[] statNames;
    public static final String[] shopSellItems;
    public static final String[] skillInfoLabels;
    public static final String[] statusTexts;
    /**
     * Settings entries. handle switches on these positions (0 save and quit, 1 sound, 2 vibration,
     * 3 back), and refreshSettingsLabels appends an on or off word to entries 1 and 2.
     */
    public static final String[] settingsMenu;
    /**
     * Height in pixels of the stamina strip that drawHud draws along the bottom of the screen; the
     * bag and skill panels are shortened by it.
     */
    public static int barHeight;
    /**
     * Manipulation constants copied from DirectGraphics in the static block, for use with
     * drawImageAnchored.
     */
    public static int flipHorizontal;
    public static int flipVertical;
    public static int hudBottomMargin;
    public static int hudMargin;
    public static int hudTileH;
    public static int hudTileW;
    public static int rotate180;
    public static int rotate270;
    public static int rotate90;
    public static int borderSize;
    public static int titleHeight;
    /**
     * Equipped item id per slot, -1 when the slot is empty. Slot i accepts only items of category
     * slotCategories[i].
     */
    public static byte[] equipItems;
    /**
     * Bag contents: 30 item ids, -1 for an empty cell. addToBag fills the first -1, and
     * saveProgress and loadGame move exactly 30 bytes.
     */
    public static byte[] bagItems;
    /**
     * Item icons cut from a 16x16 sheet and indexed by item id. openInventory loads them and
     * closing the bag releases them, so buildImages only works while the bag is open.
     */
    public Image[] itemIcons;
    /**
     * Raw item table: a 2-byte item count followed by itemStride 2-byte fields per item, read
     * through itemValue.
     */
    public static byte[] itemData;
    public GridMenu actionMenu;
    /**
     * Item fields shown in the item info text: level requirement, hp, mana, attack, defense, hit
     * rate and stamina. itemStatLabels is indexed by field - 3.
     */
    public static final int[] itemStatIndices;
    public GridMenu bagMenu;
    /**
     * Item names and descriptions by item id, filled in pairs by loadStringTable from /arm.ini.
     */
    public String[] itemNames;
    public String[] itemDescs;
    public static final int[] categoryIconHeights;
    /**
     * Number of consecutive item ids in each category, in category order: 7 + 3 + 3 + 3 + 6 + 4 +
     * 6 + 3 = 35 ids. itemIdOf and categoryOf convert with these sums.
     */
    public static final int[] categorySizes;
    public static final int[] categoryIconWidths;
    /**
     * Item category accepted by each equipment slot. slotForCategory returns the slot whose entry
     * equals a category, or -1 for items that are used up instead of worn.
     */
    public static final byte[] slotCategories;
    public GridMenu equipMenu;
    /**
     * Equipment slot rectangles (x, y, w, h, one per slot), handed to setCellLayout so that the
     * slots line up with the bag background.
     */
    public static final int[] equipSlotH;
    public static final int[] equipSlotW;
    public static final int[] equipSlotX;
    public static final int[] equipSlotY;
    public static Image arrowImage;
    public Command backCommand;
    public static Image barImage;
    /**
     * Layer-0 tile value on which spawnMonsters may place monsters and which the minimap marks. It
     * is read as the last byte of the map entry.
     */
    public int spawnTile;
    public static final Font largeFont;
    /**
     * Item ids offered by the shop grid, one per cell. Cells holding -1 are empty and ignored on
     * confirm.
     */
    public static final byte[] shopBuyIds;
    public GridMenu shopBuyMenu;
    /**
     * Archive holding menus, icons, sounds and fallback scripts. run() opens it at splash frame 10
     * and the shown code assigns it nowhere else.
     */
    public static DataPak menuPak;
    /**
     * Tile size in pixels, read from the map header. Screen column and row counts and every
     * pixel-to-cell conversion divide by these values.
     */
    public int tileH;
    public int tileW;
    /**
     * Set by canMove: true when the step was stopped by an impassable map cell, not by a unit or
     * by the map edge.
     */
    public boolean blockedFlag;
    /**
     * Set by canMove when a monster that walks into the player starts its script; updateMonster
     * attacks only while it is set.
     */
    public boolean adjacentEnemy;
    /**
     * Id of the unit found by the last canMove collision. removeUnit sets it to -1, and so does a
     * player probe that would leave the map. attack and the confirm key act on it.
     */
    public int targetId;
    /**
     * Script that loaded the current map, copied from currentScript by loadMap. It is saved and
     * compared by the quest logic.
     */
    public String mapScript;
    /**
     * Cell under the player's center on the previous move. A trigger script fires once on entering
     * a cell, not on every step inside it.
     */
    public int lastCellIdx;
    public String currentScript;
    public static final Font smallFont;
    public static int screenH;
    public GridMenu gameMenu;
    public static int screenW;
    public String popupText;
    public int rows;
    public GridMenu textMenu;
    /**
     * Frame length in milliseconds. run() waits until this much time has passed in each frame, and
     * the dialog and minimap timers advance by it.
     */
    public static int frameMs;
    /**
     * True while the bag screen is opened as a shop. The equipment grid is replaced by
     * shopBuyMenu, and a confirm on a bag item offers selling instead of using.
     */
    public boolean inShop;
    /**
     * Set by showSceneLabel and cleared by script opcode 'f'. While it is set, the confirm key
     * neither runs a facing unit's script nor shows the warning for skills that cannot be used
     * here.
     */
    public boolean eventBlock;
    /**
     * True from choosing an existing save until finishMapMove puts the saved position back.
     */
    public boolean restorePending;
    public boolean poundHeld;
    /**
     * Direction keys currently held: set in keyPressed, cleared in keyReleased.
     * handleDirectionKeys combines them into eight directions.
     */
    public boolean downHeld;
    public boolean leftHeld;
    /**
     * While true, keyPressed ignores every key. showSceneLabel sets it and finishMapMove clears
     * it.
     */
    public boolean gameStopped;
    public boolean rightHeld;
    public boolean starHeld;
    public boolean upHeld;
    public int idleFrames;
    /**
     * Ends the run() loop once set.
     */
    public boolean quitRequested;
    public boolean inputEnabled;
    /**
     * Archive of the current map as written into saves. jumpToScript copies it from requestedPak.
     */
    public String mapPak;
    /**
     * Archive most recently asked for by startScene.
     */
    public String requestedPak;
    /**
     * Caption that paint shows for 20 frames after showSceneLabel resets frameCounter.
     */
    public String sceneLabel;
    public int frameCounter;
    /**
     * Player facing, position, screen offset and scroll read from a save. finishMapMove copies
     * them back once the map is loaded, and spawnUnit moves monsters away from savedX and savedY.
     */
    public byte savedFacing;
    public int savedX;
    public int savedY;
    public int savedScreenX;
    public int savedScreenY;
    public int savedScrollX;
    public int savedScrollY;
    public static Image splashImage;
    public static Image titleImage;
    /**
     * Current map entry: bytes 0 to 3 are cols, rows, tileW and tileH, then 2 bytes per cell
     * (layers 0 and 1) from offset 4, then the trigger table and the spawn tile.
     */
    public byte[] mapData;
    public String tileFile;
    /**
     * Read cursor into mapData, advanced by readByte while loadMap parses.
     */
    public int mapDataPos;
    /**
     * Tiles cut from the map's tile sheet. A cell value v draws tileImages[v - 1], and 0 means no
     * tile.
     */
    public Image[] tileImages;
    public static Image lockIcon;
    public GridMenu mainMenu;
    public int mainSelection;
    /**
     * How long a dialog stays before it closes by itself, in ms. dialogTimer counts up by frameMs
     * in run().
     */
    public int dialogDuration;
    public static String[] dialogLines;
    public int dialogTimer;
    public GridMenu overlayMenu;
    public TextField nameField;
    /**
     * Last cell canMove examined. The confirm key requires it to lie inside the map before it runs
     * a facing unit's script.
     */
    public int scriptTile;
    /**
     * Exp threshold the player passed at the last level-up. From level 3 on, nextLevelExp scales
     * this value to get the next threshold.
     */
    public int nextExp;
    /**
     * Last id given out by spawnUnit. loadMap resets it to 0, so map units get ids 1, 2, 3 and so
     * on, while canMove treats id 0 as the player.
     */
    public int unitSerial;
    /**
     * Types and counts of monster waves recorded by spawnMonsters; spawnQueueLen entries are in
     * use.
     */
    public int[] spawnQueueTypes;
    public int spawnQueueLen;
    public int[] spawnQueueCounts;
    public Command okCommand;
    /**
     * Scene to return to when the dialog opened by showDialog closes.
     */
    public byte prevSceneState;
    /**
     * Two flags stored as record 1 of store "ST": [0] is sound on (1) or off (0), [1] is vibration
     * on or off.
     */
    public byte[] settingsData;
    /**
     * Index of the next pendingScript line that runPendingScript will execute.
     */
    private static int scriptLineIdx;
    public int arrowFrame;
    /**
     * Name of the archive startScene last opened into gamePak. Setting it to a single space makes
     * the next startScene reload whatever archive it is given.
     */
    public String loadedPak;
    public static Image bagBackground;
    public Image[] hudImages;
    /**
     * Nine 8x8 pieces of the panel frame, used by drawPanel.
     */
    public static Image[] frameImages;
    /**
     * Shared random source. nextInt() % n can be negative, so callers either wrap it in Math.abs
     * or build the sign into their odds.
     */
    public Random rng;
    /**
     * The controlled unit. loadMap puts it at index 0 of units.
     */
    public static Unit player;
    /**
     * Character slot chosen in the character menu. It is both the record id of that name in "RLS"
     * and the suffix of the save store "S" + slot.
     */
    public int selectedSlot;
    public String charName;
    public GridMenu attrMenu;
    public GridMenu characterMenu;
    public GridMenu statsPanel;
    /**
     * Milliseconds since the minimap was last requested. paint adds frameMs each frame and shows
     * the minimap while the value is under 3000; using an item of type 6 resets it to 0.
     */
    public long minimapTimer;
    /**
     * Archive of the current scene (maps, tiles, scripts, unit and item tables); startScene
     * replaces it.
     */
    public static DataPak gamePak;
    /**
     * Script names for the map's trigger cells, parallel to triggerCells. movePlayer plays the
     * script of the cell the player steps into.
     */
    public String[] triggerScripts;
    public int[] triggerCells;
    /**
     * Script runner state. 3 runs one queued line per frame; 4 pauses the queue during map loads,
     * spawns, player placement and while a dialog is up; 5 means idle with nothing queued. Unit
     * scripts and trigger scripts start only when it is 5.
     */
    public static int scriptState;
    public int screenRows;
    public int screenCols;
    public GridMenu dialogBox;
    /**
     * Frames since the last skill switch or loot message. paint shows the skill name while it is
     * below 20, the popup text from 20 to 39, and clears the text after that.
     */
    public int popupTimer;
    public static Image skillIcon;
    /**
     * Skill index chosen with the star key; it is also copied into player.skillId.
     */
    public static int selectedSkill;
    public static byte[] skillData;
    public GridMenu skillDetailMenu;
    /**
     * Level of each skill: -1 locked, a positive value learned. A new game starts with skills 0
     * and 2 at level 1.
     */
    public static byte[] skillLevels;
    public GridMenu skillGridMenu;
    public String[] skillNames;
    public String[] skillDescs;
    /**
     * Order in which left and right step through the skill cells on the skill screen.
     */
    public static final int[] skillOrder;
    /**
     * Top-left corner of each skill cell on the skill background. lockIcon is drawn one pixel
     * inside it for skills not yet learned.
     */
    public static final int[] skillX;
    public static final int[] skillY;
    /**
     * One Sound object, reused until a different file is played.
     */
    private static Sound sound;
    /**
     * File whose data the current Sound holds.
     */
    public String lastSound;
    public static byte[] unitData;
    public static byte unitSize;
    /**
     * Image cache for cachedImages: up to cacheSize file names, with their cut frames, filled in
     * order. clearCaches empties it.
     */
    public static byte cacheCount;
    public static String[] cacheNames;
    public static Image[][] cacheImages;
    public static byte cacheSize;
    public static byte sceneState;
    public GridMenu settingsList;
    public String statusLine;
    private Thread gameThread;
    /**
     * Quest progress: -1 none, 0 quest unit placed, 1 after opcode 'g' jumped to /start.s, 2 after
     * the next map load, 3 after 'g' sends the player back. finishMapMove turns 3 back into -1.
     */
    public int questStep;
    /**
     * Return point of the quest: archive, script and cell stored by spawnQuestUnit. A column or
     * row of -1 means the player's current cell is used.
     */
    public String returnPak;
    public String returnScript;
    public int returnCol;
    public int returnRow;
    public static Image skillBackground;
    /**
     * Lines of the running script, filled by playScript or appendQueue and consumed by
     * runPendingScript.
     */
    private static Vector pendingScript;
    public static Vector particles;
    /**
     * Every unit on the map, player first. Drawing, collision tests and monster updates all walk
     * this list.
     */
    public static Vector units;
    /**
     * Script variables created by opcode '7' in /var.s. Saves store only their values, so the list
     * must be built in the same order before a save is loaded.
     */
    public static Vector variables;
    public int cols;
    /**
     * Map offset in pixels, 0 or negative. scrollMap keeps scrollX between screenW - cols * tileW
     * and 0, and scrollY likewise with rows and tileH.
     */
    public int scrollX;
    public int scrollY;

    static {
        // Overlay labels of the four game menu icons, in the order handle switches on them: stats,
        // equipment, skills, quests.
        mainTabs = new String[]{"人物", "装备", "技能", "任务"};
        attrNames = new String[]{"力量", "敏捷", "活力", "能量"};
        statNames = new String[]{"等级", "经验", "下级", "生命", "魔法", "体力", "伤害", "防御", "命中率", "剩余点数"};
        settingsMenu = new String[]{"保存并退出", "音效：", "振动：", "返回游戏"};
        bagMenuItems = new String[]{"使用", "丢弃"};
        equipMenuItems = new String[]{"卸下", "丢弃"};
        shopBuyItems = new String[]{"买进", "取消"};
        shopSellItems = new String[]{"卖出", "取消"};
        statusTexts = new String[]{"可以升级", "最高级别", "暂时不能升级"};
        itemStatLabels = new String[]{"等级要求", "增加生命", "增加法力", "增加攻击", "增加防御", "增加命中率", "增加耐力"};
        skillInfoLabels = new String[]{"要求等级", "技能等级", "最高", "消耗法力", "攻击伤害", "回复生命", "回复魔法", "回复体力", "回复所有"};
        itemStatIndices = new int[]{3, 4, 5, 6, 7, 8, 9};
        categorySizes = new int[]{7, 3, 3, 3, 6, 4, 6, 3};
        categoryIconWidths = new int[]{12, 14, 12, 13, 12, 16, 13, 13};
        categoryIconHeights = new int[]{12, 14, 8, 10, 16, 16, 16, 16};
        // Equipment slot x positions. Together with equipSlotY, equipSlotW and equipSlotH they
        // give one rectangle per slot, so each table needs slotCount (7) entries.
        equipSlotX = new int[]{32, 48, 67, 32, 47, 65, 48};
        skillOrder = new int[]{2, 0, 3, 5, 1, 4, 6, 7};
        equipSlotY = new int[]{42, 31, 40, 75, 55, 76, 109};
        equipSlotW = new int[]{13, 15, 14, 14, 17, 16, 15};
        equipSlotH = new int[]{13, 15, 14, 19, 19, 16, 15};
        skillX = new int[]{49, 49, 98, 85, 85, 111, 111, 111};
        skillY = new int[]{63, 88, 36, 63, 88, 63, 88, 113};
        shopBuyIds = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1};
        slotCategories = new byte[]{3, 1, 2, 4, 5, 6, 7};
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // DirectGraphics manipulation flags kept in plain ints for drawImageAnchored.
        rotate90 = DirectGraphics.ROTATE_90;
        rotate180 = DirectGraphics.ROTATE_180;
        rotate270 = DirectGraphics.ROTATE_270;
        flipHorizontal = DirectGraphics.FLIP_HORIZONTAL;
        flipVertical = DirectGraphics.FLIP_VERTICAL;
        // HUD gauge sprites in /q.i are 16x16 frames. Gauges sit hudMargin pixels from the side
        // and hudBottomMargin pixels from the bottom.
        hudTileW = 16;
        hudTileH = 16;
        hudMargin = 5;
        hudBottomMargin = 6;
        barHeight = 9;
        borderSize = 2;
        titleHeight = 24;
        unitSize = 44;
        units = new Vector();
        particles = new Vector();
        // Image cache capacity: cachedImages stores up to 6 files before clearCaches empties it.
        cacheSize = 6;
        cacheNames = new String[cacheSize];
        // cachedImages replaces each row with the full array of cut frames, so the inner length of
        // 1 does not limit how many frames a file may have.
        cacheImages = new Image[cacheSize][1];
        // Record layout for skillData and itemData: 10 fields of 2 bytes per record, after a
        // 2-byte count header.
        skillStride = 10;
        skillFieldWidth = 2;
        itemStride = 10;
        itemFieldWidth = 2;
        // Seven equipment slots. equipItems is allocated here once and reset to -1 for each game
        // by loadGame.
        slotCount = 7;
        equipItems = new byte[slotCount];
    }

    /**
     * Sets up defaults, loads the settings, opens /ma.pak for the splash image, and starts the
     * game thread in the splash state.
     */
    public GameCanvas() {
        shortcutKey = KEY_NUM3;
        lastSound = " ";
        rng = new Random();
        hudImages = new Image[2];
        okCommand = new Command("确定", Command.OK, 0);
        backCommand = new Command("返回", Command.BACK, 0);
        settingsData = new byte[2];
        layerCount = 2;
        requestedPak = null;
        loadedPak = " ";
        maxSpawnQueue = 5;
        spawnQueueTypes = new int[maxSpawnQueue];
        spawnQueueCounts = new int[maxSpawnQueue];
        returnPak = " ";
        returnScript = " ";
        questStep = -1;
        popupText = "";
        minimapTimer = 3000L;
        inputEnabled = true;
        statusLine = " ";
        // The screen size is read once; every layout in the class uses these statics.
        screenW = getWidth();
        screenH = getHeight();
        DataPak.init();
        quitRequested = false;
        try {
            // Settings live in record 1 of store "ST". An existing record replaces the defaults;
            // otherwise sound and vibration both start on and the record is created, so that the
            // setRecord(1, ...) calls in saveSettings have a record to overwrite.
            RecordStore store = RecordStore.openRecordStore("ST", true);
            if (store.getNumRecords() > 0) {
                settingsData = store.getRecord(1);
            } else {
                settingsData[1] = 1;
                settingsData[0] = 1;
                store.addRecord(settingsData, 0, settingsData.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        // Every GridMenu reports its selections to this canvas through handle.
        GridMenu.handler = this;
        gamePak = new DataPak("/ma.pak", true);
        splashImage = gamePak.getImage("/sp.i");
        // The thread starts in splash state 100; over the next 35 frames run() opens the menu
        // archive and loads the title assets.
        sceneState = 100;
        frameMs = 120;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Selection callback for every GridMenu. The sender is compared by identity to find out which
     * menu fired. event carries the menu's edge or confirm code (-1 or -2 when moving off the
     * grid, >= 0 on confirm), and selection is the selected index.
     */
    public void handle(Object sender, int event, int selection) {
        // Game menu (opened from map play): the selection picks stats, equipment, skills or
        // quests. Afterwards the menu and its icons are dropped whatever was chosen, which
        // openShop relies on when it calls here with a throwaway menu.
        if (sender == gameMenu) {
            switch (selection) {
                case 0:
                    // Stats view: statsPanel lists the values from statLabels, and attrMenu lists
                    // the four attributes; in state 17 attrMenu is used to spend points.
                    statsPanel = new GridMenu(null, statLabels(), 30, 28, 7, 1, 120);
                    statsPanel.setVisible(true);
                    statsPanel.highlightColor = 16777215;
                    statsPanel.showBackground = false;
                    attrMenu = new GridMenu(null, attrLabels(), 25, 77, 4, 1, 60);
                    attrMenu.setVisible(true);
                    attrMenu.showBackground = false;
                    sceneState = 17;
                    break;
                case 1:
                    openInventory();
                    break;
                case 2:
                    // The skill screen loads its background and lock icon from menuPak;
                    // buildSkillMenu makes the 8-cell grid.
                    skillBackground = menuPak.getImage("/sk.i");
                    buildSkillMenu();
                    lockIcon = menuPak.getImage("/mk.i");
                    sceneState = 28;
                    break;
                // The quest entry plays /ms.s from menuPak while map play stays the scene.
                case 3:
                    sceneState = 11;
                    playScript(menuPak, "/ms.s");
                    break;
                default:
                    break;
            }
            gameMenu.icons = null;
            gameMenu = null;
            System.gc();
        } else if (sender == settingsList) {
            // Settings list: entry 0 saves and then unloadAll drops the map and returns to the
            // title; entries 1 and 2 toggle sound and vibration and rewrite their labels; entry 3
            // closes the list.
            switch (selection) {
                case 0:
                    // The saving message is painted at once through refreshScreen, because
                    // saveProgress and unloadAll run on this thread before the next frame is
                    // drawn.
                    showDialog("正在保存数据...", 5000, false);
                    refreshScreen();
                    saveProgress();
                    unloadAll();
                    break;
                case 1:
                    if (settingsData[0] == 1) {
                        setSound(false);
                    } else {
                        setSound(true);
                    }
                    refreshSettingsLabels();
                    break;
                case 2:
                    if (settingsData[1] == 1) {
                        setVibra(false);
                    } else {
                        setVibra(true);
                    }
                    refreshSettingsLabels();
                    break;
                case 3:
                    settingsList = null;
                    sceneState = 11;
                    break;
                default:
                    break;
            }
        } else if (sender == attrMenu && player.statPoints > 0) {
            switch (attrMenu.getSelectedIndex()) {
                case 0:
                    player.attack = player.attack * 103 / 100;
                    player.strength++;
                    break;
                case 1:
                    player.defense = player.defense * 104 / 100;
                    if (player.hitRate < 100) {
                        player.hitRate++;
                    }
                    player.agility++;
                    break;
                case 2:
                    player.maxStamina = player.maxStamina * 103 / 100;
                    player.maxHp = player.maxHp * 103 / 100;
                    player.vitality++;
                    break;
                case 3:
                    player.maxMana = player.maxMana * 104 / 100;
                    player.energy++;
                    break;
                default:
                    break;
            }
            // Both label arrays are rebuilt so that the panels show the new values.
            player.statPoints--;
            statsPanel.labels = statLabels();
            attrMenu.labels = attrLabels();
        } else if (sender == characterMenu) {
            // Character menu: entry 0 asks for a new name in a Form; commandAction stores the name
            // and rebuilds this menu.
            if (characterMenu.getSelectedIndex() == 0) {
                Form form = new Form("新建角色");
                nameField = new TextField("输入玩家名字：", "", 10, TextField.ANY);
                form.append(nameField);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                form.setCommandListener(this);
                MainMidlet.display.setCurrent(form);
            } else {
                // Any other entry loads that slot. restorePending is true when store "S" + slot
                // already holds a save, so loadGame restores it instead of starting fresh. Title
                // images and menus are released first to free memory for the game assets.
                selectedSlot = characterMenu.getSelectedIndex();
                restorePending = hasRecords("S" + selectedSlot);
                charName = characterMenu.labels[selectedSlot];
                characterMenu = null;
                titleImage = null;
                mainMenu = null;
                System.gc();
                loadGame(restorePending);
                sceneState = 99;
            }
        } else if (sender == shopBuyMenu) {
            // Shop grid: event -2 (moving off its edge) hands focus to the bag, and a confirm on a
            // non-empty cell opens the buy dialog.
            if (event == -2) {
                bagMenu.focus();
            } else if (event >= 0 && shopBuyIds[shopBuyMenu.getSelectedIndex()] >= 0) {
                showItemAction(shopBuyIds[shopBuyMenu.getSelectedIndex()]);
            }
        } else if (sender == bagMenu) {
            // Bag grid: event -1 hands focus to the equipment grid, or to the shop grid while
            // shopping; a confirm on an occupied cell opens the item dialog.
            if (event == -1) {
                if (!inShop) {
                    equipMenu.focus();
                } else {
                    shopBuyMenu.focus();
                }
            } else if (event >= 0 && bagItems[bagMenu.getSelectedIndex()] >= 0) {
                showItemAction(bagItems[bagMenu.getSelectedIndex()]);
            }
        } else if (sender == equipMenu) {
            if (equipItems[equipMenu.getSelectedIndex()] >= 0) {
                showItemAction(equipItems[equipMenu.getSelectedIndex()]);
            }
        } else if (sender == skillGridMenu) {
            showSkillDetail();
        } else if (sender == actionMenu) {
            // Item dialog. actionMenu.labels is the very array chosen in showItemAction, and
            // arrays compare by identity under equals, so each branch tests which action set is
            // open.
            switch (actionMenu.getSelectedIndex()) {
                case 0:
                    // Use from the bag. Items whose category has no slot are consumed. Equipment
                    // below its required level (field 3) is refused; otherwise it goes into its
                    // slot, and any item already there comes back to the same bag cell with its
                    // stats removed.
                    if (actionMenu.labels.equals(bagMenuItems)) {
                        int bagIndex = bagMenu.getSelectedIndex();
                        int slot = slotForCategory(categoryOf(bagItems[bagIndex]));
                        byte usedItem = bagItems[bagIndex];
                        if (slot < 0) {
                            // 非装备类物品直接使用
                            applyItemStats(bagItems[bagIndex], 1);
                            bagItems[bagIndex] = -1;
                            bagMenu.icons[bagIndex] = null;
                        } else if (player.level < itemValue(bagItems[bagIndex], 3)) {
                            showDialog("等级未达到", 1000, false);
                        } else {
                            byte oldItem = -1;
                            Image oldIcon = null;
                            if (equipItems[slot] > 0) {
                                oldItem = equipItems[slot];
                                oldIcon = equipMenu.icons[slot];
                            }
                            equipItems[slot] = bagItems[bagIndex];
                            equipMenu.icons[slot] = bagMenu.icons[bagIndex];
                            applyItemStats(bagItems[bagIndex], 1);
                            if (oldItem >= 0) {
                                bagItems[bagIndex] = oldItem;
                                bagMenu.icons[bagIndex] = oldIcon;
                                applyItemStats(oldItem, -1);
                            } else {
                                bagItems[bagIndex] = -1;
                                bagMenu.icons[bagIndex] = null;
                            }
                        }
                        actionMenu = null;
                        bagMenu.focus();
                        // Item type 5 (field 0) places the quest unit at the player's cell, and
                        // type 6 resets the minimap timer. Both then fake the right soft key,
                        // which in state 24 with no actionMenu closes the bag and returns to map
                        // play.
                        if (itemValue(usedItem, 0) == 5) {
                            questStep = -1;
                            returnRow = -1;
                            returnCol = -1;
                            spawnQuestUnit();
                            keyPressed(-7);
                        }
                        if (itemValue(usedItem, 0) == 6) {
                            minimapTimer = 0L;
                            keyPressed(-7);
                        }
                    } else if (actionMenu.labels.equals(equipMenuItems)) {
                        // Unequip moves the item to the first free bag cell. Only when such a cell
                        // exists are its stats removed and the slot cleared; otherwise addToBag
                        // has already shown the bag-full message.
                        int slot = equipMenu.getSelectedIndex();
                        int bagIndex = addToBag(equipItems[slot], false);
                        if (bagIndex >= 0) {
                            applyItemStats(equipItems[slot], -1);
                            equipItems[slot] = -1;
                            bagMenu.icons[bagIndex] = equipMenu.icons[slot];
                            equipMenu.icons[slot] = null;
                        }
                        actionMenu = null;
                        equipMenu.focus();
                    } else if (actionMenu.labels.equals(shopBuyItems)) {
                        // Buy: the price is field 2. Gold is taken only if addToBag found a free
                        // cell, and the bag icons are rebuilt from bagItems either way.
                        byte itemId = shopBuyIds[shopBuyMenu.getSelectedIndex()];
                        if (player.gold >= itemValue(itemId, 2)) {
                            if (addToBag(itemId, false) >= 0) {
                                player.gold -= itemValue(itemId, 2);
                            }
                            bagMenu.icons = buildImages(bagItems);
                        } else {
                            showDialog("金钱不足！", 500, false);
                        }
                        actionMenu = null;
                        shopBuyMenu.focus();
                    } else if (actionMenu.labels.equals(shopSellItems)) {
                        // Sell pays half the price with integer division, so a price of 25 pays
                        // 12, and the bag cell is freed.
                        int bagIndex = bagMenu.getSelectedIndex();
                        player.gold += itemValue(bagItems[bagIndex], 2) / 2;
                        bagItems[bagIndex] = -1;
                        bagMenu.icons[bagIndex] = null;
                        actionMenu = null;
                        bagMenu.focus();
                    }
                    break;
                case 1:
                    // Second action: discard from the bag, or discard from equipment after
                    // removing its stats. In the shop it only cancels and returns focus.
                    if (actionMenu.labels.equals(bagMenuItems)) {
                        bagItems[bagMenu.getSelectedIndex()] = -1;
                        bagMenu.icons[bagMenu.getSelectedIndex()] = null;
                        bagMenu.focus();
                    } else if (actionMenu.labels.equals(equipMenuItems)) {
                        applyItemStats(equipItems[equipMenu.getSelectedIndex()], -1);
                        equipItems[equipMenu.getSelectedIndex()] = -1;
                        equipMenu.icons[equipMenu.getSelectedIndex()] = null;
                        equipMenu.focus();
                    } else if (actionMenu.labels.equals(shopBuyItems)) {
                        shopBuyMenu.focus();
                    } else if (actionMenu.labels.equals(shopSellItems)) {
                        bagMenu.focus();
                    }
                    actionMenu = null;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds a line after whatever is already queued and, unlike playScript, leaves scriptLineIdx
     * alone. loadGame uses it to queue a scene switch followed by a script jump.
     */
    private void appendQueue(String line) {
        pendingScript.addElement(line);
    }

    /**
     * Adds to hp and caps the result at maxHp. A negative value has no lower bound, so hp can fall
     * below 0.
     */
    public void addHealth(int value) {
        player.hp += value;
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }
    }

    public void addMana(int value) {
        player.mana += value;
        if (player.mana > player.maxMana) {
            player.mana = player.maxMana;
        }
    }

    /**
     * Stores one UTF string as a record of "RLS": appended when replace is false, written over
     * record recordId otherwise. Record ids start at 1, which matches the order in which
     * openCharacterMenu lists them. Errors are swallowed.
     */
    public void writeRecordLine(String line, boolean replace, int recordId) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            RecordStore store = RecordStore.openRecordStore("RLS", true);
            out.writeUTF(line);
            byte[] data = bytes.toByteArray();
            if (!replace) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(recordId, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    public void addStamina(int value) {
        player.stamina += value;
        if (player.stamina > player.maxStamina) {
            player.stamina = player.maxStamina;
        }
    }

    /**
     * Remembers the current map as the quest's return point and places an inactive unit of type 4
     * there. By default the return cell is the player's column and the row above the player: posX
     * 70 and posY 100 with 16-pixel tiles give column 4 and row 5.
     */
    private void spawnQuestUnit() {
        returnPak = mapPak;
        returnScript = mapScript;
        if (returnCol == -1) {
            returnCol = player.posX / tileW;
        }
        if (returnRow == -1) {
            returnRow = player.posY / tileH - 1;
        }
        questStep = 0;
        spawnUnit(4, 1, returnCol, returnRow).active = false;
    }

    /**
     * Start offset of the n-th field (counting from 1) of text split by separator, or -1 when
     * there are too few separators. For "a,b,c" and n = 3 the separators at 1 and 3 are passed and
     * 4 is returned.
     */
    public static int nthIndex(String text, int n, String separator) {
        if (n == 1) {
            return 0;
        }
        int from = 0;
        int count = 1;
        do {
            int index = text.indexOf(separator, from);
            count++;
            if (index == -1) {
                return -1;
            }
            from = index + separator.length();
        } while (count != n);
        return from;
    }

    /**
     * Builds the 5 by 3 icon grid with 17-pixel cells: the bag for kind 0, placed on the right
     * half of the screen, and the shop for any other kind, placed on the left half.
     */
    private GridMenu buildListMenu(int kind) {
        GridMenu menu;
        if (kind == 0) {
            menu = new GridMenu(buildImages(bagItems), screenW / 2 + 2, 32, 5, 3);
        } else {
            menu = new GridMenu(buildImages(shopBuyIds), screenW / 2 - 62, 32, 5, 3);
        }
        menu.cellWidth = 17;
        menu.cellHeight = 17;
        menu.cellInset = 1;
        menu.showBackground = false;
        menu.autoCenter = false;
        menu.focus();
        menu.wrap = true;
        menu.reset();
        return menu;
    }

    /**
     * One cell per equipment slot, placed with the fixed equipSlot rectangles instead of a regular
     * grid.
     */
    private GridMenu buildEquipMenu() {
        GridMenu menu = new GridMenu(buildImages(equipItems), 0, 0, slotCount, 1);
        menu.setCellLayout(equipSlotX, equipSlotY, equipSlotW, equipSlotH);
        menu.showBackground = false;
        menu.autoCenter = false;
        menu.setVisible(true);
        menu.wrap = true;
        menu.blinking = true;
        menu.reset();
        return menu;
    }

    /**
     * With a chance of about 1 in chance, turns u toward a random direction from 1 to 4; chance 1
     * always turns. nextInt() % chance ranges from -(chance - 1) to chance - 1, and only 0 counts.
     */
    public void maybeTurn(Unit u, int chance) {
        int dir = 0;
        if (rng.nextInt() % chance == 0) {
            dir = Math.abs(rng.nextInt() % 4) + 1;
        }
        switch (dir) {
            case 1:
                u.setFacing(1);
                break;
            case 2:
                u.setFacing(2);
                break;
            case 3:
                u.setFacing(3);
                break;
            case 4:
                u.setFacing(4);
                break;
            default:
                break;
        }
    }

    /**
     * Resolves one strike. A copy of the attacker with a doubled step is tested with canMove, so a
     * unit up to two steps ahead can be hit, and canMove leaves that unit's id in targetId.
     */
    public void attack(Unit attacker) {
        // 用加倍步长的副本探测前方是否有目标
        Unit probe = new Unit(attacker);
        probe.moveStep *= 2;
        if (!canMove(probe) && targetId > 0) {
            Unit target = getUnitById(targetId);
            // Player strike: a roll from 1 to 100 at or under hitRate takes player.attack off the
            // target's hp. A target with positive attack gets resetTimer first, and at hp 0 or
            // below it is killed.
            if (probe.team == 1 && targetId > 0) {
                if (target.attack > 0) {
                    target.resetTimer();
                }
                if (Math.abs(rng.nextInt() % 100) + 1 <= player.hitRate) {
                    target.hp -= player.attack;
                }
                if (target.hp <= 0) {
                    killUnit(target, targetId);
                }
            } else if (player.hp >= 0 && !blockedFlag) {
                vibrate();
                int damage = target.attack - player.defense;
                if (damage <= 0) {
                    damage = target.attack / 3;
                }
                if (rng.nextInt() % 2 != 1) {
                    player.hp -= damage;
                }
                // Only hp below 0 ends the game through /end.s; hp of exactly 0 does not.
                if (player.hp < 0) {
                    playScript(menuPak, "/end.s");
                    gameMenu = null;
                }
            }
        }
    }

    /**
     * True when the named record store holds at least one record. Opening with create set to true
     * makes an empty store when none exists, so a missing save reads as false instead of failing.
     */
    private boolean hasRecords(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            int count = store.getNumRecords();
            store.closeRecordStore();
            if (count <= 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * OK with a non-blank name appends the name to "RLS" and rebuilds the character menu with it.
     * Any other command, or a blank name, just returns to the canvas.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand && nameField.getString().trim().length() > 0) {
            writeRecordLine(nameField.getString(), false, 0);
            openCharacterMenu();
        }
        MainMidlet.display.setCurrent(this);
    }

    /**
     * Maps item ids to icons by id. Cells holding -1 stay null so that the grid draws them empty,
     * and itemIcons must already be loaded, which openInventory does.
     */
    private Image[] buildImages(byte[] itemList) {
        Image[] icons = new Image[itemList.length];
        for (int i = 0; i < itemList.length; i++) {
            if (itemList[i] >= 0) {
                icons[i] = itemIcons[itemList[i]];
            }
        }
        return icons;
    }

    /**
     * Builds the item dialog. The action set depends on which grid has focus and whether a shop is
     * open: use or discard in the bag, remove or discard in equipment, buy in the shop grid, or
     * sell from the bag with the shown price halved.
     */
    private void showItemAction(int itemId) {
        int priceDivisor = 1;
        String[] actions;
        if (bagMenu.isFocused()) {
            if (!inShop) {
                actions = bagMenuItems;
            } else {
                actions = shopSellItems;
                priceDivisor = 2;
            }
        } else if (!inShop) {
            actions = equipMenuItems;
        } else {
            actions = shopBuyItems;
        }
        // Lists each positive stat field with its label, one per line, such as an attack line with
        // value 5. Items with no positive stat show their description instead, and the trailing
        // newline is cut off.
        String stats = "";
        for (int i = 0; i < itemStatIndices.length; i++) {
            int value = itemValue(itemId, itemStatIndices[i]);
            if (value > 0) {
                stats = stats + itemStatLabels[itemStatIndices[i] - 3] + "：" + value + "\n";
            }
        }
        String info;
        if (stats.length() <= 1) {
            info = itemDescs[itemId];
        } else {
            info = stats.substring(0, stats.length() - 1);
        }
        String text;
        if (!inShop) {
            text = itemNames[itemId] + '\n' + info;
        } else {
            text = itemNames[itemId] + "\n" + "价格：" + itemValue(itemId, 2) / priceDivisor + "金币" + '\n' + info;
        }
        actionMenu = new GridMenu(text, actions, 0, 0, 2, 1, 92);
        actionMenu.py = 27;
        actionMenu.reset();
        actionMenu.labelAlign = 1;
        actionMenu.focus();
    }

    /**
     * Lists the new-character entry followed by every name in "RLS" in record order, so list index
     * i of 1 or more is record id i. At most 7 rows are visible.
     */
    private void openCharacterMenu() {
        String[] names = new String[1];
        names[0] = "新建角色";
        try {
            RecordStore store = RecordStore.openRecordStore("RLS", true);
            if (store.getNumRecords() > 0) {
                names = new String[store.getNumRecords() + 1];
                names[0] = "新建角色";
                for (int i = 0; i < store.getNumRecords(); i++) {
                    byte[] record = store.getRecord(i + 1);
                    ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                    names[i + 1] = new DataInputStream(bytes).readUTF();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        int visible = names.length;
        if (visible > 7) {
            visible = 7;
        }
        characterMenu = new GridMenu("选择角色", names, 0, 0, visible, 1, 88);
        characterMenu.labelAlign = 1;
        characterMenu.centerVertically();
        characterMenu.focus();
    }

    /**
     * Opens the detail popup for the selected skill. A skill whose description is longer than one
     * character shows only that. Otherwise the popup shows the skill's level, or the required
     * level as a second option if the skill is unlearned, then the mana cost and a power line
     * labeled by effect field 8 (0 or less attack, 1 hp, 2 mana, 3 stamina, 4 all) when base power
     * is positive. The first option is always the skillStatus text, which keyPressed compares
     * before it spends a point.
     */
    private void showSkillDetail() {
        int skill = skillGridMenu.getSelectedIndex();
        String text = "";
        String[] options = new String[1];
        if (skillDescs[skill].length() > 1) {
            text = text + skillDescs[skill];
            options[0] = skillStatus(skill);
        } else {
            if (skillLevels[skill] > 0) {
                options[0] = skillStatus(skill);
                text = text + skillInfoLabels[1] + "：" + skillLevels[skill] + "\n";
            } else {
                options = new String[2];
                options[0] = skillStatus(skill);
                options[1] = skillInfoLabels[0] + "：" + skillValue(skill, 3);
            }
            if (skillValue(skill, 5) > 0) {
                text = text + skillInfoLabels[3] + "：" + skillValue(skill, 5);
            }
            int effect = skillValue(skill, 8);
            if (effect <= 0 && skillValue(skill, 6) > 0) {
                text = text + "\n" + skillInfoLabels[4] + "：" + skillPower(skill);
            } else if (effect == 1 && skillValue(skill, 6) > 0) {
                text = text + "\n" + skillInfoLabels[5] + "：" + skillPower(skill);
            } else if (effect == 2 && skillValue(skill, 6) > 0) {
                text = text + "\n" + skillInfoLabels[6] + "：" + skillPower(skill);
            } else if (effect == 3 && skillValue(skill, 6) > 0) {
                text = text + "\n" + skillInfoLabels[7] + "：" + skillPower(skill);
            } else if (effect == 4 && skillValue(skill, 6) > 0) {
                text = text + "\n" + skillInfoLabels[8] + "：" + skillPower(skill);
            }
        }
        skillDetailMenu = new GridMenu(skillNames[skill] + "\n" + text, options, 0, 0, options.length, 1, 88);
        skillDetailMenu.highlightColor = 16777215;
        skillDetailMenu.setVisible(true);
        skillDetailMenu.centerVertically();
        skillDetailMenu.py -= 30;
        skillDetailMenu.cursor = -1;
        skillDetailMenu.focus();
    }

    /**
     * Cuts /mf.i into 12x12 icons and lays 8 of them on the fixed skillX and skillY points, each
     * cell 15 pixels square.
     */
    private void buildSkillMenu() {
        Image[] icons = splitImage(menuPak.getImage("/mf.i"), 12, 12, -1);
        int[] sizes = new int[8];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = 15;
        }
        skillGridMenu = new GridMenu(icons, 0, 0, 8, 1);
        skillGridMenu.setCellLayout(skillX, skillY, sizes, sizes);
        skillGridMenu.reset();
        skillGridMenu.showBackground = false;
        skillGridMenu.blinking = true;
        skillGridMenu.setVisible(true);
        skillGridMenu.focus();
    }

    /**
     * Draws a vertical gauge: the empty frame hudImages[2], then the fill image clipped to its
     * bottom level pixels, so the fill rises from the bottom. For a 16-pixel image at level 6 the
     * clip starts 10 pixels below the top of the gauge.
     */
    private void drawGauge(Graphics g, Image fill, int level, int x) {
        drawImageSafe(g, hudImages[2], x, screenH - fill.getHeight() - hudBottomMargin);
        g.setClip(x, fill.getHeight() - level + screenH - fill.getHeight() - hudBottomMargin, fill.getWidth(),
                fill.getHeight());
        drawImageSafe(g, fill, x, screenH - fill.getHeight() - hudBottomMargin);
        g.setClip(0, 0, screenW, screenH);
    }

    /**
     * Bottom HUD: a stamina strip between two bar caps (the right cap mirrored), the mana gauge on
     * the right and the hp gauge on the left. A gauge level is value / (max / 16) for 16-pixel
     * gauges, so hp 80 of 160 fills 8 pixels.
     */
    public void drawHud(Graphics g) {
        g.setColor(2695707);
        int capWidth = barImage.getWidth();
        g.fillRect(capWidth, screenH - barHeight, screenW - capWidth * 2, barHeight);
        g.setColor(10592673);
        g.drawLine(capWidth, screenH - barHeight, screenW - capWidth, screenH - barHeight);
        g.drawLine(screenW - capWidth - 1, screenH - barHeight + 3, screenW - capWidth - 1, screenH - barHeight + 7);
        g.setColor(7500402);
        g.drawLine(capWidth, screenH - barHeight + 1, screenW - capWidth, screenH - barHeight + 1);
        g.drawLine(capWidth, screenH - barHeight + 7, screenW - capWidth, screenH - barHeight + 7);
        g.setColor(5963776);
        g.fillRect(capWidth + 1, screenH - barHeight + 2, screenW - capWidth * 2 - 2, barHeight - 5);
        g.setColor(16776960);
        // The stamina width is the percentage of max, in pixels, up to 100: 30 of 120 gives 25.
        // Negative results are clamped to 0.
        int staminaWidth = player.stamina * 100 / player.maxStamina;
        if (staminaWidth < 0) {
            staminaWidth = 0;
        }
        g.fillRect(capWidth + 1, screenH - barHeight + 3, staminaWidth, barHeight - 5);
        drawImageSafe(g, barImage, 0, screenH - barImage.getHeight());
        drawImageAnchored(g, barImage, screenW - capWidth, screenH - barImage.getHeight(), flipHorizontal);
        drawGauge(g, hudImages[1], player.mana / (player.maxMana / hudImages[0].getHeight()),
                screenW - hudImages[2].getWidth() - hudMargin);
        drawGauge(g, hudImages[0], player.hp / (player.maxHp / hudImages[1].getHeight()), hudMargin);
    }

    /**
     * Draws with a DirectGraphics manipulation such as flipHorizontal, which plain Graphics cannot
     * apply.
     */
    public static void drawImageAnchored(Graphics g, Image img, int x, int y, int manipulation) {
        DirectUtils.getDirectGraphics(g).drawImage(img, x, y, Graphics.TOP | Graphics.LEFT, manipulation);
    }

    public static void drawImageSafe(Graphics g, Image img, int x, int y) {
        if (img != null) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a framed panel: a dark fill, then the top and bottom pieces tiled horizontally and the
     * side pieces tiled vertically under clips that stop the repeats at the panel, then the four
     * corners (frames 0, 2, 6 and 8) over the ends.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(2236962);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
        g.setClip(x - 3, y, w - 4, h);
        for (int i = 0; i < w / frameImages[1].getWidth() + 1; i++) {
            drawImageSafe(g, frameImages[1], x + frameImages[1].getWidth() * i + 4, y);
            drawImageSafe(g, frameImages[7], x + frameImages[1].getWidth() * i + 4, y + h - frameImages[7].getHeight());
        }
        g.setClip(x, y + 3, w, h - 6);
        for (int i = 0; i < h / frameImages[3].getHeight() + 1; i++) {
            drawImageSafe(g, frameImages[3], x, y + frameImages[3].getHeight() * i);
            drawImageSafe(g, frameImages[5], x + w - frameImages[5].getWidth(), y + frameImages[5].getHeight() * i);
        }
        g.setClip(0, 0, screenW, screenH);
        drawImageSafe(g, frameImages[0], x, y);
        drawImageSafe(g, frameImages[2], x + w - frameImages[2].getWidth(), y);
        drawImageSafe(g, frameImages[6], x, y + h - frameImages[6].getHeight());
        drawImageSafe(g, frameImages[8], x + w - frameImages[8].getWidth(), y + h - frameImages[8].getHeight());
    }

    /**
     * Draws the text four times in outlineColor, one pixel off in each direction, and then once in
     * color on top.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int color) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * End offset of the n-th field: the position of the n-th separator, or text.length() when
     * there is none. For "a,b,c", n = 2 gives 3 and n = 3 gives 5.
     */
    public static int nthIndexOfEnd(String text, int n, String separator) {
        int count = 0;
        int from = 0;
        while (true) {
            int index = text.indexOf(separator, from);
            count++;
            if (index == -1) {
                return text.length();
            }
            if (count == n) {
                return index;
            }
            from = index + separator.length();
        }
    }

    /**
     * Drops the map, tiles, scripts, units and caches, then reloads the title assets, which also
     * switches to the title state 101. Saving and quitting goes through here.
     */
    public void unloadAll() {
        particles.removeAllElements();
        loadedPak = " ";
        tileFile = null;
        tileImages = null;
        triggerScripts = null;
        clearCaches();
        mapData = null;
        settingsList = null;
        System.gc();
        loadAssets();
    }

    /**
     * spawnMonsters needs both cells of a two-row spot clear, so a unit whose top-left cell is
     * (col, row) or (col, row + 1) counts as occupying the spot.
     */
    private boolean isOccupied(int col, int row) {
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if (u.posX / tileW == col && u.posY / tileH == row) {
                return true;
            }
            if (u.posX / tileW == col && u.posY / tileH == row + 1) {
                return true;
            }
        }
        return false;
    }

    public void unloadTiles() {
        particles.removeAllElements();
        tileImages = null;
        System.gc();
    }

    /**
     * Empties the unit list along with the image cache, so callers such as loadMap must add the
     * player back afterwards.
     */
    public static void clearCaches() {
        units.removeAllElements();
        cacheNames = null;
        cacheImages = null;
        System.gc();
        cacheNames = new String[cacheSize];
        cacheImages = new Image[cacheSize][1];
        cacheCount = 0;
    }

    /**
     * Converts a category and an index within it into a global item id. itemIdOf(1, 2) = 7 + 2 =
     * 9.
     */
    private int itemIdOf(int category, int item) {
        int sum = 0;
        for (int i = 0; i < category; i++) {
            sum += categorySizes[i];
        }
        return sum + item;
    }

    /**
     * Reads field `field` of item `itemId` as a signed big-endian 16-bit value. The first 2 bytes
     * of itemData are the item count. For example, item 3 field 2 is at offset 3*20 + 2*2 + 2 =
     * 66.
     */
    public static int itemValue(int itemId, int field) {
        int offset = itemId * itemStride * itemFieldWidth + field * itemFieldWidth + itemFieldWidth;
        // The high byte keeps its sign and the low byte is masked, so the bytes 0xFF 0xFE read as
        // -2.
        return itemData[offset] << 8 | itemData[offset + 1] & 0xff;
    }

    /**
     * Inverse of itemIdOf. Id 9 passes the running sums 7 and then 10, giving category 1. Ids
     * past the last category return -1.
     */
    public int categoryOf(int itemId) {
        int sum = 0;
        for (int i = 0; i < categorySizes.length; i++) {
            sum += categorySizes[i];
            if (sum > itemId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True only when the argument reads "true" in any letter case. A missing argument throws
     * inside and gives false.
     */
    public final boolean boolArg(String line, int index) {
        try {
            if (stringArg(line, index).toLowerCase().compareTo("true") != 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Row-major cell index of a pixel in map coordinates. With 16-pixel tiles and 20 columns,
     * pixel (35, 50) is row 3, column 2, which gives cell 62.
     */
    public int tileIndexAt(int px, int py) {
        return py / tileH * cols + px / tileW;
    }

    /**
     * Maps a direction word by its first letter: l gives 2, r gives 4, u gives 3, anything else
     * gives 1. In advanceUnit, 1 moves down, 2 left, 3 up and 4 right.
     */
    public int directionCode(String direction) {
        char c = direction.charAt(0);
        if (c == 'l') {
            return 2;
        }
        if (c == 'r') {
            return 4;
        }
        if (c == 'u') {
            return 3;
        }
        return 1;
    }

    /**
     * Returns field number index (counting from 1) of text, or null when there are too few
     * separators. The last field runs to the end of text.
     */
    public static String splitField(String text, int index, String separator) {
        int start = nthIndex(text, index, separator);
        if (start == -1) {
            return null;
        }
        return new String(text.substring(start, nthIndexOfEnd(text, index, separator)));
    }

    /**
     * Tile number of a cell on layer 0 or 1 with the sign that marks blocking removed. Cells start
     * at byte 4, two bytes each.
     */
    public final byte cellLayer(int cell, int layer) {
        return (byte) Math.abs(mapData[cell * 2 + layer + 4]);
    }

    public final byte tileAt(int col, int row, int layer) {
        return cellLayer(cols * row + col, layer);
    }

    /**
     * Numeric argument, or 0 when it is missing or not a number.
     */
    public final int intArg(String line, int index) {
        try {
            return parseInt(stringArg(line, index));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Exp needed for the next level: a fixed 100, 400 and 1000 for levels 0 to 2, then nextExp
     * (the previous threshold) times a factor that shrinks as the level rises. Leaving level 3
     * needs 1000 * 200 / 105 = 1904, and from level 30 on each threshold is 2% above the last.
     */
    public int nextLevelExp() {
        if (player.level == 0) {
            return 100;
        }
        if (player.level == 1) {
            return 400;
        }
        if (player.level == 2) {
            return 1000;
        }
        if (player.level > 2 && player.level < 7) {
            return nextExp * (200 - (player.level - 3) * 10) / 105;
        }
        if (player.level >= 7 && player.level <= 10) {
            return nextExp * (170 - (player.level - 6) * 8) / 105;
        }
        if (player.level >= 11 && player.level < 20) {
            return nextExp * (150 - (player.level - 10) * 5) / 102;
        }
        if (player.level >= 20 && player.level < 30) {
            return nextExp * (130 - (player.level - 19) * 2) / 105;
        }
        return nextExp * 102 / 100;
    }

    /**
     * Returns null when no unit has the id, because indexOfUnit gives -1 and elementAt throws.
     */
    public Unit getUnitById(int id) {
        try {
            int index = indexOfUnit(id);
            return (Unit) units.elementAt(index);
        } catch (Exception e) {
            return null;
        }
    }

    public int indexOfUnit(int id) {
        for (int i = 0; i < units.size(); i++) {
            if (((Unit) units.elementAt(i)).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * base times a percentage drawn from percent - (spread - 1) to percent + (spread - 1), made
     * non-negative. For base 50, percent 60, spread 30 and a remainder of 10 the result is 35.
     */
    private int randomPercent(int base, int percent, int spread) {
        return Math.abs(base * (percent + rng.nextInt() % spread) / 100);
    }

    private String[] attrLabels() {
        String[] labels = new String[attrNames.length];
        labels[0] = attrNames[0] + " - " + player.strength;
        labels[1] = attrNames[1] + " - " + player.agility;
        labels[2] = attrNames[2] + " - " + player.vitality;
        labels[3] = attrNames[3] + " - " + player.energy;
        return labels;
    }

    /**
     * The damage row shows a range from 80% to 120% of attack, plus the selected skill's power
     * when that skill's field 1 is 2. With attack 50 and no bonus it reads 40-60.
     */
    private String[] statLabels() {
        String[] labels = new String[statNames.length];
        labels[0] = statNames[0] + "：" + player.level;
        labels[1] = statNames[1] + "：" + player.exp;
        labels[2] = statNames[2] + "：" + nextLevelExp();
        labels[3] = statNames[3] + "：" + player.hp + "/" + player.maxHp;
        labels[4] = statNames[4] + "：" + player.mana + "/" + player.maxMana;
        labels[5] = statNames[5] + "：" + player.stamina + "/" + player.maxStamina;
        int bonus = 0;
        if (skillValue(player.skillId, 1) == 2) {
            bonus = skillPower(player.skillId);
        }
        labels[6] = statNames[6] + "：" + (player.attack * 80 / 100 + bonus) + "-" + (player.attack * 120 / 100 + bonus);
        labels[7] = statNames[7] + "：" + player.defense;
        labels[8] = statNames[8] + "：" + player.hitRate + "%";
        labels[9] = statNames[9] + "：" + player.statPoints;
        return labels;
    }

    /**
     * One extra row is drawn unless the map's bottom edge is exactly at the screen bottom on a row
     * boundary, because partly scrolled rows straddle the edge.
     */
    public final int visibleRows() {
        if (rows * tileH + scrollY == screenH && scrollY % tileH == 0) {
            return screenRows;
        }
        return screenRows + 1;
    }

    /**
     * One extra column is drawn unless the map's right edge lines up exactly with the screen's
     * right edge.
     */
    public final int visibleCols() {
        if (cols * tileW + scrollX == screenW) {
            return screenCols;
        }
        return screenCols + 1;
    }

    /**
     * Same layout and signed 16-bit read as itemValue, applied to skillData: field f of skill s is
     * at 2 + s * 20 + f * 2.
     */
    public static int skillValue(int skill, int field) {
        int offset = skill * skillStride * skillFieldWidth + field * skillFieldWidth + skillFieldWidth;
        return skillData[offset] << 8 | skillData[offset + 1] & 0xff;
    }

    /**
     * Base power (field 6) grown by field 7 percent for each level above 1, truncating at every
     * step. Base 10 with 20% growth at level 3 goes 10, 12, then 14.
     */
    public int skillPower(int skill) {
        int power = skillValue(skill, 6);
        for (int level = 1; level < skillLevels[skill]; level++) {
            power = power * (100 + skillValue(skill, 7)) / 100;
        }
        return power;
    }

    /**
     * First column under the screen's left edge. Scroll offsets are 0 or negative, so scrollX -40
     * with 16-pixel tiles gives column 2; the guard covers the time before a map is loaded.
     */
    public final int firstVisibleCol() {
        if (tileW <= 0) {
            return 0;
        }
        return Math.abs(scrollX) / tileW;
    }

    public final int firstVisibleRow() {
        if (tileH <= 0) {
            return 0;
        }
        return Math.abs(scrollY) / tileH;
    }

    /**
     * Arguments follow the one-character opcode, separated by commas. For "<2,down,5,6", index 2
     * gives "down"; a missing argument gives null.
     */
    public final String stringArg(String line, int index) {
        try {
            String args = new String(line.substring(1, line.length()).trim());
            return splitField(args + ",", index, ",");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits text into lines for smallFont. A line ends at a newline, which is dropped, or when
     * the running width reaches width, in which case the character that crossed the limit starts
     * the next line. The appended newline makes sure the last line is emitted, so a text that
     * already ends in a newline yields a final empty line.
     */
    public static String[] wrapText(String text, int width) {
        int lineStart = 0;
        int lineWidth = 0;
        Vector lines = new Vector();
        String source = text + '\n';
        for (int i = 0; i < source.length(); i++) {
            lineWidth += smallFont.charWidth(source.charAt(i));
            if (lineWidth >= width || source.charAt(i) == '\n') {
                lines.addElement(new String(source.substring(lineStart, i)));
                lineStart = i;
                if (source.charAt(i) == '\n') {
                    lineStart++;
                }
                lineWidth = 0;
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    private int slotForCategory(int category) {
        for (int i = 0; i < slotCategories.length; i++) {
            if (category == slotCategories[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Case-insensitive lookup by name; an unknown name reads as 0.
     */
    public final int variableValue(String name) {
        for (int i = 0; i < variables.size(); i++) {
            Variable variable = (Variable) variables.elementAt(i);
            if (variable.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return variable.value;
            }
        }
        return 0;
    }

    /**
     * Loads the title image and the shared UI art (the arrow and the 8x8 panel frame from
     * /oe.pak), then enters title state 101. gamePak is left pointing at /oe.pak until a scene
     * archive is opened.
     */
    public void loadAssets() {
        splashImage = null;
        gamePak = new DataPak("/ma.pak", true);
        System.gc();
        titleImage = gamePak.getImage("/m.i");
        gamePak = new DataPak("/oe.pak", true);
        arrowImage = gamePak.getImage("/ad.i");
        frameImages = splitImage(gamePak.getImage("/r.i"), 8, 8, -1);
        mainSelection = 0;
        sceneState = 101;
    }

    /**
     * Closes the dialog, resumes the script queue and returns to the scene saved by showDialog. If
     * that scene was the dialog state itself, as when a dialog opens from another dialog, map play
     * (11) is used instead.
     */
    private void returnFromDialog() {
        dialogTimer = 0;
        dialogBox = null;
        scriptState = 3;
        if (sceneState == prevSceneState) {
            sceneState = 11;
        } else {
            sceneState = prevSceneState;
        }
        refreshScreen();
    }

    /**
     * Evaluates "name<number", "name=number", "name>number" or "name!number". The operators are
     * searched in that order and the first one present is used; with none the result is false.
     * "gate>2" is true when the variable gate holds 3.
     */
    public final boolean evaluateCondition(String expression) {
        String[] operators = {"<", "=", ">", "!"};
        int operator = 0;
        int position = 0;
        for (int i = 0; i < operators.length; i++) {
            position = expression.indexOf(operators[i]);
            if (position >= 0) {
                operator = i;
                break;
            }
        }
        if (position < 0) {
            return false;
        }
        int left = variableValue(expression.substring(0, position));
        int right = parseInt(expression.substring(position + 1, expression.length()));
        switch (operator) {
            case 0:
                return left < right;
            case 1:
                return left == right;
            case 2:
                return left > right;
            case 3:
                return left != right;
            default:
                return true;
        }
    }

    /**
     * Creates fresh variable and queue lists and runs /var.s to the end on the calling thread, so
     * that every variable exists before a save restores their values by position.
     */
    public void loadScripts() {
        variables = new Vector();
        pendingScript = new Vector();
        playScript(gamePak, "/var.s");
        scriptState = 3;
        while (scriptState != 5) {
            runPendingScript();
        }
    }

    /**
     * A cell index outside mapData throws and is treated as blocked, so the map edge acts like a
     * wall.
     */
    public boolean isPassable(int cell) {
        try {
            // 第0层为空或任一层为负值即为障碍
            if (mapData[cell * 2 + 4] == 0) {
                return false;
            }
            for (int layer = 0; layer < layerCount; layer++) {
                if (mapData[cell * 2 + layer + 4] < 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final int findVariableIndex(String name) {
        for (int i = 0; i < variables.size(); i++) {
            if (((Variable) variables.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the trigger on this cell, or -1 if there is none; entries whose script is null are
     * skipped.
     */
    public int findScriptIndex(int cell) {
        for (int i = 0; i < triggerCells.length; i++) {
            if (cell == triggerCells[i] && triggerScripts[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Confirm keys: the FullCanvas soft key codes -6 and -5, and the 5 key.
     */
    public static boolean isConfirmKey(int code) {
        if (code != -6 && code != KEY_NUM5 && code != -5) {
            return false;
        }
        return true;
    }

    /**
     * Tells tryMove whether to scroll. For dir 2 the player's center must be at or right of the
     * screen center, for 4 at or left of it, for 3 at or below it, for 1 at or above it. Otherwise
     * the sprite moves on screen until it reaches the middle.
     */
    public boolean isOnScreenSide(int dir) {
        int centerX = player.screenX + player.width / 2;
        int centerY = player.screenY + player.height / 2;
        int halfW = screenW / 2;
        int halfH = screenH / 2;
        if (dir == 2) {
            if (centerX < halfW) {
                return false;
            }
            return true;
        }
        if (dir == 4) {
            if (centerX > halfW) {
                return false;
            }
            return true;
        }
        if (dir == 3) {
            if (centerY < halfH) {
                return false;
            }
            return true;
        }
        if (dir == 1) {
            if (centerY > halfH) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Returns the status text that also decides whether the skill can be raised. It gives "cannot
     * yet" below the required level (field 3) or while the prerequisite skill (field 2, where 999
     * means none) is unlearned, "max" at the cap (field 4), and "can upgrade" otherwise.
     */
    private String skillStatus(int skill) {
        if (player.level < skillValue(skill, 3)) {
            return statusTexts[2];
        }
        if (skillLevels[skill] >= skillValue(skill, 4)) {
            return statusTexts[1];
        }
        int required = skillValue(skill, 2);
        if (required != 999 && skillLevels[required] <= 0) {
            return statusTexts[2];
        }
        return statusTexts[0];
    }

    /**
     * Box overlap between the unit and the screen, in map coordinates; the scroll offsets are
     * negated to get the screen's position on the map.
     */
    public boolean inView(Unit u) {
        if (u.posX + u.width > Math.abs(scrollX) && u.posY + u.height > Math.abs(scrollY)
                && u.posX < Math.abs(scrollX) + screenW && u.posY < Math.abs(scrollY) + screenH) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches a key by scene. In map play (11) it latches direction keys, opens menus or acts
     * on the confirm key, then moves the player at once. The other scenes pass keys to their menu
     * and close it on the right soft key (-7).
     */
    public void keyPressed(int code) {
        if (gameStopped) {
            return;
        }
        if (code == KEY_POUND) {
            poundHeld = true;
        }
        switch (sceneState) {
            case 11:
                switch (code) {
                    case -7: {
                        // The settings labels are copied because refreshSettingsLabels writes the
                        // on and off suffixes into the menu's own array.
                        String[] labels = new String[settingsMenu.length];
                        for (int i = 0; i < settingsMenu.length; i++) {
                            labels[i] = settingsMenu[i];
                        }
                        settingsList = new GridMenu(null, labels, 22, 12, settingsMenu.length, 1, 76);
                        refreshSettingsLabels();
                        settingsList.centerVertically();
                        settingsList.focus();
                        settingsList.setVisible(true);
                        sceneState = 18;
                        break;
                    }
                    case -6: {
                        // Game menu icons come from a 16x16 sheet, and handle drops them again
                        // after a choice.
                        Image[] icons = splitImage(menuPak.getImage("/i.i"), 16, 16, -1);
                        gameMenu = new GridMenu(icons, 40, 168, 1, 4);
                        gameMenu.reset();
                        gameMenu.cellWidth = 18;
                        gameMenu.cellHeight = 18;
                        gameMenu.overlays = mainTabs;
                        gameMenu.focus();
                        sceneState = 16;
                        break;
                    }
                    case -5:
                    case KEY_NUM5: {
                        // Confirm acts only when the player is not busy with an action. It talks
                        // to a facing unit first; failing that, it refuses skills whose field 1 is
                        // nonzero; failing that, it casts the selected skill.
                        if (player.acting == 0) {
                            // 面前有可交互的单位时执行其脚本
                            if (!canMove(player) && !eventBlock && (!blockedFlag && getUnitById(targetId) != null
                                    && scriptTile >= 0 && scriptTile < cols * rows)) {
                                // canMove() has already started it when no script was running.
                                if (getUnitById(targetId).script != null && scriptState != 3) {
                                    playScript(gamePak, getUnitById(targetId).script);
                                }
                                scriptState = 3;
                                break;
                            }
                            if (!eventBlock && skillValue(player.skillId, 1) != 0) {
                                player.showText("这边不行", 500);
                                break;
                            }
                            // Casting: with at least the mana cost (field 5), effect 1 heals hp by
                            // the skill's power and effect 4 restores hp, mana and stamina by it.
                            // The action is started whether or not there is enough mana, with
                            // field 9 passed to startAction.
                            if (player.skillId >= 0) {
                                int effect = skillValue(player.skillId, 8);
                                int power = skillPower(player.skillId);
                                if (player.mana >= skillValue(player.skillId, 5)) {
                                    switch (effect) {
                                        case 1:
                                            addHealth(power);
                                            break;
                                        case 4:
                                            addHealth(power);
                                            addMana(power);
                                            addStamina(power);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                player.startAction((byte) 3, skillValue(player.skillId, 9));
                            }
                        }
                        // Returns so that the confirm key neither moves the player nor resets
                        // idleFrames.
                        return;
                    }
                    case -4:
                    case KEY_NUM6:
                        rightHeld = true;
                        break;
                    case -3:
                    case KEY_NUM4:
                        leftHeld = true;
                        break;
                    case -2:
                    case KEY_NUM8:
                        downHeld = true;
                        break;
                    case -1:
                    case KEY_NUM2:
                        upHeld = true;
                        break;
                    case KEY_POUND:
                        openInventory();
                        break;
                    case KEY_STAR:
                        // The star key steps to the next learned skill, wrapping at the end; after
                        // a full round with no other skill learned it lands on the current one
                        // again. Its single icon frame is cut from /mf.i, and resetting popupTimer
                        // shows the skill name again.
                        for (int i = 0; i < skillLevels.length; i++) {
                            selectedSkill++;
                            if (selectedSkill >= skillLevels.length) {
                                selectedSkill = 0;
                            }
                            if (skillLevels[selectedSkill] > 0) {
                                break;
                            }
                        }
                        player.skillId = selectedSkill;
                        skillIcon = splitImage(menuPak.getImage("/mf.i"), 12, 12, player.skillId)[0];
                        popupTimer = 0;
                        break;
                    // Keys 1, 3, 7 and 9 latch two directions at once for diagonal movement.
                    case KEY_NUM1:
                        upHeld = true;
                        leftHeld = true;
                        break;
                    case KEY_NUM3:
                        upHeld = true;
                        rightHeld = true;
                        break;
                    case KEY_NUM7:
                        downHeld = true;
                        leftHeld = true;
                        break;
                    case KEY_NUM9:
                        downHeld = true;
                        rightHeld = true;
                        break;
                    default:
                        break;
                }
                // The player moves right away on the press, as well as in every frame from run().
                handleDirectionKeys();
                idleFrames = 0;
                break;
            // In state 12 any key resumes the script queue and map play.
            case 12:
                scriptState = 3;
                sceneState = 11;
                break;
            case 14:
                returnFromDialog();
                break;
            case 16:
                gameMenu.handleKey(code);
                if (code == -7) {
                    gameMenu = null;
                    sceneState = 11;
                }
                break;
            case 17:
                // Stats screen. With 3 rows visible the attribute menu is active: up and down move
                // it, and right or 5 spends a point through handle. The left soft key switches
                // between 7 rows of stats and 3 rows scrolled to the attributes.
                if (statsPanel.visibleRows == 3) {
                    if (code == -1 || code == -2) {
                        attrMenu.handleKey(code);
                    }
                    if (code == -4 || code == KEY_NUM5) {
                        handle(attrMenu, 0, attrMenu.getSelectedIndex());
                    }
                }
                if (code == -6) {
                    if (statsPanel.visibleRows == 7) {
                        statsPanel.visibleRows = 3;
                        statsPanel.scrollRow = 7;
                        attrMenu.focus();
                        break;
                    }
                    statsPanel.visibleRows = 7;
                    statsPanel.scrollRow = 0;
                    statsPanel.focus();
                    break;
                }
                if (code == -7) {
                    statsPanel = null;
                    attrMenu = null;
                    sceneState = 11;
                }
                break;
            case 18:
                settingsList.handleKey(code);
                if (code == -7) {
                    settingsList = null;
                    sceneState = 11;
                }
                break;
            case 24:
                if (actionMenu != null) {
                    actionMenu.handleKey(code);
                    if (code == -7) {
                        // The right soft key in the item dialog returns focus to the grid the
                        // dialog came from, identified by its label array.
                        if (actionMenu.labels.equals(bagMenuItems)) {
                            bagMenu.focus();
                        } else if (actionMenu.labels.equals(equipMenuItems)) {
                            equipMenu.focus();
                        } else if (actionMenu.labels.equals(shopBuyItems)) {
                            shopBuyMenu.focus();
                        } else if (actionMenu.labels.equals(shopSellItems)) {
                            bagMenu.focus();
                        }
                        actionMenu = null;
                    }
                    break;
                }
                // Only the focused grid receives the key. Right (-4) in the equipment grid moves
                // focus to the bag, and the bag then also handles that same key below.
                if (!inShop) {
                    if (equipMenu.isFocused()) {
                        if (code == -4) {
                            bagMenu.focus();
                        }
                        equipMenu.handleKey(code);
                    }
                } else if (shopBuyMenu.isFocused()) {
                    shopBuyMenu.handleKey(code);
                }
                if (bagMenu.isFocused()) {
                    if (code == KEY_POUND) {
                        // 整理物品箱：空格暂记为127排到最后
                        for (int i = 0; i < bagItems.length; i++) {
                            if (bagItems[i] == -1) {
                                bagItems[i] = 127;
                            }
                        }
                        // Selection sort by item id, ascending. With empty cells standing in as
                        // 127 they end up last, so [5, -1, 2] becomes [2, 5, -1], and the grid is
                        // rebuilt from the sorted array.
                        for (int i = 0; i < bagItems.length - 1; i++) {
                            byte min = bagItems[i];
                            int minIndex = i;
                            for (int j = i + 1; j < bagItems.length; j++) {
                                if (bagItems[j] < min) {
                                    min = bagItems[j];
                                    minIndex = j;
                                }
                            }
                            bagItems[minIndex] = bagItems[i];
                            bagItems[i] = min;
                        }
                        for (int i = 0; i < bagItems.length; i++) {
                            if (bagItems[i] == 127) {
                                bagItems[i] = -1;
                            }
                        }
                        bagMenu = buildListMenu(0);
                    }
                    bagMenu.handleKey(code);
                }
                // The right soft key leaves the bag or shop, releases its images and clears the
                // shop flag.
                if (code == -7) {
                    bagBackground = null;
                    bagMenu = null;
                    equipMenu = null;
                    shopBuyMenu = null;
                    itemIcons = null;
                    inShop = false;
                    sceneState = 11;
                }
                break;
            case 28: {
                if (skillDetailMenu != null) {
                    // Confirm spends a skill point only when the popup's first option is the "can
                    // upgrade" text. A locked skill at -1 is raised twice to reach level 1, and
                    // the popup is rebuilt to show the new level.
                    if (isConfirmKey(code)) {
                        if (player.skillPoints > 0 && skillDetailMenu.labels[0].compareTo(statusTexts[0]) == 0) {
                            player.skillPoints--;
                            if (skillLevels[skillGridMenu.getSelectedIndex()] == -1) {
                                skillLevels[skillGridMenu.getSelectedIndex()]++;
                            }
                            skillLevels[skillGridMenu.getSelectedIndex()]++;
                            showSkillDetail();
                        }
                        break;
                    }
                    // Closing the popup rebuilds the grid but keeps the selected cell.
                    if (code == -7) {
                        skillDetailMenu = null;
                        int selected = skillGridMenu.getSelectedIndex();
                        buildSkillMenu();
                        skillGridMenu.cursor = selected;
                        skillGridMenu.focus();
                    }
                    break;
                }
                // Left and right follow skillOrder instead of the grid's own layout: starting from
                // the cell selected after handleKey, the position in skillOrder moves by one. Cell
                // 0 sits at position 1, so right selects skillOrder[2], which is cell 3.
                skillGridMenu.handleKey(code);
                int order = 0;
                for (int i = 0; i < skillOrder.length; i++) {
                    if (skillOrder[i] == skillGridMenu.getSelectedIndex()) {
                        order = i;
                    }
                }
                if ((code == -3 || code == KEY_NUM4) && order > 0) {
                    order--;
                }
                if ((code == -4 || code == KEY_NUM6) && order < skillOrder.length - 1) {
                    order++;
                }
                skillGridMenu.cursor = skillOrder[order];
                if (code == -7) {
                    skillGridMenu = null;
                    skillBackground = null;
                    lockIcon = null;
                    sceneState = 11;
                }
                break;
            }
            case 38:
                characterMenu.handleKey(code);
                if (code == -7) {
                    characterMenu = null;
                    sceneState = 104;
                }
                break;
            case 101:
                // Any key on the title screen (101) builds the main menu.
                mainMenu = new GridMenu(null, mainMenuItems, 23, 22, mainMenuItems.length, 1, 64);
                mainMenu.labelAlign = 1;
                mainMenu.centerVertically();
                sceneState = 104;
                repaint();
                break;
            case 102:
                textMenu.handleKey(code);
                if (isConfirmKey(code)) {
                    mainMenu.focus();
                    sceneState = 104;
                }
                if (code == -7) {
                    textMenu = null;
                    sceneState = 104;
                }
                repaint();
                break;
            case 104:
                mainMenu.handleKey(code);
                mainSelection = mainMenu.getSelectedIndex();
                switch (code) {
                    case -7:
                        sceneState = 101;
                        return;
                    case -6:
                    case KEY_NUM5:
                        // Main menu: 0 opens character select, 1 and 2 show the help or about text
                        // wrapped to the screen width minus 20, and 3 exits.
                        switch (mainSelection) {
                            case 0:
                                openCharacterMenu();
                                sceneState = 38;
                                break;
                            case 1:
                            case 2: {
                                String[] lines = wrapText(helpTexts[mainSelection - 1], screenW - 20);
                                textMenu = new GridMenu(null, lines, -2, 5, 13, 1, screenW);
                                textMenu.enabled = false;
                                textMenu.highlightColor = 16777215;
                                textMenu.showBackground = false;
                                textMenu.animating = true;
                                sceneState = 102;
                                break;
                            }
                            case 3:
                                quitRequested = true;
                                MainMidlet.exitApp();
                                return;
                            default:
                                break;
                        }
                        repaint();
                        serviceRepaints();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Clears the latches set by keyPressed, including both halves of the diagonal keys.
     */
    public void keyReleased(int code) {
        switch (code) {
            case -4:
            case KEY_NUM6:
                rightHeld = false;
                break;
            case -3:
            case KEY_NUM4:
                leftHeld = false;
                break;
            case -2:
            case KEY_NUM8:
                downHeld = false;
                break;
            case -1:
            case KEY_NUM2:
                upHeld = false;
                break;
            case KEY_POUND:
                poundHeld = false;
                break;
            case KEY_STAR:
                starHeld = false;
                break;
            case KEY_NUM1:
                upHeld = false;
                leftHeld = false;
                break;
            case KEY_NUM3:
                upHeld = false;
                rightHeld = false;
                break;
            case KEY_NUM7:
                downHeld = false;
                leftHeld = false;
                break;
            case KEY_NUM9:
                downHeld = false;
                rightHeld = false;
                break;
            default:
                break;
        }
    }

    /**
     * Rewards and removes a defeated unit. A roll from 0 to 9 gives gold for 0 to 5
     * (randomPercent(attack, 60, 30), about 31% to 89% of its attack), a random item for 6, and
     * nothing otherwise. The player gains half the unit's maxHp as exp, the death script is
     * queued, a particle burst starts at the unit's center, and the level-up check comes last.
     */
    public void killUnit(Unit unit, int unitId) {
        int roll = Math.abs(rng.nextInt() % 10);
        int dropped = 0;
        if (roll <= 5) {
            int coins = randomPercent(unit.attack, 60, 30);
            player.gold += coins;
            // popupTimer 20 puts the message into paint's 20-to-39 window.
            popupTimer = 20;
            popupText = "得到：" + coins + "金币";
        } else if (roll == 6) {
            int found = 0;
            int item = 0;
            int category = 0;
            // 随机挑选一件等级不超过玩家3级的物品
            while (found == 0) {
                category = Math.abs(rng.nextInt() % categorySizes.length);
                item = Math.abs(rng.nextInt() % categorySizes[category]);
                if (itemValue(itemIdOf(category, item), 3) - player.level <= 3) {
                    found = 1;
                }
            }
            playSound("/g.o");
            dropped = 1;
            addToBag((byte) itemIdOf(category, item), false);
            popupTimer = 20;
            popupText = "得到：" + itemNames[itemIdOf(category, item)];
        }
        if (dropped == 0) {
            playSound("/w.o");
        }
        player.exp += unit.maxHp / 2;
        if (unit != null) {
            playScript(gamePak, unit.deathScript);
        }
        unit.skillId = -1;
        ParticleEffect effect = new ParticleEffect((byte) 0, unit, this, unit.posX + unit.width / 2,
                unit.posY + unit.height / 2);
        particles.addElement(effect);
        player.acting = 0;
        removeUnit(unitId);
        // At most one level is gained per kill, even when the exp passes several thresholds.
        if (player.exp >= nextLevelExp()) {
            levelUp();
            showDialog("升级至：" + player.level, 500, false);
        }
    }

    /**
     * nextExp is taken before level increases, so it holds the threshold just reached. The maxima
     * rise (hp 5%, mana 3%, stamina 5%) and are refilled, 5 attribute points and 1 skill point are
     * added, hit rate is capped at 100, and the game is saved.
     */
    public void levelUp() {
        nextExp = nextLevelExp();
        player.maxHp = player.maxHp * 105 / 100;
        player.hp = player.maxHp;
        player.maxMana = player.maxMana * 103 / 100;
        player.mana = player.maxMana;
        player.maxStamina = player.maxStamina * 105 / 100;
        player.stamina = player.maxStamina;
        player.statPoints += 5;
        player.skillPoints++;
        player.level++;
        player.hitRate++;
        if (player.hitRate > 100) {
            player.hitRate = 100;
        }
        playSound("/l.o");
        saveProgress();
    }

    /**
     * Parses a map entry from gamePak and resets the scene: units are cleared, the player is added
     * back at index 0 and reset, and scroll returns to 0. The script queue is paused (4) while
     * loading and resumed at the end. Layout: cols, rows, tileW and tileH as one signed byte each,
     * cols * rows * layerCount cell bytes, a trigger count, then for each trigger a 2-byte
     * big-endian cell, a length byte and that many bytes of script name, and last the spawn tile.
     */
    public boolean loadMap(String mapFile, String tileFile) {
        scriptState = 4;
        scrollY = 0;
        scrollX = 0;
        mapScript = currentScript;
        triggerScripts = null;
        clearCaches();
        System.gc();
        unitSerial = 0;
        units.addElement(player);
        player.reset();
        mapDataPos = 0;
        mapData = gamePak.loadEntry(mapFile);
        cols = readByte();
        rows = readByte();
        tileW = readByte();
        tileH = readByte();
        mapDataPos += cols * rows * layerCount;
        byte triggerCount = readByte();
        triggerScripts = new String[triggerCount];
        triggerCells = new int[triggerCount];
        for (int i = 0; i < triggerCount; i++) {
            // The cell is the high byte followed by the masked low byte, so the bytes 1 and 4 give
            // 260.
            int cell = readByte() << 8 | readByte() & 0xff;
            byte length = readByte();
            triggerCells[i] = cell;
            String script = new String(mapData, mapDataPos, length);
            mapDataPos += length;
            triggerScripts[i] = script;
        }
        spawnTile = readByte();
        loadTileImages(tileFile);
        this.tileFile = tileFile;
        // Whole tiles per screen; visibleCols and visibleRows add the partial one.
        screenCols = screenW / tileW;
        screenRows = screenH / tileH;
        scriptState = 3;
        return true;
    }

    private boolean playScript(DataPak pak, String script) {
        if (script == null) {
            return false;
        }
        if (pak.indexOf(script) < 0) {
            pak = menuPak;
        }
        scriptState = 4;
        currentScript = script;
        String text = pak.getString(script) + '\r';
        int start = 0;
        scriptLineIdx = 0;
        pendingScript.removeAllElements();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\r') {
                String line = new String(text.substring(start, i).trim());
                start = i;
                if (line.trim().length() > 0) {
                    pendingScript.addElement(line);
                }
            }
        }
        System.gc();
        scriptState = 3;
        return true;
    }

    /**
     * Reads comma-separated name and description pairs into the two arrays by position: field 0 is
     * name 0, field 1 is description 0, field 2 is name 1. Text after the last comma is ignored.
     */
    private void loadStringTable(String file, int count, String[] names, String[] descs) {
        String text = gamePak.getString(file);
        int field = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ',') {
                if (field % 2 == 0) {
                    names[field / 2] = new String(text.substring(start, i));
                } else {
                    descs[field / 2] = new String(text.substring(start, i));
                }
                field++;
                start = i + 1;
            }
        }
    }

    /**
     * The old tiles are released before the new sheet is cut, so the two sets are not held at the
     * same time.
     */
    public void loadTileImages(String file) {
        System.gc();
        unloadTiles();
        tileImages = splitImage(gamePak.getImage(file), tileW, tileH, -1);
        System.gc();
    }

    /**
     * Returns the cut frames for a file, cutting and storing them on first use. Lookup is by exact
     * name, new entries go at cacheCount, and there are cacheSize slots.
     */
    public static Image[] cachedImages(DataPak pak, String file, int w, int h) {
        int found = -1;
        for (int i = 0; i < cacheCount; i++) {
            if (file.compareTo(cacheNames[i]) == 0) {
                found = i;
                break;
            }
        }
        if (found == -1) {
            cacheNames[cacheCount] = file;
            cacheImages[cacheCount] = splitImage(pak.getImage(file), w, h, -1);
            cacheCount++;
            return cacheImages[cacheCount - 1];
        }
        return cacheImages[found];
    }

    /**
     * Cuts a sheet into w by h frames, row by row. Each frame is a new image onto which the sheet
     * is drawn shifted by a negative offset, so only the wanted part lands inside it. The running
     * offset steps by -w, with x = offset % width and y = offset / width * h: a 32-pixel-wide
     * sheet of 16-pixel frames gives (0,0), (-16,0), (0,-16), (-16,-16). With only at 0 or more,
     * just that one frame is returned in a one-element array.
     */
    public static Image[] splitImage(Image source, int w, int h, int only) {
        int offset = 0;
        int columns = source.getWidth() / w;
        int lines = source.getHeight() / h;
        Image[] images = new Image[columns * lines];
        int i = 0;
        while (i < columns * lines) {
            images[i] = DirectUtils.createImage(w, h, 0);
            int x = offset % source.getWidth();
            int y = offset / source.getWidth() * h;
            // 只需要其中一帧时直接返回
            if (only >= 0 && only == i) {
                Image[] single = new Image[1];
                single[0] = DirectUtils.createImage(w, h, 0);
                single[0].getGraphics().drawImage(source, x, y, Graphics.TOP | Graphics.LEFT);
                return single;
            }
            images[i].getGraphics().drawImage(source, x, y, Graphics.TOP | Graphics.LEFT);
            i++;
            offset -= w;
        }
        System.gc();
        return images;
    }

    /**
     * Shifts the view by step when the map has room and returns whether it did. dir 1 raises
     * scrollY toward 0, 3 lowers it toward screenH - rows * tileH, 4 raises scrollX toward 0, and
     * 2 lowers it toward screenW - cols * tileW. Vertical steps are halved during diagonal
     * movement (moveDir above 4), as in canMove.
     */
    public boolean scrollMap(int dir, int step) {
        int verticalStep = step;
        if (player.moveDir > 4) {
            verticalStep = step / 2;
        }
        switch (dir) {
            case 1:
                if (scrollY + verticalStep <= 0) {
                    scrollY += verticalStep;
                    return true;
                }
                return false;
            case 2:
                if (scrollX - step >= screenW - cols * tileW) {
                    scrollX -= step;
                    return true;
                }
                return false;
            case 3:
                if (scrollY - verticalStep >= screenH - rows * tileH) {
                    scrollY -= verticalStep;
                    return true;
                }
                return false;
            case 4:
                if (scrollX + step <= 0) {
                    scrollX += step;
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * One AI tick for a monster in view. Within two tiles on x (checked first) or on y it turns
     * toward the player. If a unit blocks the way and that collision started its script
     * (adjacentEnemy), it returns true while a target is set, starting an attack when nextInt() %
     * 3 == 1 (about one time in six). Otherwise it turns at random, steps if the new way is free,
     * and now and then (about 1 in 30) turns again.
     */
    public boolean updateMonster(Unit u) {
        u.update();
        if (!u.active) {
            return false;
        }
        int dx = Math.abs(u.posX - player.posX) / tileW;
        int dy = Math.abs(u.posY - player.posY) / tileH;
        byte direction = u.direction;
        // 靠近玩家时转向玩家
        if (dx <= 2 && dx > 0) {
            if (u.posX > player.posX) {
                u.setFacing(2);
            } else if (u.posX < player.posX) {
                u.setFacing(4);
            }
        } else if (dy <= 2 && dy > 0) {
            if (u.posY > player.posY) {
                u.setFacing(3);
            } else if (u.posY < player.posY) {
                u.setFacing(1);
            }
        }
        if (!canMove(u)) {
            if (!blockedFlag && adjacentEnemy) {
                if (targetId > 0) {
                    if (rng.nextInt() % 3 == 1 && u.attack > 0) {
                        u.startAction((byte) 1, 200);
                    }
                    return true;
                }
                u.direction = direction;
                maybeTurn(u, 1);
                return false;
            }
            maybeTurn(u, 1);
            if (canMove(u)) {
                advanceUnit(u);
            }
        } else {
            advanceUnit(u);
        }
        if (u.active) {
            maybeTurn(u, 30);
        }
        return false;
    }

    /**
     * Moves an active, enabled unit one step along its direction and advances its animation frame,
     * wrapping at frameCount. It does no collision test, so callers check canMove first.
     */
    public void advanceUnit(Unit u) {
        if (u.active && u.enabled) {
            switch (u.direction) {
                case 1:
                    u.posY += u.moveStep;
                    break;
                case 2:
                    u.posX -= u.moveStep;
                    break;
                case 3:
                    u.posY -= u.moveStep;
                    break;
                case 4:
                    u.posX += u.moveStep;
                    break;
                default:
                    break;
            }
            if (++u.frameTick >= u.frameCount) {
                u.frameTick = 0;
            }
        }
    }

    /**
     * Opens the bag screen (state 24). In a shop the bag background and the equipment grid are
     * skipped; state 13 is set while the icon sheet is being cut.
     */
    private void openInventory() {
        sceneState = 13;
        if (!inShop) {
            bagBackground = menuPak.getImage("/p.i");
        }
        itemIcons = splitImage(menuPak.getImage("/a.i"), 16, 16, -1);
        bagMenu = buildListMenu(0);
        if (!inShop) {
            equipMenu = buildEquipMenu();
        }
        sceneState = 24;
    }

    public void paint(Graphics g) {
        g.setFont(smallFont);
        switch (sceneState) {
            case 11:
            case 16:
            case 18:
                // Map play, the game menu and settings share one picture: tiles, units sorted by
                // their feet, overlay tiles, the minimap, unit texts and particles, then the skill
                // icon, any open menu, popup texts and the HUD. Exceptions in the map part are
                // swallowed so that the HUD is still drawn.
                try {
                    if (tileW != 0 && tileH != 0 && sceneState != 13) {
                        minimapTimer += frameMs;
                        int showMap = 1;
                        // The minimap shows only during the first 3000 ms after minimapTimer is
                        // reset.
                        if (minimapTimer >= 3000L) {
                            showMap = 0;
                        }
                        g.setColor(0);
                        g.fillRect(0, 0, screenW, screenH);
                        for (int row = firstVisibleRow(); row < firstVisibleRow() + visibleRows(); row++) {
                            for (int col = firstVisibleCol(); col < firstVisibleCol() + visibleCols(); col++) {
                                if (row < rows && col < cols && row >= 0 && col >= 0) {
                                    if (tileAt(col, row, 0) != 0) {
                                        drawImageSafe(g, tileImages[tileAt(col, row, 0) - 1], col * tileW + scrollX,
                                                row * tileH + scrollY);
                                    } else {
                                        g.fillRect(col * tileW + scrollX, row * tileH + scrollY, tileW, tileH);
                                    }
                                    // Layer 1 of a blocked cell is drawn under the units; on a
                                    // passable cell it is drawn after them, so units pass behind
                                    // it.
                                    if (!isPassable(row * cols + col) && tileAt(col, row, 1) > 0) {
                                        drawImageSafe(g, tileImages[tileAt(col, row, 1) - 1], col * tileW + scrollX,
                                                row * tileH + scrollY);
                                    }
                                }
                            }
                        }
                        // 按脚底Y坐标从小到大排序后再绘制单位
                        int[] footY = new int[units.size()];
                        int[] unitIndex = new int[units.size()];
                        int drawCount = 0;
                        for (int i = 0; i < footY.length; i++) {
                            Unit u = (Unit) units.elementAt(i);
                            if (inView(u)) {
                                footY[drawCount] = u.posY + u.height;
                                unitIndex[drawCount] = i;
                                drawCount++;
                            }
                        }
                        // Selection sort of the visible units by foot y, so lower units are drawn
                        // last and overlap higher ones: feet at 80, 40 and 60 are drawn in the
                        // order 40, 60, 80.
                        for (int i = 0; i < drawCount - 1; i++) {
                            int minY = footY[i];
                            int minIndex = unitIndex[i];
                            int minPos = i;
                            for (int j = i + 1; j < drawCount; j++) {
                                if (footY[j] < minY) {
                                    minY = footY[j];
                                    minIndex = unitIndex[j];
                                    minPos = j;
                                }
                            }
                            footY[minPos] = footY[i];
                            footY[i] = minY;
                            unitIndex[minPos] = unitIndex[i];
                            unitIndex[i] = minIndex;
                        }
                        for (int i = 0; i < drawCount; i++) {
                            ((Unit) units.elementAt(unitIndex[i])).draw(g, scrollX, scrollY);
                        }
                        for (int row = firstVisibleRow(); row < firstVisibleRow() + visibleRows(); row++) {
                            for (int col = firstVisibleCol(); col < firstVisibleCol() + visibleCols(); col++) {
                                if (row < rows && col < cols && row >= 0 && col >= 0
                                        && (tileAt(col, row, 1) != 0 && isPassable(row * cols + col))) {
                                    drawImageSafe(g, tileImages[tileAt(col, row, 1) - 1], col * tileW + scrollX,
                                            row * tileH + scrollY);
                                }
                            }
                        }
                        // Minimap: 2 pixels per cell, centered on the screen. Spawn-tile cells are
                        // white dots and the player is a red 3x3 square.
                        int mapX = (screenW - cols * 2) / 2;
                        int mapY = (screenH - rows * 2) / 2;
                        for (int row = 0; row < rows; row++) {
                            for (int col = 0; col < cols; col++) {
                                if (showMap != 0 && tileAt(col, row, 0) == spawnTile) {
                                    g.setColor(16777215);
                                    g.fillRect(col * 2 + mapX, row * 2 + mapY, 1, 1);
                                }
                            }
                        }
                        if (showMap != 0) {
                            g.setColor(16711680);
                            g.fillRect(player.posX / 16 * 2 + mapX, player.posY / 16 * 2 + mapY, 3, 3);
                        }
                        for (int i = 0; i < units.size(); i++) {
                            ((Unit) units.elementAt(i)).drawText(g);
                        }
                    }
                    for (int i = 0; i < particles.size(); i++) {
                        ((ParticleEffect) particles.elementAt(i)).draw(g, scrollX, scrollY);
                    }
                } catch (Exception e) {}
                g.setColor(16776960);
                g.drawRoundRect(2, 2, 15, 15, 3, 3);
                g.setColor(0);
                g.fillRect(3, 3, 14, 14);
                drawImageSafe(g, skillIcon, 4, 4);
                if (gameMenu != null) {
                    gameMenu.draw(g);
                }
                if (settingsList != null) {
                    settingsList.draw(g);
                }
                if (overlayMenu != null) {
                    overlayMenu.draw(g);
                }
                // The skill name shows for 20 frames after a skill change; popupText shows from
                // frame 20 to 39 and is cleared after that.
                if (popupTimer < 20) {
                    drawOutlinedText(g, skillNames[player.skillId], 20, 4, 0, 16777215);
                } else if (popupTimer >= 20 && popupTimer < 40) {
                    drawOutlinedText(g, popupText, screenW - textWidth(popupText, smallFont) - 5, 4, 0, 16777215);
                } else {
                    popupText = "";
                }
                // The scene caption shows in large red text for the first 20 frames after
                // showSceneLabel.
                if (frameCounter < 20 && sceneLabel != null) {
                    g.setFont(largeFont);
                    drawOutlinedText(g, sceneLabel, screenW - textWidth(sceneLabel, largeFont) - 3, 2, 0, 16711680);
                    g.setFont(smallFont);
                }
                drawHud(g);
                break;
            // Transition: black horizontal lines every 8 pixels, shifted down by frameCounter as
            // frames pass.
            case 13:
                g.setColor(0);
                for (int y = 0; y < screenH; y += 8) {
                    g.drawLine(0, y + frameCounter - 1, screenW, y + frameCounter - 1);
                }
                break;
            case 14:
                if (dialogBox != null) {
                    dialogBox.draw(g);
                }
                break;
            case 17:
                // arrowFrame cycles through 0 to 3 to bob the arrow up and down.
                if (arrowFrame++ >= 3) {
                    arrowFrame = 0;
                }
                drawPanel(g, screenW / 2 - 64, 24, 128, 128);
                statsPanel.draw(g);
                if (statsPanel.scrollRow == 7) {
                    attrMenu.draw(g);
                }
                if (arrowImage != null) {
                    g.drawImage(arrowImage, 138, 142 + arrowFrame, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 24:
                drawPanel(g, 25, 24, 64, 128 - barHeight);
                drawPanel(g, screenW / 2, 24, 64, 128 - barHeight);
                drawImageSafe(g, bagBackground, screenW / 2 - 50 - 6, 31);
                g.setColor(16776960);
                g.drawString(player.gold + "", screenW / 2 + 4, 124, Graphics.TOP | Graphics.LEFT);
                bagMenu.draw(g);
                if (equipMenu != null) {
                    equipMenu.draw(g);
                }
                if (shopBuyMenu != null) {
                    shopBuyMenu.draw(g);
                }
                if (actionMenu != null) {
                    actionMenu.draw(g);
                }
                drawHud(g);
                break;
            case 28:
                drawPanel(g, 25, 24, 128, 128 - barHeight);
                drawImageSafe(g, skillBackground, screenW / 2 - 39, 36);
                g.setColor(16777215);
                g.drawString("技能点：" + player.skillPoints, 31, 32, Graphics.TOP | Graphics.LEFT);
                skillGridMenu.draw(g);
                for (int i = 0; i < skillLevels.length; i++) {
                    if (skillLevels[i] <= 0) {
                        drawImageSafe(g, lockIcon, skillX[i] + 1, skillY[i] + 1);
                    }
                }
                if (skillDetailMenu != null) {
                    skillDetailMenu.draw(g);
                }
                drawHud(g);
                break;
            // Main menu and character select draw over the title image, and repaint() keeps asking
            // for frames.
            case 38:
            case 104:
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH);
                g.drawImage(titleImage, screenW / 2, screenH / 2, Graphics.HCENTER | Graphics.VCENTER);
                mainMenu.draw(g);
                if (characterMenu != null) {
                    characterMenu.draw(g);
                }
                repaint();
                break;
            case 100:
                // Splash: the screen is filled from frame 25 on, when the second splash image
                // replaces the first.
                if (frameCounter >= 25) {
                    g.fillRect(0, 0, screenW, screenH);
                }
                if (splashImage != null) {
                    g.drawImage(splashImage, screenW / 2, screenH / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 101:
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH);
                g.drawImage(titleImage, screenW / 2, screenH / 2, Graphics.HCENTER | Graphics.VCENTER);
                if (arrowFrame++ >= 3) {
                    arrowFrame = 0;
                }
                if (arrowImage != null) {
                    g.drawImage(arrowImage, screenW - 10, screenH - 9 + arrowFrame, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 102:
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH);
                textMenu.draw(g);
                break;
            default:
                break;
        }
    }

    /**
     * Plays a sound file from menuPak once when sound is on. A new Sound is built only when the
     * file differs from the last one, and the previous Sound is stopped and released first. Play
     * errors are ignored.
     */
    public void playSound(String file) {
        if (settingsData[0] == 0) {
            return;
        }
        if (file.compareTo(lastSound) != 0) {
            byte[] data = menuPak.loadEntry(file);
            settingsData[0] = 0;
            if (sound != null) {
                sound.stop();
            }
            sound = null;
            System.gc();
            sound = new Sound(data, 1);
            settingsData[0] = 1;
        }
        lastSound = file;
        try {
            sound.play(1);
        } catch (Exception e) {}
    }

    /**
     * Next signed byte of mapData, so header values are limited to 0..127.
     */
    public byte readByte() {
        byte value = mapData[mapDataPos];
        mapDataPos++;
        return value;
    }

    /**
     * Moves the player one step in dir (1 up, 2 right, 3 down, 4 left, 5 to 8 the diagonals). The
     * cell under the hitbox center starts its trigger script on entry when no script is running.
     * In map play stamina sets the gait: each running step (moveStep 6) costs 1, and at or below a
     * fifth of max the player walks at 4, so with maxStamina 100 the player walks at stamina 20. A
     * blocked step tries to slide around the corner.
     */
    public void movePlayer(int dir) {
        player.setDirection(dir);
        int cell = tileIndexAt(player.posX + player.hitX + player.hitWidth / 2,
                player.posY + player.hitY + player.hitHeight / 2);
        int trigger = findScriptIndex(cell);
        if (trigger != -1 && lastCellIdx != cell && scriptState == 5) {
            playScript(gamePak, "/" + triggerScripts[trigger]);
            scriptState = 3;
        }
        lastCellIdx = cell;
        if (sceneState == 11) {
            // 奔跑消耗体力，体力不足时减速
            if (player.stamina > 0 && player.moveStep == 6) {
                player.stamina--;
            }
            if (player.stamina > player.maxStamina / 5) {
                player.moveStep = 6;
            } else {
                player.moveStep = 4;
            }
        }
        if (dir > 4) {
            player.moveDir = dir;
            for (int i = 0; i < player.diagonalDirs.length; i++) {
                player.setDirection(player.diagonalDirs[i]);
                if (canMove(player)) {
                    tryMove(player.diagonalDirs[i]);
                } else {
                    tryMoveBlocked(player.diagonalDirs[i]);
                }
            }
            player.setFacing(player.moveDir);
            return;
        }
        player.moveDir = dir;
        if (canMove(player)) {
            tryMove(dir);
        } else {
            tryMoveBlocked(dir);
        }
    }

    /**
     * Turns the latched keys into one move per call: diagonals first (5 up-left, 6 up-right, 7
     * down-left, 8 down-right), then single directions. Star alone counts idle frames, and
     * player.update() runs on every call.
     */
    public void handleDirectionKeys() {
        if (upHeld && leftHeld) {
            movePlayer(5);
        } else if (upHeld && rightHeld) {
            movePlayer(6);
        } else if (downHeld && leftHeld) {
            movePlayer(7);
        } else if (downHeld && rightHeld) {
            movePlayer(8);
        } else if (downHeld) {
            movePlayer(3);
        } else if (upHeld) {
            movePlayer(1);
        } else if (rightHeld) {
            movePlayer(2);
        } else if (leftHeld) {
            movePlayer(4);
        } else if (starHeld) {
            idleFrames++;
        }
        player.update();
    }

    /**
     * Scrolls the map when the player is past the screen center in that direction and the map can
     * still scroll; otherwise the sprite moves within the screen bounds.
     */
    private void tryMove(int dir) {
        if (isOnScreenSide(dir)) {
            if (scrollMap(dir, player.moveStep)) {
                player.step(dir);
            } else {
                player.moveWithin(dir, 0, 0, screenW, screenH);
            }
        } else {
            player.moveWithin(dir, 0, 0, screenW, screenH);
        }
    }

    /**
     * Handles only blocks by terrain; a unit in the way leaves the player standing. If the cell
     * one step ahead at the middle of the hitbox is passable, the player steps 4 pixels sideways
     * to get round the corner, the side chosen by comparing posX (or posY) with the edge of that
     * middle tile. moveStep is restored afterwards.
     */
    public void tryMoveBlocked(int dir) {
        if (!blockedFlag) {
            return;
        }
        // 被障碍挡住时沿垂直方向滑动绕过拐角
        int left = player.posX + player.hitX;
        int top = player.posY + player.hitY;
        int midX = left + player.hitWidth / 2;
        int midY = top + player.hitHeight / 2;
        int right = left + player.hitWidth;
        int bottom = top + player.hitHeight;
        int step = player.moveStep;
        player.moveStep = 4;
        switch (dir) {
            case 1:
                if (isPassable(tileIndexAt(midX, top - player.moveStep))) {
                    int tileLeft = midX / tileW * tileW;
                    if (player.posX - tileLeft < 0) {
                        tryMove(2);
                        break;
                    }
                    tryMove(4);
                }
                break;
            case 2:
                if (isPassable(tileIndexAt(right + player.moveStep, midY))) {
                    int tileTop = (midY / tileH - 1) * tileH;
                    if (player.posY - tileTop < 0) {
                        tryMove(3);
                        break;
                    }
                    tryMove(1);
                }
                break;
            case 3:
                if (isPassable(tileIndexAt(midX, bottom + player.moveStep))) {
                    int tileLeft = midX / tileW * tileW;
                    if (player.posX - tileLeft < 0) {
                        tryMove(2);
                        break;
                    }
                    tryMove(4);
                }
                break;
            case 4:
                if (isPassable(tileIndexAt(left - player.moveStep, midY))) {
                    int tileTop = (midY / tileH - 1) * tileH;
                    if (player.posY - tileTop < 0) {
                        tryMove(3);
                        break;
                    }
                    tryMove(1);
                }
                break;
            default:
                break;
        }
        player.moveStep = step;
    }

    /**
     * Game loop: one script line, the counters, the work for the current state, a synchronous
     * repaint, then a busy wait that yields until frameMs has passed since the frame began.
     */
    public void run() {
        while (!quitRequested) {
            long startTime = System.currentTimeMillis();
            runPendingScript();
            frameCounter++;
            popupTimer++;
            switch (sceneState) {
                case 11: {
                    handleDirectionKeys();
                    // Mana regenerates by level + 1 every frameMs / 10 = 12 frames, and stamina by
                    // agility / 10 + 1 every 3 frames.
                    if (frameCounter % (frameMs / 10) == 0) {
                        addMana(player.level + 1);
                    }
                    if (frameCounter % 3 == 0) {
                        addStamina(player.agility / 10 + 1);
                    }
                    for (int i = 0; i < particles.size(); i++) {
                        ParticleEffect effect = (ParticleEffect) particles.elementAt(i);
                        if (effect.finished) {
                            // The i-- keeps the next effect from being skipped after a removal.
                            particles.removeElementAt(i--);
                        } else {
                            effect.update();
                        }
                    }
                    // Index 0 is the player, which handleDirectionKeys moves; only monsters in
                    // view are updated.
                    for (int i = 1; i < units.size(); i++) {
                        if (inView((Unit) units.elementAt(i))) {
                            updateMonster((Unit) units.elementAt(i));
                        }
                    }
                    break;
                }
                case 14:
                    dialogTimer += frameMs;
                    dialogBox.update();
                    if (dialogTimer >= dialogDuration) {
                        returnFromDialog();
                    }
                    break;
                // Splash timeline: the menu archive opens at frame 10, the second splash image
                // loads at 25, and the title assets load after 35.
                case 100:
                    if (frameCounter == 10) {
                        menuPak = new DataPak("/co.pak", true);
                    }
                    if (frameCounter == 25) {
                        splashImage = gamePak.getImage("/m8.i");
                    }
                    if (frameCounter > 35) {
                        loadAssets();
                    }
                    repaint();
                    break;
                case 101:
                case 104:
                    repaint();
                    serviceRepaints();
                    break;
                case 102:
                    textMenu.update();
                    repaint();
                    break;
                default:
                    break;
            }
            refreshScreen();
            while (System.currentTimeMillis() - startTime < frameMs) {
                Thread.yield();
            }
        }
    }

    public final boolean runScriptLine(String line) {
        if (line.charAt(line.length() - 1) == ':') {
            return true;
        }
        switch (line.charAt(0)) {
            case '0':
                placePlayer(intArg(line, 1), intArg(line, 2));
                break;
            case '2':
                saveProgress();
                unloadAll();
                break;
            case '3':
                loadMap(stringArg(line, 1), stringArg(line, 2));
                break;
            case '4': {
                int duration = intArg(line, 2);
                if (duration <= 0) {
                    duration = 1000;
                }
                showDialog(stringArg(line, 1), duration, boolArg(line, 3));
                break;
            }
            case '6':
                jumpToScript(stringArg(line, 1));
                break;
            case '7': {
                Variable variable = new Variable();
                variable.name = stringArg(line, 1);
                variable.value = intArg(line, 2);
                variables.addElement(variable);
                break;
            }
            case '8':
                ((Variable) variables.elementAt(findVariableIndex(stringArg(line, 1)))).value = intArg(line, 2);
                break;
            case '9':
                // 条件不成立时跳到下一个 "a" 行
                if (!evaluateCondition(stringArg(line, 1))) {
                    // Starting from the '9' line itself, the index stops on the first "a" line,
                    // and runPendingScript's increment then resumes after it. The first "a" closes
                    // the block, so blocks cannot nest.
                    for (int i = scriptLineIdx; i < pendingScript.size()
                            && ((String) pendingScript.elementAt(i)).compareTo("a") != 0; i++) {
                        scriptLineIdx++;
                    }
                }
                break;
            case ';':
                // Pushing the index to the end makes the queue read as finished at once.
                scriptState = 5;
                scriptLineIdx = pendingScript.size();
                break;
            case '<':
                spawnUnit(intArg(line, 1), directionCode(stringArg(line, 2).toLowerCase()), intArg(line, 3),
                        intArg(line, 4));
                break;
            case '>':
                player.setFacing(directionCode(stringArg(line, 1).toLowerCase()));
                break;
            case 'C':
                getUnitById(intArg(line, 1)).active = boolArg(line, 2);
                break;
            case 'G':
                openShop();
                break;
            case 'H':
                showSceneLabel(stringArg(line, 1));
                break;
            case 'I':
                finishMapMove();
                break;
            case 'M':
                startScene(stringArg(line, 1));
                break;
            case 'V':
                addHealth(player.maxHp);
                addMana(player.maxMana);
                addStamina(player.maxStamina);
                break;
            case ']':
                levelUp();
                break;
            case 'd':
                spawnMonsters(intArg(line, 1), intArg(line, 2));
                break;
            case 'f':
                eventBlock = false;
                break;
            case 'g':
                // Quest opcode: at step 0 it starts /start.s of the current archive and moves to
                // step 1; at any other step it switches back to the saved archive and script and
                // marks step 3 for finishMapMove.
                if (questStep == 0) {
                    jumpToScript("/start.s");
                    questStep = 1;
                    break;
                }
                startScene(returnPak);
                jumpToScript(returnScript);
                questStep = 3;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Runs at most one line per call, so a script plays out across frames. An exhausted queue
     * returns to idle (5). The game loop and loadScripts(), on the key thread, both call it, so
     * it runs one line at a time.
     */
    public final synchronized void runPendingScript() {
        if (scriptState == 3) {
            if (scriptLineIdx < pendingScript.size()) {
                runScriptLine((String) pendingScript.elementAt(scriptLineIdx));
                scriptLineIdx++;
            } else {
                scriptState = 5;
                pendingScript.removeAllElements();
            }
        }
    }

    /**
     * Rewrites the character's line in "RLS" as the first space-separated word of its name plus
     * the level, so a name "hero 2级" saved at level 3 becomes "hero 3级". It then writes the full
     * save to record 1 of "S" + slot. loadGame reads the fields in exactly this order, so the two
     * must change together; strings are a length byte followed by raw bytes. Errors are swallowed.
     */
    public void saveProgress() {
        writeRecordLine(splitField(charName, 1, " ") + " " + player.level + "级", true, selectedSlot);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(variables.size());
            for (int i = 0; i < variables.size(); i++) {
                out.writeInt(((Variable) variables.elementAt(i)).value);
            }
            out.writeShort(scrollX);
            out.writeShort(scrollY);
            out.writeShort(player.level);
            out.writeInt(player.exp);
            out.writeInt(player.gold);
            out.writeInt(nextExp);
            out.writeInt(player.hp);
            out.writeInt(player.maxHp);
            out.writeInt(player.mana);
            out.writeInt(player.maxMana);
            out.writeInt(player.attack);
            out.writeInt(player.defense);
            out.writeInt(player.hitRate);
            out.writeShort(player.posX);
            out.writeShort(player.posY);
            out.writeShort(player.screenX);
            out.writeShort(player.screenY);
            out.writeByte(player.direction);
            out.writeInt(player.stamina);
            out.writeInt(player.maxStamina);
            out.writeShort(player.statPoints);
            out.writeShort(player.skillPoints);
            out.writeShort(player.strength);
            out.writeShort(player.agility);
            out.writeShort(player.vitality);
            out.writeShort(player.energy);
            out.writeByte(questStep);
            for (int i = 0; i < skillLevels.length; i++) {
                out.writeByte(skillLevels[i]);
            }
            for (int i = 0; i < 30; i++) {
                out.writeByte(bagItems[i]);
            }
            for (int i = 0; i < equipItems.length; i++) {
                out.writeByte(equipItems[i]);
            }
            out.writeByte(mapPak.length());
            out.write(mapPak.getBytes());
            out.writeByte(mapScript.length());
            out.write(mapScript.getBytes());
            out.writeShort(returnCol);
            out.writeShort(returnRow);
            out.writeByte(questStep);
            out.writeByte(returnPak.length());
            out.write(returnPak.getBytes());
            out.writeByte(returnScript.length());
            out.write(returnScript.getBytes());
            RecordStore store = RecordStore.openRecordStore("S" + selectedSlot, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
            } else {
                store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            }
            out.close();
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Paints at once: repaint followed by serviceRepaints, which waits for paint to finish.
     */
    public void refreshScreen() {
        repaint();
        serviceRepaints();
    }

    /**
     * Puts the item into the first empty cell and returns that cell's index, or shows the bag-full
     * message and returns -1. announce adds a one-second message naming the item.
     */
    public int addToBag(byte itemId, boolean announce) {
        int slot = -1;
        for (int i = 0; i < bagItems.length; i++) {
            if (bagItems[i] == -1) {
                slot = i;
                break;
            }
        }
        if (slot >= 0) {
            bagItems[slot] = itemId;
            if (announce) {
                showDialog("得到：" + itemNames[itemId], 1000, false);
            }
        } else {
            showDialog("物品箱已满", 1000, false);
        }
        return slot;
    }

    /**
     * Creates a unit with the next serial id at the top-left of a cell, facing dir, and appends it
     * to units. A non-player unit that would cover a corner of the player's saved hitbox is moved
     * one tile down, else up, else right, else left (the last two on the player's row), moving on
     * only while canMove rejects the current spot.
     */
    public Unit spawnUnit(int type, int dir, int col, int row) {
        unitSerial++;
        scriptState = 4;
        Unit unit = new Unit(type, unitSerial);
        unit.setFacing(dir);
        unit.posX = col * tileW;
        unit.posY = row * tileH;
        // 与读档位置的玩家重叠时挪到旁边
        if (unit.team != 1 && (unit.hitTest(savedX + player.hitX, savedY + player.hitY)
                || unit.hitTest(savedX + player.hitX, savedY + player.hitY + player.hitHeight)
                || unit.hitTest(savedX + player.hitX + player.hitWidth, savedY + player.hitY + player.hitHeight)
                || unit.hitTest(savedX + player.hitX + player.hitWidth, savedY + player.hitY))) {
            unit.posY += tileH;
            if (!canMove(unit)) {
                unit.posY -= tileH * 2;
            }
            if (!canMove(unit)) {
                unit.posX += tileW;
                unit.posY = player.posY;
            }
            if (!canMove(unit)) {
                unit.posX -= tileW * 2;
                unit.posY = player.posY;
            }
        }
        units.addElement(unit);
        scriptState = 3;
        return unit;
    }

    /**
     * Places count units of type on random free spots: a cell in rows 1 to rows - 3 whose tile and
     * the tile below it are the spawn tile, both passable and not occupied by a unit. Spots are
     * redrawn until one fits.
     */
    public void spawnMonsters(int type, int count) {
        if (spawnQueueLen + 1 < maxSpawnQueue) {
            spawnQueueTypes[spawnQueueLen] = type;
            spawnQueueCounts[spawnQueueLen] = count;
            spawnQueueLen++;
        }
        int row = 0;
        int col = 0;
        int found = 0;
        for (int i = 0; i < count; i++) {
            while (found == 0) {
                col = Math.abs(rng.nextInt() % cols);
                row = Math.abs(rng.nextInt() % (rows - 3)) + 1;
                if (tileAt(col, row, 0) == spawnTile && tileAt(col, row + 1, 0) == spawnTile
                        && isPassable(row * cols + col) && isPassable((row + 1) * cols + col)
                        && !isOccupied(col, row)) {
                    found = 1;
                }
            }
            spawnUnit(type, Math.abs(rng.nextInt() % 4) + 1, col, row);
            found = 0;
        }
    }

    private void jumpToScript(String script) {
        mapPak = requestedPak;
        scriptState = 5;
        playScript(gamePak, script);
        scriptLineIdx = -1;
    }

    /**
     * Clears targetId so that the removed unit's id is no longer acted on.
     */
    public void removeUnit(int id) {
        targetId = -1;
        units.removeElementAt(indexOfUnit(id));
    }

    public void finishMapMove() {
        if (restorePending) {
            restorePending = false;
            scrollX = savedScrollX;
            scrollY = savedScrollY;
            player.posX = savedX;
            player.posY = savedY;
            player.screenX = savedScreenX;
            player.screenY = savedScreenY;
            player.direction = savedFacing;
        }
        // Step 0 on the return map places the quest unit again; step 2 on /1.s puts it at column
        // 19, row 8; step 3 puts the player back on the return cell and ends the quest.
        if (questStep == 0 && mapScript.compareTo(returnScript) == 0) {
            spawnQuestUnit();
        }
        if (questStep == 1) {
            questStep = 2;
        }
        if (questStep == 2 && mapScript.compareTo("/1.s") == 0) {
            spawnUnit(4, 1, 19, 8).active = false;
        }
        if (questStep == 3) {
            placePlayer(returnCol, returnRow);
            questStep = -1;
            returnCol = -1;
            returnRow = -1;
        }
        if (player.hp < 0) {
            player.hp = 0;
        }
        saveProgress();
        sceneState = 11;
        inputEnabled = true;
        gameStopped = false;
    }

    /**
     * Enters the transition state and switches gamePak to the named archive unless it is already
     * loaded. The old tiles, caches and units are dropped before the new archive opens.
     */
    public void startScene(String pak) {
        sceneState = 13;
        requestedPak = pak;
        if (loadedPak.compareTo(pak) == 0) {
            return;
        }
        unloadTiles();
        clearCaches();
        gamePak = null;
        System.gc();
        loadedPak = pak;
        gamePak = new DataPak(pak, true);
    }

    /**
     * Shows a caption and blocks input (keys ignored, events blocked) until finishMapMove;
     * frameCounter restarts to time the caption.
     */
    public void showSceneLabel(String label) {
        sceneLabel = label;
        frameCounter = 0;
        sceneState = 13;
        gameStopped = true;
        eventBlock = true;
        inputEnabled = false;
    }

    /**
     * Puts the player at cell (col, row) by resetting scroll to 0 and walking there in whole-tile
     * steps through tryMove, so the camera ends where normal movement would leave it. With col 3
     * and 16-pixel tiles the loop runs for x = 0, 16 and 32, three steps right. The queue is
     * paused meanwhile.
     */
    public void placePlayer(int col, int row) {
        scriptState = 4;
        scrollY = 0;
        scrollX = 0;
        player.reset();
        player.moveDir = 1;
        int step = player.moveStep;
        player.moveStep = tileW;
        for (int x = 0; x < col * tileW; x += player.moveStep) {
            tryMove(2);
        }
        player.moveStep = tileH;
        for (int y = 0; y < row * tileH; y += player.moveStep) {
            tryMove(3);
        }
        player.moveStep = step;
        scriptState = 3;
    }

    /**
     * Opens the bag as a shop. A throwaway gameMenu is passed to handle with selection 1, which
     * opens the inventory (skipping the equipment grid because inShop is set) and then discards
     * the menu; the shop grid is added afterwards.
     */
    public void openShop() {
        gameMenu = new GridMenu(null, null, 1, 1, 1, 1, 0);
        gameMenu.cursor = 1;
        inShop = true;
        handle(gameMenu, 0, 1);
        shopBuyMenu = buildListMenu(1);
    }

    /**
     * Shows text in a box with at most 4 visible lines and pauses the script until a key press or
     * duration ms closes it. The current scene is kept in prevSceneState for returnFromDialog.
     */
    public void showDialog(String text, int duration, boolean autoScroll) {
        dialogDuration = duration;
        dialogLines = wrapText(text, screenW - 40);
        int visible = dialogLines.length;
        if (visible >= 5) {
            visible = 4;
        }
        dialogBox = new GridMenu(null, dialogLines, 8, (screenH - dialogLines.length * 17) / 2, visible, 1, screenW - 26);
        dialogBox.enabled = false;
        dialogBox.animating = autoScroll;
        dialogBox.setVisible(true);
        dialogBox.centerVertically();
        prevSceneState = sceneState;
        sceneState = 14;
        scriptState = 4;
    }

    /**
     * Turning sound off also stops the sound now playing; the new setting is saved at once.
     */
    public void setSound(boolean on) {
        if (on) {
            settingsData[0] = 1;
        } else {
            settingsData[0] = 0;
            stopSound();
        }
        saveSettings();
    }

    public void setVibra(boolean on) {
        if (on) {
            settingsData[1] = 1;
        } else {
            settingsData[1] = 0;
        }
        saveSettings();
    }

    /**
     * Overwrites record 1, which the constructor creates on first run.
     */
    private void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("ST", true);
            store.setRecord(1, settingsData, 0, settingsData.length);
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Tests whether u can take one step along u.direction and records why not in shared fields;
     * diagonal movement halves the vertical step. The step must keep the unit's box inside the
     * map, or the result is false without blockedFlag and the player loses its target. Nine hitbox
     * points at the new position must then lie on passable cells, or blockedFlag is set with
     * scriptTile holding the failing cell. Last, any other unit within two tiles whose box holds
     * one of five hitbox points blocks the step.
     */
    public boolean canMove(Unit u) {
        scriptTile = -1;
        blockedFlag = false;
        adjacentEnemy = false;
        int hitLeft = u.posX + u.hitX;
        int hitTop = u.posY + u.hitY;
        int nextX = u.posX;
        int nextY = u.posY;
        int step = u.moveStep;
        if (u.moveDir > 4) {
            step /= 2;
        }
        switch (u.direction) {
            case 1:
                hitTop += step;
                nextY += step;
                break;
            case 2:
                hitLeft -= u.moveStep;
                nextX -= u.moveStep;
                break;
            case 3:
                hitTop -= step;
                nextY -= step;
                break;
            case 4:
                hitLeft += u.moveStep;
                nextX += u.moveStep;
                break;
            default:
                break;
        }
        if (nextX >= 0 && nextY >= 0 && nextX + u.width < cols * tileW && nextY + u.height < rows * tileH) {
            // 检查碰撞框的九个点是否都可通行
            int cell = tileIndexAt(hitLeft + u.hitWidth / 2, hitTop);
            scriptTile = cell;
            if (!isPassable(cell)) {
                blockedFlag = true;
                return false;
            }
            cell = tileIndexAt(hitLeft + u.hitWidth / 2, hitTop + u.hitHeight);
            scriptTile = cell;
            if (!isPassable(cell)) {
                blockedFlag = true;
                return false;
            }
            cell = tileIndexAt(hitLeft, hitTop + u.hitHeight / 2);
            scriptTile = cell;
            if (!isPassable(cell)) {
                blockedFlag = true;
                return false;
            }
            cell = tileIndexAt(hitLeft + u.hitWidth, hitTop + u.hitHeight / 2);
            scriptTile = cell;
            if (!isPassable(cell)) {
                blockedFlag = true;
                return false;
            }
            cell = tileIndexAt(hitLeft, hitTop);
            scriptTile = cell;
            if (!isPassable(cell)) {
                blockedFlag = true;
                return false;
            }
            cell = tileIndexAt(hitLeft + u.hitWidth, hitTop);
            scriptTile = cell;
            if (!isPassable(cell)) {
                blockedFlag = true;
                return false;
            }
            cell = tileIndexAt(hitLeft + u.hitWidth, hitTop + u.hitHeight);
            scriptTile = cell;
            if (!isPassable(cell)) {
                blockedFlag = true;
                return false;
            }
            cell = tileIndexAt(hitLeft, hitTop + u.hitHeight);
            scriptTile = cell;
            if (!isPassable(cell)) {
                blockedFlag = true;
                return false;
            }
            cell = tileIndexAt(hitLeft + u.hitWidth / 2, hitTop + u.hitHeight / 2);
            scriptTile = cell;
            if (!isPassable(cell)) {
                blockedFlag = true;
                return false;
            }
            // Unit collision. A monster touching the player (units[0]) while no script runs starts
            // its own script and sets adjacentEnemy, with targetId set to the monster's own id.
            // The player touching a unit targets it and, when no script runs and the unit is
            // interactive, sets its direction from the player's and starts its script.
            int free = 1;
            for (int i = 0; i < units.size(); i++) {
                Unit other = (Unit) units.elementAt(i);
                int dx = Math.abs(other.posX - u.posX) / tileW;
                int dy = Math.abs(other.posY - u.posY) / tileH;
                if (other.id != u.id && dx < 2 && dy < 2) {
                    if (other.hitTest(hitLeft, hitTop)) {
                        free = 0;
                    } else if (other.hitTest(hitLeft + u.hitWidth, hitTop)) {
                        free = 0;
                    } else if (other.hitTest(hitLeft, hitTop + u.hitHeight)) {
                        free = 0;
                    } else if (other.hitTest(hitLeft + u.hitWidth, hitTop + u.hitHeight)) {
                        free = 0;
                    } else if (other.hitTest(hitLeft + u.hitWidth / 2, hitTop + u.hitHeight / 2)) {
                        free = 0;
                    }
                    if (free == 0) {
                        // 怪物碰到玩家
                        if (u.team != 1 && i == 0 && u.interactive && u.hp > 0 && scriptState == 5) {
                            adjacentEnemy = true;
                            targetId = u.id;
                            if (player.hp > 0) {
                                playScript(gamePak, u.script);
                            }
                            scriptState = 3;
                        }
                        // 玩家碰到其他单位
                        if (u.team == 1) {
                            targetId = ((Unit) units.elementAt(i)).id;
                            if (getUnitById(targetId) != null && scriptState == 5 && getUnitById(targetId).interactive) {
                                getUnitById(targetId).setDirection(player.direction);
                                if (player.hp > 0) {
                                    playScript(gamePak, getUnitById(targetId).script);
                                }
                                scriptState = 3;
                            }
                        }
                        return false;
                    }
                }
            }
            return true;
        }
        if (u.id == 0) {
            targetId = -1;
        }
        return false;
    }

    /**
     * Loads the scene tables for a character, then starts a new game or restores a save. Unit,
     * item and skill tables and the HUD art come from gamePak, and the item and skill counts are
     * the 2-byte headers of their tables. A new game gets an empty bag and equipment, skills 0 and
     * 2 at level 1 with the rest locked, and queues /start.s; in both cases /var.s creates the
     * variables first.
     */
    public void loadGame(boolean restore) {
        showSceneLabel("");
        unitData = gamePak.loadEntry("/x.spr");
        player = new Unit(0, 0);
        player.team = 1;
        nextExp = nextLevelExp();
        barImage = gamePak.getImage("/bar.i");
        hudImages = splitImage(gamePak.getImage("/q.i"), hudTileW, hudTileH, -1);
        itemData = gamePak.loadEntry("/arm.g");
        int itemCount = itemData[0] << 8 | itemData[1] & 0xff;
        itemNames = new String[itemCount];
        itemDescs = new String[itemCount];
        loadStringTable("/arm.ini", itemCount, itemNames, itemDescs);
        skillData = gamePak.loadEntry("/sk.g");
        int skillCount = skillData[0] << 8 | skillData[1] & 0xff;
        skillNames = new String[skillCount];
        skillDescs = new String[skillCount];
        loadStringTable("/sk.ini", skillCount, skillNames, skillDescs);
        scrollY = 0;
        scrollX = 0;
        questStep = -1;
        returnRow = -1;
        returnCol = -1;
        skillLevels = new byte[skillNames.length];
        bagItems = new byte[30];
        for (int i = 0; i < bagItems.length; i++) {
            bagItems[i] = -1;
        }
        for (int i = 0; i < equipItems.length; i++) {
            equipItems[i] = -1;
        }
        for (int i = 1; i < skillNames.length; i++) {
            skillLevels[i] = -1;
        }
        skillLevels[0] = 1;
        skillLevels[2] = 1;
        selectedSkill = 2;
        player.skillId = selectedSkill;
        skillIcon = splitImage(menuPak.getImage("/mf.i"), 12, 12, player.skillId)[0];
        sceneState = 13;
        refreshScreen();
        loadScripts();
        // Restore: the save is read in saveProgress order, the saved position is stashed for
        // finishMapMove, and two lines are queued so that the following frames open the scene
        // archive ("M") and jump into the saved map script ("6").
        if (restore) {
            try {
                RecordStore store = RecordStore.openRecordStore("S" + selectedSlot, true);
                if (store.getNumRecords() <= 0) {
                    scriptState = 3;
                    store.closeRecordStore();
                    return;
                }
                scriptState = 5;
                pendingScript.removeAllElements();
                loadedPak = " ";
                showSceneLabel("");
                refreshScreen();
                byte[] record = store.getRecord(1);
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bytes);
                short variableCount = in.readShort();
                for (int i = 0; i < variableCount; i++) {
                    ((Variable) variables.elementAt(i)).value = in.readInt();
                }
                scrollX = in.readShort();
                scrollY = in.readShort();
                player.level = in.readShort();
                player.exp = in.readInt();
                player.gold = in.readInt();
                nextExp = in.readInt();
                player.hp = in.readInt();
                player.maxHp = in.readInt();
                player.mana = in.readInt();
                player.maxMana = in.readInt();
                player.attack = in.readInt();
                player.defense = in.readInt();
                player.hitRate = in.readInt();
                player.posX = in.readShort();
                player.posY = in.readShort();
                player.screenX = in.readShort();
                player.screenY = in.readShort();
                player.direction = in.readByte();
                player.stamina = in.readInt();
                player.maxStamina = in.readInt();
                player.statPoints = in.readShort();
                player.skillPoints = in.readShort();
                player.strength = in.readShort();
                player.agility = in.readShort();
                player.vitality = in.readShort();
                player.energy = in.readShort();
                questStep = in.readByte();
                for (int i = 0; i < skillLevels.length; i++) {
                    skillLevels[i] = in.readByte();
                }
                for (int i = 0; i < 30; i++) {
                    bagItems[i] = in.readByte();
                }
                for (int i = 0; i < equipItems.length; i++) {
                    equipItems[i] = in.readByte();
                }
                // Strings are prefixed by a one-byte length, as saveProgress writes them.
                byte[] pakBytes = new byte[in.readByte()];
                in.read(pakBytes);
                mapPak = new String(pakBytes);
                byte[] scriptBytes = new byte[in.readByte()];
                in.read(scriptBytes);
                String script = new String(scriptBytes);
                savedScrollX = scrollX;
                savedScrollY = scrollY;
                savedX = player.posX;
                savedY = player.posY;
                savedScreenX = player.screenX;
                savedScreenY = player.screenY;
                savedFacing = player.direction;
                returnCol = in.readShort();
                returnRow = in.readShort();
                questStep = in.readByte();
                byte[] returnPakBytes = new byte[in.readByte()];
                in.read(returnPakBytes);
                returnPak = new String(returnPakBytes);
                byte[] returnScriptBytes = new byte[in.readByte()];
                in.read(returnScriptBytes);
                returnScript = new String(returnScriptBytes);
                scriptLineIdx = 0;
                appendQueue("M" + mapPak);
                appendQueue("6" + script);
                in.close();
                store.closeRecordStore();
            } catch (Exception e) {}
            System.gc();
            scriptState = 3;
            return;
        }
        playScript(menuPak, "/start.s");
        scriptState = 3;
    }

    /**
     * Vibrates for 100 ms when vibration is on; device errors are ignored.
     */
    private void vibrate() {
        if (settingsData[1] == 0) {
            return;
        }
        try {
            DeviceControl.startVibra(100, 100L);
        } catch (Exception e) {}
    }

    public static void stopSound() {
        if (sound != null) {
            sound.stop();
        }
    }

    /**
     * Sum of the character widths, the same measure wrapText uses.
     */
    public static int textWidth(String text, Font font) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += font.charWidth(text.charAt(i));
        }
        return width;
    }

    /**
     * Rebuilds entries 1 and 2 as their base label followed by on or off, taken from settingsData.
     */
    public void refreshSettingsLabels() {
        String soundLabel = onOffLabels[0];
        if (settingsData[0] == 0) {
            soundLabel = onOffLabels[1];
        }
        settingsList.labels[1] = settingsMenu[1] + soundLabel;
        String vibraLabel = onOffLabels[0];
        if (settingsData[1] == 0) {
            vibraLabel = onOffLabels[1];
        }
        settingsList.labels[2] = settingsMenu[2] + vibraLabel;
    }

    /**
     * Returns 0 for null or non-numeric text, so a missing script number reads as 0.
     */
    public static int parseInt(String text) {
        try {
            return Integer.valueOf(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * sign 1 applies an item and -1 undoes it. Consumables (field 1 == 0) add to current hp, mana
     * and stamina through the capping add methods, while equipment changes the maxima. Attack,
     * defense and hit rate change either way, with hit rate capped at 100.
     */
    private void applyItemStats(int itemId, int sign) {
        // 消耗品回复当前值，装备提升上限
        if (itemValue(itemId, 1) == 0) {
            addHealth(sign * itemValue(itemId, 4));
            addMana(sign * itemValue(itemId, 5));
            addStamina(sign * itemValue(itemId, 9));
        } else {
            player.maxHp += sign * itemValue(itemId, 4);
            player.maxMana += sign * itemValue(itemId, 5);
            player.maxStamina += sign * itemValue(itemId, 9);
        }
        player.attack += sign * itemValue(itemId, 6);
        player.defense += sign * itemValue(itemId, 7);
        player.hitRate += sign * itemValue(itemId, 8);
        if (player.hitRate > 100) {
            player.hitRate = 100;
        }
    }
}
