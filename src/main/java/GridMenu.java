/*
 * Shows a scrolling grid of icon or text cells inside a panel and moves a cursor over them in
 * response to key codes. A constructor calls init to fix the grid size, update advances a pixel
 * scroll while animating is set, draw paints the visible rows starting at scrollRow, and handleKey
 * moves cursor and scrollRow together and reports confirm or edge moves through the static
 * handler. The static focusedMenu is shared by all instances, so only the menu that last called
 * focus draws its icon cursor.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GridMenu {
	/**
	 * Set by focus; draw highlights an icon cell only in the menu equal to this field.
	 */
	public static GridMenu focusedMenu;
	/**
	 * Receives every event passed to fireEvent; while it is null, events are dropped.
	 */
	public static Handler handler;
	public boolean animating;
	public boolean autoCenter;
	public boolean blinking;
	public int cellHeight;
	public int[] cellHeights;
	public int[] cellWidths;
	public int[] cellX;
	public int[] cellY;
	public int cellWidth;
	public int columns;
	public int count;
	public int cellInset;
	public boolean enabled;
	public int frameTick;
	public Image[] icons;
	public byte labelAlign;
	public String[] labels;
	public int cursor;
	public int highlightColor;
	public String[] overlays;
	/**
	 * Holds the number of grid rows, not screens: count divided by columns, rounded up in init.
	 */
	public int pageCount;
	public int px;
	public int py;
	public int blinkTick;
	/**
	 * Pixel offset inside the current row while animating; update raises it by one per call and
	 * draw subtracts it from each cell's y.
	 */
	public int scrollOffset;
	/**
	 * Index of the first row drawn; handleKey changes it to keep the cursor's row in view.
	 */
	public int scrollRow;
	public boolean showBackground;
	public boolean visible;
	public int visibleRows;
	public String[] captionLines;
	/**
	 * When true, moving past the left or right edge fires an event instead of jumping, and moving
	 * past the top or bottom does nothing.
	 */
	public boolean wrap;

	/**
	 * The cursor starts at -1 and this constructor neither resets nor focuses, so no cell is
	 * selected until reset is called.
	 */
	public GridMenu(Image[] icons, int originX, int originY, int visibleRows, int columns) {
		this.cursor = -1;
		this.enabled = true;
		this.showBackground = true;
		this.captionLines = null;
		this.highlightColor = 7500402;
		this.cellInset = 2;
		this.autoCenter = true;
		this.icons = icons;
		init(this.icons.length, originX, originY, visibleRows, columns);
	}

	public GridMenu(String caption, String[] labels, int originX, int originY, int visibleRows, int columns, int cellWidth) {
		this.cursor = -1;
		this.enabled = true;
		this.showBackground = true;
		this.captionLines = null;
		this.highlightColor = 7500402;
		this.cellInset = 2;
		this.autoCenter = true;
		this.labels = labels;
		int i = 0;
		if (this.labels != null) {
			i = this.labels.length;
		}

		init(i, originX, originY, visibleRows, columns);
		// Set after init because init overwrites cellWidth with 35, and before the caption is
		// wrapped because the wrap width comes from getPanelWidth.
		this.cellWidth = cellWidth;
		if (caption != null) {
			this.captionLines = GameCanvas.wrapText(caption, getPanelWidth() - 16);
		}

		// Leaves the cursor on the first cell and makes this menu the one that shows its cursor.
		reset();
		focus();
	}

	/**
	 * Each call moves one pixel; after cellHeight calls a whole row has passed. Scrolling stops
	 * once scrollRow reaches pageCount - visibleRows, e.g. 10 rows with 4 visible stops at row 6.
	 */
	public void update() {
		if (this.animating && this.scrollRow < this.pageCount - this.visibleRows) {
			this.scrollOffset++;
			if (this.scrollOffset >= this.cellHeight) {
				this.scrollOffset = 0;
				this.scrollRow++;
				this.frameTick = 0;
			}
		}

	}

	private void init(int count, int originX, int originY, int visibleRows, int columns) {
		this.px = originX;
		this.py = originY;
		this.visibleRows = visibleRows;
		this.columns = columns;
		this.cellWidth = 35;
		this.cellHeight = 16;
		this.count = count;
		this.pageCount = this.count / this.columns;
		// Rounds up: count 7 with 3 columns gives 2, and since 2 * 3 < 7 it becomes 3 rows.
		if (this.pageCount * this.columns < this.count) {
			this.pageCount++;
		}

	}

	/**
	 * Callers pass 0 on confirm with the selected index, and -1 or -2 with selection 0 when a wrap
	 * move leaves the left or right edge.
	 */
	public final void fireEvent(int event, int selection) {
		if (handler != null) {
			handler.handle(this, event, selection);
		}

	}

	public void draw(Graphics g) {
		if (this.visible) {
			// blinkTick climbs by 70 per draw and restarts after 10000; the blink colour takes
			// blinkTick % 255 for both red and green.
			this.blinkTick += 70;
			if (this.blinkTick > 10000) {
				this.blinkTick = 0;
			}

			int captionHeight = 0;
			if (this.captionLines != null) {
				// Caption band is 2 pixels plus 14 per line, while the lines themselves are drawn
				// 13 pixels apart.
				captionHeight = 2 + (this.captionLines.length * 14);
			}

			if (this.showBackground) {
				int bottomMargin = 8;
				if (this.visibleRows == 0 || this.columns == 0 || this.labels == null) {
					bottomMargin = 6;
				}

				GameCanvas.drawPanel(g, this.px - 2, this.py - 2, 12 + (this.cellWidth * this.columns), 6 + ((this.cellHeight * this.visibleRows) + bottomMargin + captionHeight));
			}

			if (this.captionLines != null) {
				g.setColor(16776960);

				for (int i = 0; i < this.captionLines.length; i++) {
					g.drawString(this.captionLines[i], this.px + 8, (this.py + 5) + (i * 13), Graphics.TOP | Graphics.LEFT);
				}
			}

			if (this.animating) {
				// While animating, clipping to the panel interior hides the partly scrolled rows;
				// the clip is reset to the whole screen after the loop.
				g.setClip(this.px + 3, this.py + 3, getPanelWidth() - 6, getPanelHeight() - 6);
			}

			int k = 0;

			for (int row = this.scrollRow; row < this.scrollRow + this.visibleRows; row++) {
				for (int j = 0; j < this.columns; j++) {
					int x = this.px + (this.cellWidth * j);
					int y = this.py + (this.cellHeight * (row - this.scrollRow));
					// Row-major item index: with 3 columns, row 2 and column 1 give item 7.
					k = (this.columns * row) + j;
					if (this.icons != null && k < this.icons.length) {
						// Without setCellLayout, icons sit on a regular cellWidth by cellHeight
						// grid, moved down by the caption and up by scrollOffset; otherwise
						// positions come from the cellX, cellY, cellWidths and cellHeights arrays,
						// indexed by row.
						if (this.cellX == null) {
							g.setColor(0);
							g.fillRect(x + 5, (y + captionHeight) - this.scrollOffset + 5, this.cellWidth - this.cellInset, this.cellHeight - this.cellInset);
							if (this.icons[k] != null) {
								GameCanvas.drawImageSafe(g, this.icons[k], x + 5 + ((this.cellWidth - this.icons[k].getWidth()) - 1) / 2, ((y + captionHeight) - this.scrollOffset) + 5 + ((this.cellHeight - this.icons[k].getHeight()) - 1) / 2);
							}

							if (this.cursor == k && focusedMenu == this) {
								if (this.blinking) {
									g.setColor(this.blinkTick % 255, this.blinkTick % 255, 0);
								} else {
									g.setColor(16776960);
								}

								g.drawRoundRect(x + 4, (y + captionHeight) - this.scrollOffset + 4, this.cellWidth - 1, this.cellHeight - 1, 3, 3);
							}
						} else {
							if (this.icons[k] != null) {
								GameCanvas.drawImageSafe(g, this.icons[k], 1 + this.cellX[row] + ((this.cellWidths[row] - this.icons[k].getWidth()) - 1) / 2, 1 + this.cellY[row] + (this.cellHeights[row] - this.icons[k].getHeight()) / 2);
							}

							if (this.cursor == k && focusedMenu == this) {
								if (this.blinking) {
									g.setColor(this.blinkTick % 255, this.blinkTick % 255, 0);
									g.drawRoundRect(this.cellX[row] - 1, this.cellY[row] - 1, this.cellWidths[row] + 2, this.cellHeights[row] + 2, 3, 3);
								} else {
									g.setColor(16776960);
								}

								g.drawRoundRect(this.cellX[row], this.cellY[row], this.cellWidths[row], this.cellHeights[row], 3, 3);
							}
						}
					}

					if (this.labels != null) {
						int labelOffset = 0;
						g.setColor(0);
						if (this.labelAlign == 1 && k < this.labels.length) {
							// Centres the label across the full panel width: cellWidth 80, one
							// column and text 40 wide give (80 - 40) / 2 - 5 = 15.
							labelOffset = ((this.cellWidth * this.columns) - GameCanvas.textWidth(this.labels[k], GameCanvas.smallFont)) / 2 - 5;
						}

						// Shadow first, then the label itself one pixel up and left.
						if (k < this.labels.length) {
							g.drawString(this.labels[k], (x + 9) + labelOffset + 1, (y + captionHeight) - this.scrollOffset + 6, Graphics.TOP | Graphics.LEFT);
						}

						// The cursor's label, and every label of a disabled menu, uses a fixed
						// colour in place of highlightColor.
						if (this.cursor == k) {
							g.setColor(16777215);
						} else {
							g.setColor(this.highlightColor);
						}

						if (!this.enabled) {
							g.setColor(16777215);
						}

						if (k < this.labels.length) {
							g.drawString(this.labels[k], x + 9 + labelOffset, (y + captionHeight) - this.scrollOffset + 5, Graphics.TOP | Graphics.LEFT);
						}
					}

					// The cursor cell's overlay text is drawn 16 pixels above the cell's top edge.
					if (this.cursor == k && this.overlays != null) {
						GameCanvas.drawOutlinedText(g, this.overlays[k], x, (y + captionHeight) - 16, 0, 16777215);
					}
				}
			}

			g.setClip(0, 0, GameCanvas.screenW, GameCanvas.screenH);
		}
	}

	/**
	 * Cell rows plus 14 pixels per caption line plus 16; centerVertically and the animation clip
	 * in draw both use it.
	 */
	public int getPanelHeight() {
		int captionHeight = 0;
		if (this.captionLines != null) {
			captionHeight = this.captionLines.length * 14;
		}
		return (this.cellHeight * this.visibleRows) + captionHeight + 16;
	}

	/**
	 * The right key can take the cursor past the last item when the last row is partly filled:
	 * count 7 with 3 columns lets the cursor reach 8, and cursor 7 or 8 returns -1.
	 */
	public int getSelectedIndex() {
		if (this.count <= 0 || this.cursor >= this.count) {
			return -1;
		}
		return this.cursor;
	}

	public int getPanelWidth() {
		return (this.cellWidth * this.columns) + 8;
	}

	public void reset() {
		this.scrollRow = 0;
		this.cursor = 0;
	}

	public boolean isFocused() {
		return focusedMenu == this;
	}

	public void handleKey(int keyCode) {
		if (this.enabled) {
			if (GameCanvas.isConfirmKey(keyCode) && (getSelectedIndex() >= 0 || getSelectedIndex() < this.count)) {
				fireEvent(0, getSelectedIndex());
			}

			switch (keyCode) {
				case Canvas.KEY_NUM2:
				case -1:
					if (this.pageCount > 1) {
						// Scrolls up only when the cursor's row sits in the upper half of the
						// view: 4 visible rows, scrollRow 3 and cursor row 5 give 2 <= 2, so
						// scrollRow becomes 2.
						if (this.scrollRow > 0 && (this.cursor / this.columns) - this.scrollRow <= this.visibleRows / 2) {
							this.scrollRow--;
						}

						if (this.cursor >= this.columns) {
							this.cursor -= this.columns;
							return;
						} else if (!this.wrap) {
							// Without wrap, moving up from the top row jumps to the last cell.
							this.cursor = this.count - 1;
							if (this.visibleRows > this.pageCount) {
								this.scrollRow = 0;
								return;
							} else {
								this.scrollRow = this.pageCount - this.visibleRows;
								return;
							}
						} else {
							return;
						}
					}
					return;
				case Canvas.KEY_NUM4:
				case -3:
					// Horizontal moves need at least two columns, just as vertical moves need at
					// least two rows.
					if (this.columns > 1) {
						if (this.cursor == 0 && this.wrap) {
							fireEvent(-1, 0);
						}

						if (this.cursor >= 1) {
							this.cursor--;
							// With wrap, stepping back from column 0 would land in the previous
							// row's last column, so the step is undone and -1 is fired.
							if (this.wrap && this.cursor % this.columns == this.columns - 1) {
								this.cursor++;
								fireEvent(-1, 0);
								return;
							}
							return;
						}
						if (!this.wrap) {
							this.cursor = this.count - 1;
							// Math.max keeps scrollRow at 0 when every row fits on screen.
							this.scrollRow = Math.max(0, this.pageCount - this.visibleRows);
						}
					}
					return;
				case Canvas.KEY_NUM6:
				case -4:
					if (this.columns > 1) {
						// The limit is the last slot of the last row, which can lie past count.
						if (this.cursor < (this.pageCount * this.columns) - 1) {
							this.cursor++;
							if (this.wrap && this.cursor % this.columns == 0) {
								this.cursor--;
								fireEvent(-2, 0);
								return;
							}
							return;
						}
						if (!this.wrap) {
							this.cursor = 0;
							this.scrollRow = 0;
						}
					}
					return;
				case Canvas.KEY_NUM8:
				case -2:
					if (this.pageCount > 1) {
						// Scrolls down only when rows remain below the view and the cursor's row
						// is at or below the middle of it.
						if (this.pageCount - this.scrollRow > this.visibleRows && (this.cursor / this.columns) - this.scrollRow >= this.visibleRows / 2) {
							this.scrollRow++;
						}

						if (this.cursor < (this.pageCount - 1) * this.columns) {
							this.cursor += this.columns;
							return;
						} else if (!this.wrap) {
							this.cursor = 0;
							this.scrollRow = 0;
							return;
						} else {
							return;
						}
					}
					return;
				default:
					return;
			}
		}
	}

	public void focus() {
		focusedMenu = this;
		setVisible(true);
	}

	public void centerVertically() {
		// Example: screenH 320 and a panel 96 high give py = 112.
		this.py = (GameCanvas.screenH - getPanelHeight()) / 2;
	}

	public void setCellLayout(int[] cellX, int[] cellY, int[] cellWidths, int[] cellHeights) {
		this.cellX = cellX;
		this.cellY = cellY;
		this.cellWidths = cellWidths;
		this.cellHeights = cellHeights;
	}

	public void centerHorizontally() {
		this.px = (GameCanvas.screenW - getPanelWidth()) / 2;
	}

	public void setVisible(boolean visible) {
		// Recentres on every show or hide, so a changed cellWidth or column count is picked up.
		if (this.autoCenter) {
			centerHorizontally();
		}
		this.visible = visible;
	}
}
