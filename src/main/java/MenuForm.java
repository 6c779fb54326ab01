/*
 * Builds and runs menu screens. createScreen lays out menus 0 to 7 from string ids, then hands the
 * result to the GameFlow listener's initMenu. Each entry is a MenuItem in items and an int[] at
 * the same index in entries. insertEntry keeps the selection on the same entry as indices shift,
 * and selects the first selectable entry added when none was selectable. Keys move the selection,
 * scroll the list or press a soft key. Choosing asks the listener's allowMenuItem first, then
 * opens another menu or dispatches the event.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu screen: an optional title, a list of entries (selectable choices, check entries or plain
 * content) that scrolls when it is taller than the screen, and two soft keys.
 * Event 1 (on a soft key or an entry) opens MenuForm.createScreen(menu) here; event -1 on a soft
 * key chooses the selected entry; any other event goes to DisplayManager.dispatch(event, this).
 */
public final class MenuForm extends ScreenBase {

    /**
     * Sprite drawn centred above the list while it is scrolled down; 0 or less hides it.
     */
    public static int softKeyLeft;
    /**
     * Sprite drawn in the soft-key bar while more of the list lies below the window; 0 or less
     * hides it.
     */
    public static int softKeyRight;
    /**
     * Optional; while it is null, menus get no initMenu, background or allowMenuItem check.
     */
    private static GameFlow listener;

    private static final int STATIC = -100;   // event of an entry that cannot be selected
    private static final int BOX = 8;         // check box size
    private static final int SPACING = 4;
    /**
     * Height of the soft-key bar, which DisplayManager labels in this font, plus 2; the list
     * window stops above it.
     */
    private static final int BAR = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 2;

    /**
     * Starts 10 pixels inside each screen edge; items are wrapped to the width current when they
     * are created.
     */
    public int itemWidth;
    /**
     * Index into entries; choose and the highlight act on it only when that entry is selectable.
     */
    public int selected;

    /**
     * The menu id from createScreen, passed to the listener's paintBackground.
     */
    private final int mode;
    private MenuItem title;
    private int scroll;
    private final Vector items = new Vector();
    private final Vector entries = new Vector();   // int[]{event, menu, check state or -1}
    private final int[][] softKeys = new int[2][];  // {event, menu} or null

    public MenuForm(String title, int mode) {
        this.mode = mode;
        itemWidth = screenWidth - 20;
        setTitle(title, -1);
    }

    public static void setListener(GameFlow flow) {
        listener = flow;
    }

    /**
     * An id outside 0 to 7 throws at the titles table. addEntry takes text, event, menu and check,
     * and add takes slot, label, event and menu; event 1 opens that menu, and a soft key with
     * event -1 chooses the selection.
     */
    public static MenuForm createScreen(int id) {
        // -1 means the menu has no title.
        final int[] titles = {1, 6, -1, -1, 5, 11, 7, 8};
        MenuForm m = new MenuForm(titles[id] < 0 ? null : Resources.getString(titles[id]), id);
        switch (id) {
            case 0:
                m.addEntry(4, 19, -1, -1);
                m.addEntry(5, 21, -1, -1);
                m.addEntry(6, 1, 1, -1);
                m.addEntry(7, 24, -1, -1);
                m.addEntry(8, 1, 7, -1);
                m.add(0, Resources.getString(0), -1, -1);
                break;
            case 1:
                // A check entry that starts unchecked (state 0).
                m.addEntry(11, 2, -1, 0);
                m.add(0, Resources.getString(0), -1, -1);
                m.add(1, Resources.getString(2), 1, 0);
                break;
            case 2:
                m.append(new MenuItem(Resources.getString(21), m.itemWidth, 2));
                m.addEntry(12, 20, -1, -1);
                m.add(0, Resources.getString(0), -1, -1);
                m.add(1, Resources.getString(2), 1, 0);
                break;
            case 3:
                m.add(0, Resources.getString(13), 22, -1);
                m.add(1, Resources.getString(2), 13, -1);
                break;
            case 4:
                m.append(new MenuItem(Resources.getString(14), m.itemWidth, 2));
                m.add(0, Resources.getString(15), 23, -1);
                m.add(1, Resources.getString(16), 1, 0);
                break;
            case 5:
                m.append(new MenuItem(Resources.getString(17), m.itemWidth, 2));
                m.add(0, Resources.getString(15), 6, -1);
                m.add(1, Resources.getString(16), 7, -1);
                break;
            default:
                // 6 help, 7 about (item 0 is the version line initMenu rewrites)
                if (id == 7) {
                    m.append(new MenuItem(Resources.getString(19), m.itemWidth, 2));
                }
                m.append(new MenuItem(Resources.getString(id == 6 ? 18 : 20), m.itemWidth, 2));
                m.add(1, Resources.getString(2), 1, 0);
                break;
        }
        // Called last, so the listener sees the finished menu and may change it.
        if (listener != null) {
            listener.initMenu(m, id);
        }
        return m;
    }

