/*
 * Reads a line-based description of streets, buildings, areas, objects, metro lines and stations
 * into parallel arrays, then paints either the map view or the metro scheme once a frame. drawMap
 * must run before anything else because it allocates every model array. drawFrame and drawOverview
 * each apply the one command the canvas left in pendingCommand and then clear it, so a command
 * acts on a single frame. The list builders fill list and eventCount, which command 12 indexes
 * with selectedIndex and selectItem with a passed index, while showName hands the selection's name
 * back through statusText and infoShown.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The city map and the metro scheme. The model comes from /map.txt, UTF-8, one feature a line,
 * fields split by ';':
 * "L;name;RRGGBB" a metro line (numbered in file order), "T;name;x,y x,y ..." an item of type T
 * (0 street, 1 building, 2 area, 3 object), "4;name;line;sx,sy;x,y" a metro station with its
 * line, its point on the scheme picture and its point on the map. Points are map pixels.
 */
public final class CityMap {
    /**
     * The map area's left and top edge on the screen, then its width and height; every drawn
     * coordinate is offset by x and y, and w and h fix the area's centre, where the cursor rests
     * at zero offset.
     */
    int x;
    int y;
    int w;
    int h;
    /**
     * The canvas that supplies images, strings, colours, screen size and the progress display.
     */
    SubwaySearchCanvas renderer;
    /**
     * One command a frame: 1 to 4 and 6, 7, 13, 14 are directions, 9 folds the cursor into the
     * view, 11 picks under the cursor, 12 picks the list row at selectedIndex, 15 brings the
     * scheme's station to the map; 0 is none.
     */
    int pendingCommand;
    /**
     * In mode 1 a direction moves the cursor while it stays inside the area; any other value
     * always moves the map.
     */
    int touchMode;
    /**
     * Rewritten by showName at the end of every frame, so they always describe the current
     * selection.
     */
    String statusText = "";
    boolean infoShown;
    boolean showIcons;
    /**
     * Set by selectItem from the list kind; listByType and openItem also set itemText to the
     * list's heading.
     */
    int itemType;
    String itemText;
    /**
     * The number of valid rows at the start of list; the array may be longer, because the builders
     * size it by count.
     */
    short eventCount;
    short selectedIndex;
    /**
     * One flag a type, 0 to 4, non-zero meaning shown; both painting and nearestItem index it by
     * type.
     */
    byte[] layerVisible = {1, 1, 1, 1, 1};

    // the model: one entry an item, in data order
    private int count;
    private byte[] types;
    private String[] names;
    /**
     * An item's points flattened as x, y, x, y; objects and stations have one point.
     */
    private int[][] points;
    /**
     * For a station, the line's position among the "L;" rows in file order, which indexes
     * lineColors and lineNames.
     */
    private byte[] lineOf;
    private int[] schemeX;
    private int[] schemeY;
    /**
     * Sized to the row count while loading; only lineNames is cut to the real number of lines
     * afterwards, and searchStreets takes that as its list length.
     */
    private String[] lineNames;
    private int[] lineColors;
    // the current list: 0 the types, 1 the lines, 2 items
    private int listKind;
    /**
     * With this empty start, command 12 throws before selected changes and the frame's catch keeps
     * the old selection.
     */
    private int[] list = new int[0];
    // the view's top left corner on the map, the cursor's offset from the area's centre, the
    // scheme's scroll, and the selections on the map and on the scheme (-1: none)
    private int viewX;
    private int viewY;
    private int cursorDX;
    private int cursorDY;
    private int schemeScrollX;
    private int schemeScrollY;
    private int selected = -1;
    private int schemeSelected = -1;

    /**
     * Map, cursor and scheme all move this many pixels a command.
     */
    private static final int STEP = 10;
    // how near, in pixels, the cursor must be to an item's shape for fire to pick it
    private static final int REACH = 8;
    private static final int BACKGROUND = 0xF2EFE6;
    /**
     * Indexed by type: street, building, area, object, station; a selection draws in
     * di_selTrackColor instead.
     */
    private static final int[] TYPE_COLORS = {0x808080, 0xB4A48C, 0xA8D890, 0x3060C0, 0xC02020};
    // the order in which the layers are drawn: areas, buildings, streets, objects, stations
    private static final int[] DRAW_ORDER = {2, 1, 0, 3, 4};

