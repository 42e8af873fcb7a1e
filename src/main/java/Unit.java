/*
 * Models one on-screen character, built from a fixed-size record in GameCanvas.unitData or copied
 * from another unit. Each frame, update advances the action and health-bar timers, and step and
 * moveWithin change position and walking frame. draw renders a shadow, a health bar and a sprite
 * frame chosen by animState, animType and direction, while drawText draws any message set by
 * showText. startAction begins a timed action that can call the game's attack at once. setFacing
 * sets a short sprite offset that draw applies during the first draws of an action.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Unit {
    //原始数据位置
    public int dataPos;
    private boolean showingText;
    /**
     * Two cardinal directions set by setDirection for diagonals 5 to 8; directions 1 to 4 leave
     * earlier values in place.
     */
    public byte[] diagonalDirs;
    public String[] textLines;
    /**
     * textTimer grows by frameMs on each draw while text shows, and draw hides the text once it
     * passes textDuration.
     */
    public int textTimer, textDuration;
    public String script;
    public boolean active, enabled, interactive;
    public int width, height;
    public int id = 0;
    public String deathScript;
    public String imageName;
    /**
     * Above 4, vertical steps in step and moveWithin are halved.
     */
    public int moveDir;
    public int hitX;
    public int hitY;
    public int hitWidth;
    public int hitHeight;
    public int level;
    public int mana = 100;
    public int attack;
    public int hp;
    public int maxHp;
    public int animState;
    public int animType;
    /**
     * Draws since the last startAction; draw uses it for lunge offsets and frame alternation, and
     * step uses it to pace walk frames.
     */
    public long ticks;
    public byte direction; //1上,2右,3下,4左
    /**
     * Lunge offset set by setFacing, applied by draw only in the first draws of an action.
     */
    public byte offsetX, offsetY;
    public int moveStep, exp;
    public Image[] frames;
    public int frameIndex, frameCount, frameTick;
    public int gold, defense, statPoints;
    public int skillPoints;
    public int maxMana = 100;
    public int energy = 100;
    public int maxStamina = 300;
    public int stamina = 100;
    public int hitRate = 70;
    public int strength;
    public int skillId;
    /**
     * Position at the previous draw; a change makes draw alternate frames.
     */
    public int lastX, lastY;
    public int agility;
    public int team;
    public int vitality;
    /**
     * Starts at 2000 so no health bar shows; resetTimer sets it to 0, and draw shows the bar until
     * update has added 1000 ms.
     */
    public int timer;
    public int acting = 0;
    public byte action = 0;
    public int actionEnd, actionElapsed;
    /**
     * screenX/screenY change only in moveWithin and reset, while posX/posY are the map position
     * used for drawing and hit tests.
     */
    public int screenY, screenX;
    public int posX, posY;
    /**
     * Copies team, position, hit box, step size and facing only; stats, size, frames and scripts
     * stay at defaults, and timer 2000 keeps the health bar hidden.
     */
    public Unit(Unit unit) {
        diagonalDirs = new byte[2];
        timer = 2000;
        team = unit.team;
        posX = unit.posX;
        posY = unit.posY;
        hitX = unit.hitX;
        hitY = unit.hitY;
        hitWidth = unit.hitWidth;
        hitHeight = unit.hitHeight;
        moveStep = unit.moveStep;
        direction = unit.direction;
    }

    public void startAction(byte type, int time) {
        // Refused while an action runs; update clears action once actionElapsed reaches actionEnd,
        // after which a new one is accepted.
        if (action != 0 || actionElapsed < actionEnd)
            return;
        action = type;
        actionEnd = time;
        actionElapsed = 0;
        // Resetting ticks with acting set makes draw apply the lunge offset for the next few
        // draws.
        acting = 1;
        ticks = 0;

        // do initial action based on type
        switch (action) {
            case 1:
                MainMidlet.game.attack(this);
                break;

            // Type 3 spends mana only when more than the cost remains; on failure it shows a
            // message but may still attack.
            case 3:
                int manaCost = GameCanvas.skillValue(skillId, 5);
                if (mana > manaCost) {
                    // The particle effect depends on GameCanvas.selectedSkill, while the mana cost
                    // and the attack use this unit's skillId.
                    if (GameCanvas.skillValue(GameCanvas.selectedSkill, 1)  == 2) {
                        ParticleEffect effect = new ParticleEffect((byte) 0, this, MainMidlet.game, posX, posY);
                        GameCanvas.particles.addElement(effect);
                    }

                    mana -= manaCost;
                } else
                    showText("魔法不足", 500);
                if (GameCanvas.skillValue(skillId, 1) == 1)
                    MainMidlet.game.attack(this);
                break;
        }
    }

    public boolean hitTest(int x, int y) {
        // Bounds are inclusive: posX 100, hitX 4 and hitWidth 16 accept x from 104 to 120;
        // disabled units never hit.
        if (!enabled) return false;

        return x >= posX + hitX && y >= posY + hitY && x <= posX + hitX + hitWidth && y <= posY + hitY + hitHeight;
    }

    public boolean inRange(int x, int y) {
        if (!enabled) return false;

        // Uses the full width and height box from posX, posY rather than the hit box.
        return x >= posX && y >= posY && x <= posX + width && y <= posY + height;
    }

    public void draw(Graphics g, int scrollX, int scrollY) {

        if (showingText) {
            // Text timing advances here, per draw, not in update.
            textTimer += GameCanvas.frameMs;
            if (textTimer > textDuration) {
                hideText();
                textTimer = 0;
                textLines = null;
            }
        }
        ticks++;
        int drawX = posX + scrollX;
        int drawY = posY + scrollY;
        byte offsetDx = 0;
        byte offsetDy = 0;
        // Team 1 keeps the lunge offset for five draws after startAction, other teams for two.
        if (acting == 1 && ticks <= 2 && team != 1) {
            offsetDx = this.offsetX;
            offsetDy = this.offsetY;
        }
        if (acting == 1 && ticks <= 5 && team == 1) {
            offsetDx = this.offsetX;
            offsetDy = this.offsetY;
        }

        g.setColor(0);
        // The shadow ellipse fills the hit box shifted 6 px down and made 3 px shorter.
        g.fillArc(posX + scrollX + hitX, posY + scrollY + hitY + 6, hitWidth, hitHeight - 3, 0, 360);

        // 血条
        if (timer >= 0 && timer < 1000) {
            // The bar is 20 px wide and centered over the unit: width 16 starts it 2 px left of
            // drawX, and hp 30 of maxHp 120 fills 30 * 20 / 120 = 5 px.
            int x = drawX - (20 - width) / 2;
            int y = drawY - 3;
            // 20长度
            g.setColor(0xff0000);
            g.fillRect(x, y, hp * 20 / maxHp, 3);
            g.setColor(0);
            // The border sits one pixel outside the 20 x 3 bar.
            g.drawRect(x - 1, y - 1, 21, 4);
        }

        // alternate frames while the position changes
        int frameAlt = 0;
        if (lastX != posX || lastY != posY) {
            // While the unit moves, frameAlt alternates 0 and 1 with ticks.
            frameAlt = (int) (ticks % 2);
        }
        int mirrorFlag = 0;
        int dirIndex = 0;
        switch (animState) {
            case 1:
                switch (animType) {
                    // Ten-frame sprites in two rows of five, with frameAlt picking the row;
                    // directions 4, 6 and 8 mirror the frames of 2, 5 and 7, and team 1 shows a
                    // fixed frame during the first two draws of an action.
                    case 8:
                        switch (direction) {
                            case 1 -> {
                                dirIndex = frameAlt * 5 + 0;
                                if (team == 1 && ticks <= 2 && acting == 1) dirIndex = 5;
                            }
                            case 2 -> {
                                dirIndex = frameAlt * 5 + 1;
                                if (team == 1 && ticks <= 2 && acting == 1) dirIndex = 3;
                            }
                            case 3 -> {
                                dirIndex = frameAlt * 5 + 2;
                                if (team == 1 && ticks <= 2 && acting == 1) dirIndex = 4;
                            }
                            case 4 -> {
                                dirIndex = frameAlt * 5 + 1;
                                mirrorFlag = GameCanvas.flipHorizontal;
                                if (team == 1 && ticks <= 2 && acting == 1) dirIndex = 3;
                            }
                            case 5 -> {
                                dirIndex = frameAlt * 5 + 4;
                                if (team == 1 && ticks <= 2 && acting == 1) dirIndex = 1;
                            }
                            case 6 -> {
                                dirIndex = frameAlt * 5 + 4;
                                mirrorFlag = GameCanvas.flipHorizontal;
                                if (team == 1 && ticks <= 2 && acting == 1) dirIndex = 9;
                            }
                            case 7 -> {
                                dirIndex = frameAlt * 5 + 3;
                                if (team == 1 && ticks <= 2 && acting == 1) dirIndex = 5;
                            }
                            case 8 -> {
                                dirIndex = frameAlt * 5 + 3;
                                mirrorFlag = GameCanvas.flipHorizontal;
                                if (team == 1 && ticks <= 2 && acting == 1) dirIndex = 0;
                            }
                        }
                        GameCanvas.drawImageAnchored(g, frames[dirIndex], drawX + offsetDx, drawY + offsetDy, mirrorFlag);
                        lastX = posX;
                        lastY = posY;
                        return;
                    // Four-frame sprites: up and down flip every other frame while walking, right
                    // uses frames 1 and 2, and left mirrors them.
                    case 4:
                        switch (direction) {
                            case 1:
                                dirIndex = 0;
                                mirrorFlag = frameAlt == 0 ? 0 : GameCanvas.flipHorizontal;
                                break;
                            case 2:
                                dirIndex = 1 + frameAlt;
                                break;
                            case 3:
                                dirIndex = 3;
                                mirrorFlag = frameAlt == 0 ? 0 : GameCanvas.flipHorizontal;
                                break;
                            case 4:
                                dirIndex = 1 + frameAlt;
                                mirrorFlag = GameCanvas.flipHorizontal;
                                break;
                        }
                        GameCanvas.drawImageAnchored(g, frames[dirIndex], drawX + offsetDx, drawY + offsetDy, mirrorFlag);
                        lastX = posX;
                        lastY = posY;
                        return;
                    // Other animType values draw nothing but still record the position.
                    default:
                        lastX = posX;
                        lastY = posY;
                        return;
                }
            // animState 1 returns inside every branch of its switch, so it never falls into this
            // case.
            case 0:
                // One row per direction: direction 3, frameCount 4 and frameTick 1 give frame 9;
                // an index past the end uses the last frame.
                frameIndex = (direction - 1) * frameCount + frameTick;
                if (frameIndex >= frames.length) frameIndex = frames.length - 1;
                GameCanvas.drawImageSafe(g, frames[frameIndex], drawX + offsetDx, drawY + offsetDy);
                break;
        }
        lastX = posX;
        lastY = posY;
    }

    public void drawText(Graphics g) {
        if (!showingText) return;
        // Lines stack upward from the unit's top, with 15 px reserved per line though they are
        // drawn 14 px apart.
        int textY = posY + MainMidlet.game.scrollY - textLines.length * 15;
        g.setColor(0);
        for (int i = 0; i < textLines.length; i++) {
            // Centered on screen, then moved halfway toward the unit's center: with screenW 240
            // and the unit centered at screen x 200, text shifts (200 - 120) / 2 = 40 px right.
            int textX = (GameCanvas.screenW - GameCanvas.textWidth(textLines[i], GameCanvas.smallFont)) / 2 //居中
                    + (MainMidlet.game.scrollX + posX + width / 2 - GameCanvas.screenW / 2) / 2;         //对准人物

            GameCanvas.drawOutlinedText(g, textLines[i], textX, textY + i * 14, 0, 0xffff00);
        }
    }

    /**
     * Zeroes both screen and map position, faces up and enables the unit; the record constructor
     * calls it last, so record units start at the origin.
     */
    public void reset() {
        screenY = 0;
        screenX = 0;
        posX = 0;
        posY = 0;
        direction = 1;
        active = true;
        enabled = true;
    }

    public void step(int direction) {
        // The walk frame advances on even ticks and wraps at frameCount.
        if (ticks % 2 == 0) frameTick++;
        if (frameTick >= frameCount) frameTick = 0;

        int speed = moveStep;
        // 降低x2
        if (moveDir > 4) speed = speed / 2;
        // Only vertical moves use the halved speed: moveStep 5 with moveDir 6 moves 2 px
        // vertically and 5 px horizontally.
        switch (direction) {
            case 1 -> posY -= speed;
            case 2 -> posX += moveStep;
            case 3 -> posY += speed;
            case 4 -> posX -= moveStep;
        }
    }

    /**
     * Returns the signed byte, so a stored 0xFC reads as -4.
     */
    private byte readByte() {
        byte result = GameCanvas.unitData[dataPos];
        dataPos++;
        return result;
    }

    private String readName() {
        // Reads a fixed 8-byte field in the default charset; trim drops padding of spaces or zero
        // bytes.
        String result = new String(GameCanvas.unitData, dataPos, 8);
        dataPos += 8;
        result = result.trim();
        if (result.length() > 0) {
            result = "/" + result;  // add prefix for path-from-root if needed
            return result;
        }
        // A blank field gives null, which indexOf maps to -1.
        return null;
    }

    private int readShort() {
        byte high = GameCanvas.unitData[dataPos];
        dataPos++;
        byte low = GameCanvas.unitData[dataPos];
        dataPos++;
        // Big-endian and unsigned, 0 to 65535: bytes 01 2C give 300.
        return ((high & 0xff) << 8 | low & 0xff);
    }

    public void showText(String text, int duration) {
        // Wraps the text to two thirds of the screen width, and draw hides it after duration ms of
        // draws.
        textLines = GameCanvas.wrapText(text, GameCanvas.screenW - GameCanvas.screenW / 3);
        textDuration = duration;
        showingText = true;
    }

    public void hideText() {
        showingText = false;
        // Hiding text lets the script runner go on (scriptState 3).
        GameCanvas.scriptState = 3;
    }

    /**
     * Vertical steps change screenY and horizontal steps change screenX; each bound is checked before
     * stepping.
     */
    public void moveWithin(int dir, int minX, int minY, int maxX, int maxY) {
        int speed = moveStep;

        if (moveDir > 4) speed = speed / 2;
        // Each bound is checked before moving, so one step can pass it: screenX 98, maxX 100 and
        // moveStep 5 end at 103; step then moves posX/posY the same way.
        switch (dir) {
            case 1:
                if (screenY > minY) {
                    screenY -= speed;
                    step(dir);
                }
                break;

            case 2:
                if (screenX < maxX) {
                    screenX += moveStep;
                    step(dir);
                }
                break;

            case 3:
                if (screenY < maxY) {
                    screenY += speed;
                    step(dir);
                }
                break;

            case 4:
                if (screenX > minX) {
                    screenX -= moveStep;
                    step(dir);
                }
                break;
        }
    }

    public void setFacing(int direction) {
        // Offsets are cleared first, so an unknown direction leaves zero offset and the old
        // facing.
        offsetX = 0;
        offsetY = 0;
        switch (direction) {
            case 1:
                this.direction = 1;
                // The offset points against the facing, 2 px for team 1 and 4 px for others;
                // diagonals use 2 px on both axes for every team.
                if (team == 1)
                    offsetY = 2;
                else
                    offsetY = 4;
                break;

            case 2:
                this.direction = 2;
                if (team == 1)
                    offsetX = -2;
                else
                    offsetX = -4;
                break;

            case 3:
                this.direction = 3;
                if (team == 1)
                    offsetY = -2;
                else
                    offsetY = -4;
                break;

            case 4:
                this.direction = 4;
                if (team == 1)
                    offsetX = 2;
                else
                    offsetX = 4;
                break;

            case 5:
                this.direction = 5;
                offsetX = -2;
                offsetY = -2;
                break;

            case 6:
                this.direction = 6;
                offsetX = 2;
                offsetY = -2;
                break;

            case 7:
                this.direction = 7;
                offsetX = -2;
                offsetY = 2;
                break;

            case 8:
                this.direction = 8;
                offsetX = 2;
                offsetY = 2;
                break;
        }
    }

    /**
     * Each direction maps to the reverse facing; diagonals also store two cardinal directions in
     * diagonalDirs.
     */
    public void setDirection(int direction) {
        switch (direction) {
            case 1:
                setFacing(3);
                break;

            case 2:
                setFacing(4);
                break;

            case 3:
                setFacing(1);
                break;

            case 4:
                setFacing(2);
                break;

            case 5:
                setFacing(8);
                diagonalDirs[0] = 1;
                diagonalDirs[1] = 4;
                break;

            case 6:
                setFacing(7);
                diagonalDirs[0] = 1;
                diagonalDirs[1] = 2;
                break;

            case 7:
                setFacing(6);
                diagonalDirs[0] = 3;
                diagonalDirs[1] = 4;
                break;

            case 8:
                setFacing(5);
                diagonalDirs[0] = 3;
                diagonalDirs[1] = 2;
                break;
        }
    }

    public void resetTimer() {
        timer = 0;
    }

    public void update() {
        // Runs once per frame; the action ends once elapsed time reaches actionEnd, which frees
        // startAction.
        actionElapsed += GameCanvas.frameMs;
        timer += GameCanvas.frameMs;
        if (action != 0 && actionElapsed >= actionEnd) {
            action = 0;
            acting = 0;
        }
    }

    /**
     * Fields are read in record order and take 44 bytes: a skipped byte, animState, four shorts,
     * six bytes for size, animation, step and flag, four for the hit box, then three 8-byte names.
     */
    public Unit(int rank, int id) {
        diagonalDirs = new byte[2];
        timer = 2000;
        this.id = id;
        // Each unit record starts after a two-byte header and is unitSize bytes long, so rank 3
        // with unitSize 44 starts at 2 + 3*44 = 134.
        this.dataPos = 2 + rank * GameCanvas.unitSize;
        readByte();
        this.animState = readByte();
        this.hp = readShort();
        this.maxHp = readShort();
        this.attack = readShort();
        this.defense = readShort();
        this.width = readByte();
        this.height = readByte();
        this.animType = readByte();
        this.frameCount = readByte();
        this.moveStep = readByte();
        if (readByte() == 1)
            this.interactive = true;
        this.hitX = readByte();
        this.hitY = readByte();
        this.hitWidth = readByte();
        this.hitHeight = readByte();
        // The hit box is raised 4 px and grown 2 px: hitY 10 and hitHeight 12 become 6 and 14.
        this.hitY -= 4;
        this.hitHeight += 2;
        this.imageName = readName();
        this.script = readName();
        this.deathScript = readName();
        DataPak pak = GameCanvas.gamePak;
        // Sprites not found in gamePak are loaded from menuPak instead.
        if (GameCanvas.gamePak.indexOf(this.imageName) < 0)
            pak = GameCanvas.menuPak;
        this.frames = GameCanvas.cachedImages(pak, this.imageName, this.width, this.height);
        // reset discards any position and leaves the unit facing up and enabled.
        reset();
    }

}