    // a choice entry from a string id; check is -1 for a plain choice, else the initial state
    private void addEntry(int textId, int event, int menu, int check) {
        // A check entry loses a box plus a gap on each side; e.g. with itemWidth 156 the text
        // wraps to 156 - 2 * (8 + 4) = 132.
        int width = check < 0 ? itemWidth : itemWidth - 2 * (BOX + SPACING);
        insertEntry(items.size(), new MenuItem(Resources.getString(textId), width, 3), new int[]{event, menu, check});
    }

    /**
     * Slot 0 is the left soft key and 1 the right; the pair stored is what softKey performs.
     */
    public void add(int slot, String label, int event, int menu) {
        setLabel(label, slot);
        softKeys[slot] = new int[]{event, menu};
    }

    public void add(MenuItem item, int event) {
        insertEntry(items.size(), item, new int[]{event, -1, -1});
    }

    public void append(MenuItem item) {
        insert(items.size(), item);
    }

    /**
     * The entry is shown but can never be selected or chosen.
     */
    public void insert(int index, MenuItem item) {
        insertEntry(index, item, new int[]{STATIC, -1, -1});
    }

    /**
     * If the selection was selectable and the insert lands at or above it, it moves down one; e.g.
     * selected 2 and an insert at 1 give 3. If nothing was selectable, a new selectable entry
     * becomes the selection.
     */
    private void insertEntry(int index, MenuItem item, int[] entry) {
        boolean hadSelection = selectable(selected);
        items.insertElementAt(item, index);
        entries.insertElementAt(entry, index);
        if (hadSelection && selected >= index) {
            selected++;
        } else if (!hadSelection && entry[0] != STATIC) {
            selected = index;
        }
    }

    /**
     * Steps back one when an earlier entry goes or when the selection falls past the end. Removing
     * the selected entry (not the last) leaves the next one selected, which may be static.
     */
    public void removeItem(int index) {
        items.removeElementAt(index);
        entries.removeElementAt(index);
        if (selected > index || selected >= items.size()) {
            selected = Math.max(0, selected - 1);
        }
    }

    public void removeCommand(int slot) {
        softKeys[slot] = null;
    }

    /**
     * The index must exist, since reveal reads that item's height.
     */
    public void select(int index) {
        selected = index;
        reveal(index);
    }

    /**
     * Any positive state reads as 1; plain entries (-1) and unchecked ones read as 0.
     */
    public int isChecked(int index) {
        int state = entry(index)[2];
        return state > 0 ? 1 : 0;
    }

    /**
     * Writes the raw state; -1 turns the entry into a plain one for drawing and choosing.
     */
    public void setValue(int index, int v) {
        entry(index)[2] = v;
    }

    public void setItemText(int index, String text) {
        ((MenuItem) items.elementAt(index)).setText(text);
    }

    public void setTitle(String text, int image) {
        title = text == null && image <= 0 ? null : new MenuItem(text, itemWidth, 3, image);
    }

    /**
     * Codes 12, 18 and 15 are the digits 2, 8 and 5, doubling as up, down and fire.
     */
    public void keyPressed(int key) {
        switch (key) {
            case 1:
            case 12:
                move(-1);
                break;
            case 2:
            case 18:
                move(1);
                break;
            case 5:
                softKey(0);
                break;
            case 6:
                softKey(1);
                break;
            case 7:
            case 15:
                choose();
                break;
            default:
                break;
        }
    }

    private int[] entry(int index) {
        return (int[]) entries.elementAt(index);
    }

    private boolean selectable(int index) {
        return index >= 0 && index < entries.size() && entry(index)[0] != STATIC;
    }

    /**
     * Event -1 makes the key choose the selected entry; any other event is performed with the
     * key's own menu.
     */
    private void softKey(int slot) {
        int[] key = softKeys[slot];
        if (key == null) {
            return;
        }
        if (key[0] == -1) {
            choose();
        } else {
            perform(key[0], key[1]);
        }
    }

    /**
     * A check entry flips between 0 and 1 before its event is sent, so the handler reads the new
     * state.
     */
    private void choose() {
        if (!selectable(selected) || (listener != null && !listener.allowMenuItem(this, selected))) {
            return;
        }
        int[] e = entry(selected);
        if (e[0] == -1) {
            // a select-only entry: fire confirms with the left soft key
            if (softKeys[0] != null && softKeys[0][0] != -1) {
                softKey(0);
            }
            return;
        }
        if (e[2] >= 0) {
            e[2] ^= 1;
        }
        perform(e[0], e[1]);
    }