    /**
     * Loads /map.txt rather than painting: all characters are read first, rows split at '\n' with
     * '\r' dropped, then each row is parsed while progress runs from 5 to 85. If the resource is
     * absent the reader's constructor throws on the null stream, the catch leaves no rows, and the
     * model stays empty with count 0.
     */
    final void drawMap() {
        Vector rows = new Vector();
        try {
            renderer.setProgress(5);
            InputStream in = getClass().getResourceAsStream("/map.txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer row = new StringBuffer();
            int ch;
            while ((ch = reader.read()) != -1) {
                if (ch == '\n') {
                    rows.addElement(row.toString());
                    row.setLength(0);
                } else if (ch != '\r') {
                    row.append((char) ch);
                }
            }
            // The text after the last newline is kept too; a file ending in a newline yields an
            // empty row here, which the parse loop skips.
            rows.addElement(row.toString());
            reader.close();
        } catch (Exception ex) {
        }
        int size = rows.size();
        // One slot a row is always enough, since a row gives at most one item or one line.
        types = new byte[size];
        names = new String[size];
        points = new int[size][];
        lineOf = new byte[size];
        schemeX = new int[size];
        schemeY = new int[size];
        lineNames = new String[size];
        lineColors = new int[size];
        int lines = 0;
        // A row that throws is dropped: count advances only after every field is stored, so the
        // next item overwrites a half-filled slot.
        for (int i = 0; i < size; i++) {
            try {
                String row = (String) rows.elementAt(i);
                if (row.startsWith("L;")) {
                    lineNames[lines] = field(row, 1);
                    // Hex RRGGBB, so "FF0000" gives 0xFF0000.
                    lineColors[lines] = Integer.parseInt(field(row, 2), 16);
                    lines++;
                } else if (row.length() > 0) {
                    types[count] = (byte) Integer.parseInt(field(row, 0));
                    names[count] = field(row, 1);
                    if (types[count] == 4) {
                        lineOf[count] = (byte) Integer.parseInt(field(row, 2));
                        int[] scheme = parsePoints(field(row, 3));
                        schemeX[count] = scheme[0];
                        schemeY[count] = scheme[1];
                        points[count] = parsePoints(field(row, 4));
                    } else {
                        points[count] = parsePoints(field(row, 2));
                    }
                    count++;
                }
            } catch (Exception ex) {
            }
            // With 4 rows progress reads 25, 45, 65, 85; when size is 0 the loop never runs, so
            // there is no division by zero.
            renderer.setProgress(5 + 80 * (i + 1) / size);
        }
        String[] lineList = new String[lines];
        System.arraycopy(lineNames, 0, lineList, 0, lines);
        lineNames = lineList;
    }

    /**
     * Applies the frame's command, paints the visible layers in DRAW_ORDER, repaints the selection
     * on top, draws the cursor icon and publishes the selection's name. Command, painting and
     * cursor each have their own catch, so a failure in one still lets the later steps run.
     */
    final void drawFrame(Graphics g) {
        try {
            switch (pendingCommand) {
                case 1:
                    step(0, -1);
                    break;
                case 2:
                    step(0, 1);
                    break;
                case 3:
                    step(-1, 0);
                    break;
                case 4:
                    step(1, 0);
                    break;
                case 6:
                    step(-1, -1);
                    break;
                case 7:
                    step(1, -1);
                    break;
                case 13:
                    step(-1, 1);
                    break;
                case 14:
                    step(1, 1);
                    break;
                case 9:
                    // The map point under the cursor becomes the area's centre: view (0,0) with
                    // offset (10,10) gives view (10,10) and the cursor back at the centre.
                    viewX += cursorDX;
                    viewY += cursorDY;
                    cursorDX = 0;
                    cursorDY = 0;
                    break;
                case 11:
                    // The cursor's map point is view corner plus half the area plus the offset; a
                    // -1 from nearestItem clears the selection.
                    selected = nearestItem(viewX + w / 2 + cursorDX, viewY + h / 2 + cursorDY);
                    break;
                case 12:
                    selected = list[selectedIndex];
                    centreOn(selected);
                    break;
                case 15:
                    // With schemeSelected -1, centreOn throws on points[-1] and selected stays -1.
                    selected = schemeSelected;
                    centreOn(selected);
                    break;
            }
        } catch (Exception ex) {
        }
        // Cleared even when the command threw, so a failing command is not repeated every frame.
        pendingCommand = 0;
        try {
            clearArea(g, BACKGROUND);
            for (int layer = 0; layer < DRAW_ORDER.length; layer++) {
                // Only painting checks visibility here; the selection at 184 is drawn even when
                // its type is hidden.
                if (layerVisible[DRAW_ORDER[layer]] != 0) {
                    for (int i = 0; i < count; i++) {
                        if (types[i] == DRAW_ORDER[layer]) {
                            drawItem(g, i, false);
                        }
                    }
                }
            }
            if (selected >= 0) {
                drawItem(g, selected, true);
            }
        } catch (Exception ex) {
        }
        try {
            renderer.drawCursorIcon(g, x + w / 2 + cursorDX, y + h / 2 + cursorDY);
        } catch (Exception ex) {
        }
        // clearArea narrowed the clip to the map area; it is widened to the whole screen again.
        g.setClip(0, 0, renderer.s_screenWidth, renderer.s_screenHeight);
        showName(selected);
    }

    /**
     * Same pattern for the scheme picture: four directions only, no cursor, command 11 picks the
     * station nearest the area centre and 12 centres a list station.
     */
    final void drawOverview(Graphics g) {
        try {
            switch (pendingCommand) {
                case 1:
                    schemeScrollY -= STEP;
                    break;
                case 2:
                    schemeScrollY += STEP;
                    break;
                case 3:
                    schemeScrollX -= STEP;
                    break;
                case 4:
                    schemeScrollX += STEP;
                    break;
                case 11:
                    int best = Integer.MAX_VALUE;
                    for (int i = 0; i < count; i++) {
                        // The station's scheme point relative to the area centre: with scroll 0
                        // and a 240 by 300 area, (130,160) gives dx 10, dy 10 and squared distance
                        // 200. Only type 4 counts; with no station, schemeSelected stays as it
                        // was.
                        int dx = schemeX[i] - schemeScrollX - w / 2;
                        int dy = schemeY[i] - schemeScrollY - h / 2;
                        if (types[i] == 4 && dx * dx + dy * dy < best) {
                            best = dx * dx + dy * dy;
                            schemeSelected = i;
                        }
                    }
                    break;
                case 12:
                    schemeSelected = list[selectedIndex];
                    // Scheme point (200,200) in a 240 by 300 area gives scroll (80,50), putting
                    // the station at the centre.
                    schemeScrollX = schemeX[schemeSelected] - w / 2;
                    schemeScrollY = schemeY[schemeSelected] - h / 2;
                    break;
            }
        } catch (Exception ex) {
        }
        pendingCommand = 0;
        try {
            clearArea(g, 0xFFFFFF);
            Image scheme = renderer.g_Images[4];
            // Without the picture only the white background and the marker show.
            if (scheme != null) {
                g.drawImage(scheme, x - schemeScrollX, y - schemeScrollY, Graphics.TOP | Graphics.LEFT);
            }
            // While blinking, the marker appears only on frames with b_blinkOn; otherwise it shows
            // on every frame.
            if (schemeSelected >= 0 && (!renderer.b_blinking || renderer.b_blinkOn)) {
                paintIcon(g, 4, x + schemeX[schemeSelected] - schemeScrollX,
                        y + schemeY[schemeSelected] - schemeScrollY, true, false, true);
            }
        } catch (Exception ex) {
        }
        g.setClip(0, 0, renderer.s_screenWidth, renderer.s_screenHeight);
        showName(schemeSelected);
    }

    /**
     * The type's icon from signs.png, one square cell a type, centred on (x, y). framed draws the
     * selection frame around it, withImage the cell itself, withDot a dot in the type's colour.
     */
    final void paintIcon(Graphics g, int type, int x, int y, boolean framed, boolean withImage, boolean withDot) {
        Image signs = renderer.g_Images[5];
        if (withImage && signs != null) {
            int cell = signs.getHeight();
            // The strip holds square cells side by side, as wide as the picture is high; type 3
            // with 16 px cells takes x 48 to 63.
            SubwaySearchCanvas.drawImagePart(g, signs, type * cell, 0, cell, cell, 0, x - cell / 2, y - cell / 2, 0);
        }
        if (withDot) {
            g.setColor(TYPE_COLORS[type]);
            g.fillRect(x - 3, y - 3, 7, 7);
        }
        if (framed) {
            g.setColor(renderer.di_selTrackColor);
            // A 12 by 12 drawRect covers 13 pixels, framing the 7 by 7 dot with a 3 pixel gap.
            g.drawRect(x - 6, y - 6, 12, 12);
        }
    }

    /**
     * A list of the five types, kind 0, for ticking layers.
     */
    final void showLayers() {
        int[] all = {0, 1, 2, 3, 4};
        setList(0, all, all.length);
        showIcons = true;
    }

    final boolean isTypeSelected(int type) {
        return layerVisible[type] != 0;
    }

    final void toggleType(int type) {
        layerVisible[type] = (byte) (layerVisible[type] != 0 ? 0 : 1);
    }

    /**
     * Items of one type in data order, headed by the type's label, the same strings selectItem
     * uses.
     */
    final void listByType(int index) {
        int[] found = new int[count];
        int n = 0;
        for (int i = 0; i < count; i++) {
            if (types[i] == index) {
                found[n++] = i;
            }
        }
        setList(2, found, n);
        showIcons = true;
        itemText = renderer.strLang[10 + index];
    }

    /**
     * Lists the metro lines, kind 1, as indexes into lineNames, without icons.
     */
    final void searchStreets() {
        int[] all = new int[lineNames.length];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        setList(1, all, all.length);
        showIcons = false;
    }

    final void openItem(int index) {
        // index must be a row of the line list, kind 1, so that list[index] is a line number.
        int line = list[index];
        int[] found = new int[count];
        int n = 0;
        for (int i = 0; i < count; i++) {
            if (types[i] == 4 && lineOf[i] == line) {
                found[n++] = i;
            }
        }
        setList(2, found, n);
        showIcons = true;
        itemText = lineNames[line];
    }

    /**
     * What the row means depends on listKind: a type, a line or an item.
     */
    final void selectItem(int index) {
        if (listKind == 0) {
            itemType = list[index];
            itemText = renderer.strLang[10 + itemType];
        } else if (listKind == 1) {
            itemType = 4;
            itemText = lineNames[list[index]];
        } else {
            itemType = types[list[index]];
            itemText = names[list[index]];
        }
    }

    /**
     * Case-insensitive prefix search over the enabled kinds; returns the first match's name in
     * data order, or "" when nothing matches or text is empty, and with fill replaces the list by
     * all matches.
     */
    final String search(String text, boolean streets, boolean secondary, boolean objects, boolean stationsOnly,
            boolean fill) {
        String first = "";
        int[] found = new int[count];
        int n = 0;
        for (int i = 0; i < count && text.length() > 0; i++) {
            int type = types[i];
            // stationsOnly overrides the other flags; otherwise stations never match, and
            // buildings and areas both follow secondary.
            boolean searched = stationsOnly ? type == 4
                    : type == 0 && streets || type == 3 && objects || (type == 1 || type == 2) && secondary;
            if (searched && startsWith(names[i], text)) {
                if (n == 0) {
                    first = names[i];
                }
                found[n++] = i;
            }
        }
        if (fill) {
            setList(2, found, n);
            showIcons = true;
        }
        return first;
    }

    final boolean hasSelection() {
        return schemeSelected >= 0;
    }

    // one step in direction (dx, dy): the map, or in touchMode 1 the cursor while it stays inside
    private void step(int dx, int dy) {
        // With h 300 the centre row is 150: offset 130 plus 10 gives 290, still inside, but from
        // 140 the next step reaches 300 and the map moves instead.
        int cursorX = w / 2 + cursorDX + dx * STEP;
        int cursorY = h / 2 + cursorDY + dy * STEP;
        if (touchMode == 1 && cursorX >= 0 && cursorX < w && cursorY >= 0 && cursorY < h) {
            cursorDX += dx * STEP;
            cursorDY += dy * STEP;
        } else {
            viewX += dx * STEP;
            viewY += dy * STEP;
        }
    }

    // the view is moved so that the item's bounding box centre lies at the area's centre
    private void centreOn(int item) {
        // A single-point item's box is that point: station (300,250) in a 240 by 300 area gives
        // view (180,100).
        int[] p = points[item];
        int minX = p[0];
        int maxX = p[0];
        int minY = p[1];
        int maxY = p[1];
        for (int k = 2; k < p.length; k += 2) {
            minX = Math.min(minX, p[k]);
            maxX = Math.max(maxX, p[k]);
            minY = Math.min(minY, p[k + 1]);
            maxY = Math.max(maxY, p[k + 1]);
        }
        viewX = (minX + maxX) / 2 - w / 2;
        viewY = (minY + maxY) / 2 - h / 2;
    }

    // drawing is kept inside the map's area until the whole screen is given back
    private void clearArea(Graphics g, int colour) {
        g.setClip(x, y, w, h);
        g.setColor(colour);
        g.fillRect(x, y, w, h);
    }

    private void showName(int item) {
        infoShown = item >= 0;
        statusText = infoShown ? names[item] : "";
    }

    private void setList(int kind, int[] entries, int n) {
        listKind = kind;
        // The array is kept, not copied, and only its first n entries count.
        list = entries;
        eventCount = (short) n;
    }

    // an item in its type's colour, or marked as the selection in di_selTrackColor
    private void drawItem(Graphics g, int item, boolean marked) {
        int[] p = points[item];
        int type = types[item];
        // Objects and stations are icons at their first point; a station also gets an 11 px ring
        // in its line's colour.
        if (type >= 3) {
            int px = x + p[0] - viewX;
            int py = y + p[1] - viewY;
            paintIcon(g, type, px, py, marked, true, true);
            if (type == 4) {
                g.setColor(lineColors[lineOf[item]]);
                g.drawArc(px - 5, py - 5, 10, 10, 0, 360);
            }
            return;
        }
        g.setColor(marked ? renderer.di_selTrackColor : TYPE_COLORS[type]);
        if (type == 0) {
            // Streets are open polylines drawn twice, one pixel apart vertically, for a two-pixel
            // line.
            for (int k = 2; k < p.length; k += 2) {
                g.drawLine(x + p[k - 2] - viewX, y + p[k - 1] - viewY, x + p[k] - viewX, y + p[k + 1] - viewY);
                g.drawLine(x + p[k - 2] - viewX, y + p[k - 1] - viewY + 1, x + p[k] - viewX, y + p[k + 1] - viewY + 1);
            }
        } else if (marked) {
            for (int k = 0; k < p.length; k += 2) {
                // The modulo joins the last point back to the first, closing the outline.
                int next = (k + 2) % p.length;
                g.drawLine(x + p[k] - viewX, y + p[k + 1] - viewY, x + p[next] - viewX, y + p[next + 1] - viewY);
            }
        } else {
            fillPolygon(g, p);
        }
    }

    // scanline fill of a closed outline, row by row inside the map area
    private void fillPolygon(Graphics g, int[] p) {
        int n = p.length / 2;
        // Each edge crosses a row at most once, so n slots suffice.
        int[] crossings = new int[n];
        // Only the area's rows are scanned; horizontal overflow is cut by the clip clearArea set.
        for (int row = 0; row < h; row++) {
            int wy = viewY + row;
            int found = 0;
            for (int k = 0; k < n; k++) {
                int ax = p[2 * k];
                int ay = p[2 * k + 1];
                int bx = p[(2 * k + 2) % p.length];
                int by = p[(2 * k + 3) % p.length];
                // Half-open test: a vertex shared by two edges is counted once, and horizontal
                // edges never count, which keeps by - ay non-zero in the division.
                if (ay <= wy && by > wy || by <= wy && ay > wy) {
                    int cx = ax + (wy - ay) * (bx - ax) / (by - ay);
                    int at = found++;
                    // Insertion keeps crossings ascending, so pairs 0-1, 2-3 are inside spans; the
                    // square (0,0) to (10,10) at wy 5 yields 10 then 0, sorted to one span from 0
                    // to 10.
                    while (at > 0 && crossings[at - 1] > cx) {
                        crossings[at] = crossings[at - 1];
                        at--;
                    }
                    crossings[at] = cx;
                }
            }
            for (int k = 0; k + 1 < found; k += 2) {
                g.drawLine(x + crossings[k] - viewX, y + row, x + crossings[k + 1] - viewX, y + row);
            }
        }
    }

    // the visible item whose shape is nearest the map point, within REACH pixels, or -1
    private int nearestItem(int px, int py) {
        int nearest = -1;
        // 65 means a squared distance of at most 64, so within 8 px; the strict comparison keeps
        // the earlier of equal items.
        int best = REACH * REACH + 1;
        for (int i = 0; i < count; i++) {
            if (layerVisible[types[i]] == 0) {
                continue;
            }
            int[] p = points[i];
            int n = p.length / 2;
            int distance = Integer.MAX_VALUE;
            boolean inside = false;
            // a street is open, an outline closed; a single point is one edge of no length
            for (int k = 0; k < (types[i] == 0 ? n - 1 : n); k++) {
                int ax = p[2 * k];
                int ay = p[2 * k + 1];
                int bx = p[(2 * k + 2) % p.length];
                int by = p[(2 * k + 3) % p.length];
                distance = Math.min(distance, segmentDistance(px, py, ax, ay, bx, by));
                // Crossings of a ray to the right of the point toggle inside, with the same
                // half-open rule as fillPolygon.
                if ((ay <= py && by > py || by <= py && ay > py) && px < ax + (py - ay) * (bx - ax) / (by - ay)) {
                    inside = !inside;
                }
            }
            // A point inside an outline counts as distance 0; streets have no inside.
            if (inside && types[i] != 0) {
                distance = 0;
            }
            if (distance < best) {
                best = distance;
                nearest = i;
            }
        }
        return nearest;
    }

    // the squared distance from (px, py) to the segment from (ax, ay) to (bx, by)
    private static int segmentDistance(int px, int py, int ax, int ay, int bx, int by) {
        int dx = bx - ax;
        int dy = by - ay;
        int length = dx * dx + dy * dy;
        // t is the projection scaled by the squared length and clamped to the segment: a (0,0), b
        // (10,0), p (5,4) give length 100, t 50, closest point (5,0), result 16. A zero-length
        // segment measures to a.
        int t = length == 0 ? 0 : Math.max(0, Math.min(length, (px - ax) * dx + (py - ay) * dy));
        int cx = length == 0 ? ax : ax + t * dx / length;
        int cy = length == 0 ? ay : ay + t * dy / length;
        return (px - cx) * (px - cx) + (py - cy) * (py - cy);
    }

    private static boolean startsWith(String name, String text) {
        if (name.length() < text.length()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            // Both characters go through toLowerCp1251, so case is ignored.
            if (SubwaySearchCanvas.toLowerCp1251(name.charAt(i)) != SubwaySearchCanvas.toLowerCp1251(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    // field index of a ';'-separated row
    private static String field(String row, int index) {
        // field("4;A;1;5,6;7,8", 3) gives "5,6"; the last field runs to the row's end.
        int start = 0;
        for (int i = 0; i < index; i++) {
            start = row.indexOf(';', start) + 1;
        }
        int end = row.indexOf(';', start);
        return end < 0 ? row.substring(start) : row.substring(start, end);
    }

    // "x,y x,y ..." to {x, y, x, y, ...}
    private static int[] parsePoints(String text) {
        // "1,2  3,4" gives {1,2,3,4}, empty pieces being skipped; a non-number throws and drawMap
        // drops the row.
        Vector values = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == ',' || text.charAt(i) == ' ') {
                if (i > start) {
                    values.addElement(text.substring(start, i));
                }
                start = i + 1;
            }
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt((String) values.elementAt(i));
        }
        return result;
    }
}
