import javax.microedition.lcdui.Graphics;

/**
 * Menu layouts from pack "/7" and the current menu list. A layout item is kind (0 none, 1 sprite,
 * 2 text), slot, id, x, y, w, h, anchor; a sprite item's id is its frame, a text item's id its
 * palette. In the list layout, item 1 is a row (h = row pitch), 2 the selected row, 3 the
 * highlight behind it and 4 a flagged row; the rows follow item 0.
 */
final class MenuList {
   private static final int HIDDEN = 0x40000000;
   private static final int FLAGGED = 0x80000000;

   public static int[] itemIds;
   public static int rowsShown;
   public static int selection;
   public static int[] savedSelection;

   private static int[][][] layouts;
   private static FontMetrics[] fonts = new FontMetrics[8];
   private static FontMetrics[] sprites = new FontMetrics[8];
   private static int listLayout;
   private static int topRow;
   private static int rowStep;

   static void init() {
      layouts = new int[10][][];
      savedSelection = new int[4];
      listLayout = -1;
   }

   static void load(int n) {
      byte[] b = RenderUtil.readEntry(n);
      int[][] items = new int[b[0] & 0xFF][];
      for (int i = 0, p = 1; i < items.length; i++, p += 13) {
         items[i] = new int[] {b[p] & 0xFF, b[p + 1] & 0xFF, s16(b, p + 2), s16(b, p + 4),
            s16(b, p + 6), s16(b, p + 8), s16(b, p + 10), b[p + 12] & 0xFF, 0};
      }
      layouts[n] = items;
   }

   private static int s16(byte[] b, int p) {
      return (short) (b[p] & 0xFF | b[p + 1] << 8);
   }

   static void setFont(int slot, FontMetrics font) {
      fonts[slot] = font;
   }

   static void setSprite(int slot, FontMetrics sheet) {
      sprites[slot] = sheet;
   }

   static void removeSprite(int slot) {
      sprites[slot] = null;
   }

   /** Starts a list; rows is how many fit on screen, at most the number of ids. */
   static void setItems(int menu, int[] ids, int rows) {
      itemIds = (int[]) ids.clone();
      rowsShown = rows < ids.length ? rows : ids.length;
      selection = menu < 0 ? 0 : savedSelection[menu];
   }

   /** Row pitch of the current list, from its layout unless a screen sets its own. */
   static void setLineHeight(int height) {
      rowStep = height;
   }

   static void setLayout(int menu, int layout, int top) {
      listLayout = layout;
      rowStep = layouts[layout][1][6];
      topRow = top;
      while (skipped(selection)) {
         selection = (selection + 1) % itemIds.length;
      }
   }

   /** true hides the item; false keeps it shown but flagged, so the cursor passes over it. */
   static void setItemFlag(int id, boolean hide) {
      for (int i = 0; i < itemIds.length; i++) {
         if ((itemIds[i] & 0x0FFFFFFF) == id) {
            itemIds[i] |= hide ? HIDDEN : FLAGGED;
         }
      }
   }

   private static boolean skipped(int i) {
      return (itemIds[i] & (HIDDEN | FLAGGED)) != 0;
   }

   static void updateSelection() {
      int step = GameEngine.isKeyHeld(1028) ? -1 : GameEngine.isKeyHeld(2304) ? 1 : 0;
      if (step != 0) {
         do {
            selection = (selection + step + itemIds.length) % itemIds.length;
         } while (skipped(selection));
      }
   }

   static int selectedItem() {
      return itemIds[selection] & 0x0FFFFFFF;
   }

   static void resetMenu(int menu) {
      savedSelection[menu] = 0;
   }

   static void setItemFrame(int layout, int item, int frame) {
      layouts[layout][item][2] = frame;
   }

   /** -1 leaves the item out when its layout is drawn. */
   static void setItemState(int layout, int item, int state) {
      layouts[layout][item][8] = state;
   }

   static int getItemX(int layout, int item) {
      return layouts[layout][item][3];
   }

   static int getItemY(int layout, int item) {
      return layouts[layout][item][4];
   }

   static int getItemWidth(int layout, int item) {
      return layouts[layout][item][5];
   }

   static int getItemHeight(int layout, int item) {
      return layouts[layout][item][6];
   }

   static int getItemTop(int layout, int item) {
      int[] it = layouts[layout][item];
      return it[4] - ((it[7] & Graphics.VCENTER) != 0 ? it[6] / 2 : (it[7] & Graphics.BOTTOM) != 0 ? it[6] : 0);
   }

   static void drawItem(int layout, int item, int dx, int dy) {
      drawItemFrame(layout, item, layouts[layout][item][2], dx, dy);
   }

   static void drawItemFrame(int layout, int item, int frame, int dx, int dy) {
      int[] it = layouts[layout][item];
      if (it[0] == 1 && sprites[it[1]] != null) {
         int left = it[3] - ((it[7] & Graphics.HCENTER) != 0 ? it[5] / 2 : (it[7] & Graphics.RIGHT) != 0 ? it[5] : 0);
         sprites[it[1]].drawFrameAt(RenderUtil.graphics, frame, left + dx, getItemTop(layout, item) + dy, 0);
      }
   }

   /** A palette below 0 keeps the item's own. */
   static void drawItemText(String text, int layout, int item, int dx, int dy, int palette) {
      int[] it = layouts[layout][item];
      fonts[it[1]].setPalette(palette < 0 ? it[2] : palette);
      fonts[it[1]].drawString(RenderUtil.graphics, text, it[3] + dx, it[4] + dy, it[7]);
   }

   static void drawTitle(int textId, int layout, int item, int dx, int dy) {
      drawItemText(GameEngine.getText(textId), layout, item, dx, dy, -1);
   }

   /** Draws the layout's shown sprites, or for the list layout item 0 and the visible rows. */
   static void drawSection(int layout) {
      int[][] items = layouts[layout];
      if (layout != listLayout) {
         for (int i = 0; i < items.length; i++) {
            if (items[i][8] >= 0) {
               drawItem(layout, i, 0, 0);
            }
         }
         return;
      }
      drawItem(layout, 0, 0, 0);
      int pos = 0;
      for (int i = 0; i < selection; i++) {
         if ((itemIds[i] & HIDDEN) == 0) {
            pos++;
         }
      }
      if (pos < topRow) {
         topRow = pos;
      } else if (pos >= topRow + rowsShown) {
         topRow = pos - rowsShown + 1;
      }
      pos = 0;
      for (int i = 0; i < itemIds.length; i++) {
         if ((itemIds[i] & HIDDEN) != 0) {
            continue;
         }
         int row = pos++ - topRow;
         if (row >= 0 && row < rowsShown) {
            int dy = row * rowStep;
            if (i == selection) {
               drawItem(layout, 3, 0, dy);
            }
            drawItemText(GameEngine.getText(itemIds[i] & 0x0FFFFFFF), layout,
               i == selection ? 2 : (itemIds[i] & FLAGGED) != 0 ? 4 : 1, 0, dy, -1);
         }
      }
      // The list is drawn last on its screen, so the engine's 300 ms menu fade darkens it all.
      if (GameEngine.elapsedMs < 300) {
         RenderUtil.fillOverlay((int) (300 - GameEngine.elapsedMs) * 255 / 300 << 24);
      }
   }
}