    /**
     * Event 1 replaces this menu with createScreen(menu); any other event is queued for GameFlow
     * with this form as source.
     */
    private void perform(int event, int menu) {
        if (event == 1) {
            DisplayManager.setScreen(createScreen(menu));
        } else {
            DisplayManager.dispatch(event, this);
        }
    }

    // Moves to the next selectable entry, or scrolls when there is none that way.
    private void move(int dir) {
        int i = selected + dir;
        while (i >= 0 && i < items.size() && !selectable(i)) {
            i += dir;
        }
        if (selectable(i)) {
            selected = i;
            reveal(i);
        } else {
            // With no selectable entry that way, each press scrolls a third of the window; e.g. a
            // 150-pixel view moves 50.
            scroll += dir * viewHeight() / 3;
        }
        clampScroll();
    }

    /**
     * Scrolls only as far as needed; an item taller than the view is aligned at its top.
     */
    private void reveal(int index) {
        int top = itemTop(index);
        int bottom = top + ((MenuItem) items.elementAt(index)).height;
        int view = viewHeight();
        if (top < scroll) {
            scroll = top;
        } else if (bottom > scroll + view) {
            scroll = Math.min(top, bottom - view);
        }
        clampScroll();
    }

    private void clampScroll() {
        // The total height is itemTop(size) minus the trailing gap; for a short list max goes
        // negative, and scroll is then pinned at 0.
        int max = itemTop(items.size()) - SPACING - viewHeight();
        if (scroll > max) {
            scroll = max;
        }
        if (scroll < 0) {
            scroll = 0;
        }
    }

    private int viewTop() {
        // The title sits at SPACING, and two more SPACING gaps separate it from the list.
        return title == null ? SPACING : title.height + 3 * SPACING;
    }

    private int viewHeight() {
        return screenHeight - BAR - viewTop();
    }

    /**
     * Sums the heights and gaps of the items before index, so itemTop(size) is the total height
     * plus one trailing gap.
     */
    private int itemTop(int index) {
        int y = 0;
        for (int i = 0; i < index; i++) {
            y += ((MenuItem) items.elementAt(i)).height + SPACING;
        }
        return y;
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (listener != null) {
            listener.paintBackground(g, mode);
        }
        int x = (screenWidth - itemWidth) / 2;
        if (title != null) {
            g.setColor(0xFFFFFF);
            title.draw(g, x, SPACING);
        }
        // Clamped again because item texts or the item list may have changed since the last key.
        clampScroll();
        int top = viewTop();
        int view = viewHeight();
        g.setClip(0, top, screenWidth, view);
        int y = top - scroll;
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            int[] e = entry(i);
            // Only items overlapping the window are drawn, though y advances for every item.
            if (y + item.height >= top && y < top + view) {
                boolean choice = e[0] != STATIC;
                if (choice && i == selected) {
                    g.setColor(0xFF8000);
                    g.fillRect(x - 2, y - 2, itemWidth + 4, item.height + 4);
                }
                // Static and selected text is white, other choices grey.
                g.setColor(choice && i != selected ? 0xC0C0C0 : 0xFFFFFF);
                if (e[2] >= 0) {
                    // check entry: text centred between the margins, box at the right
                    item.draw(g, x + BOX + SPACING, y);
                    int boxY = y + (item.height - BOX) / 2;
                    g.drawRect(x + itemWidth - BOX - 1, boxY, BOX, BOX);
                    if (e[2] > 0) {
                        g.fillRect(x + itemWidth - BOX + 1, boxY + 2, BOX - 3, BOX - 3);
                    }
                } else {
                    item.draw(g, x, y);
                }
            }
            y += item.height + SPACING;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // marks centred in the gap above the list and in the soft-key bar below it
        if (scroll > 0 && softKeyLeft > 0) {
            drawMark(g, softKeyLeft, top - SPACING);
        }
        // Shown only while more of the list lies below the window.
        if (scroll < itemTop(items.size()) - SPACING - view && softKeyRight > 0) {
            drawMark(g, softKeyRight, top + view + BAR / 2);
        }
    }

    private static void drawMark(Graphics g, int sprite, int centreY) {
        Resources.drawSprite((screenWidth - Resources.getSpriteInfo(sprite, 2)) / 2,
                centreY - Resources.getSpriteInfo(sprite, 3) / 2, sprite, g);
    }
}
