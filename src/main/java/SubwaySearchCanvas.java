/*
 * Runs a subway map viewer on a full-screen canvas with its own fixed-rate loop. run() first loads
 * the map, images, text and saved settings. After that, each frame it picks an update method by
 * b_screenMode; that method reads key flags set by keyPressed and keyReleased and raises paint
 * flags. flushFrame then redraws only the flagged parts into the off-screen buffer through
 * paintPage and paintOverlays, and flushes the buffer to the display. Text is drawn either from a
 * bitmap font sheet, with findGlyph giving each character's cell, or with the system font; help
 * pages come from text.dat, wrapped into lineStarts. Settings live in two record stores, and a
 * trial limit opens a confirmation screen that can send a text message to clear the trial flag.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Two threads share this canvas. keyPressed and keyReleased arrive on the platform event thread
 * and only set flags. run, on its own thread, reads and clears those flags, updates state and
 * paints. All drawing goes to the buffer held in g_graphics and reaches the display only through
 * flushGraphics.
 */
public final class SubwaySearchCanvas extends GameCanvas implements Runnable {
    String phoneNumber;
    String messageText;
    String paymentSystemText;
    String websiteAddress;
    /**
     * Supplies the application properties, platformRequest, notifyDestroyed and the Display the
     * canvas is shown on.
     */
    jmap midlet;
    GameDataLoader gameData;
    CityMap g_mainMap;
    /**
     * Pause in milliseconds used by sleepBriefly; sendSms sets it to 100 while it polls the
     * sender.
     */
    short s_timeFrame;
    boolean b_runGameThread;
    int i_frameCounter = 0;
    /**
     * Target length of one frame in milliseconds. run sleeps for whatever part of it the frame's
     * work did not use.
     */
    int i_curTimeFrame = 80;
    /**
     * Counts every key press while the app runs. With the trial flag set, a count above 100 makes
     * run open the purchase confirmation.
     */
    int i_keyPressTimes;
    /**
     * Remaining trial launches. run lowers it by one per start and never below zero. Slot 1 of the
     * record store keeps it.
     */
    int i_trialTime;
    boolean b_trialVersion;
    int i_gameAction;
    boolean b_keyUpHeld;
    boolean b_keyDownHeld;
    boolean b_keyLeftHeld;
    boolean b_keyRightHeld;
    boolean b_keyFireHeld;
    /**
     * Digit of the last number key, 0 to 9. Each update method sets it to -1 at the end of its
     * frame, and keyPressed maps a key to a game action only while it is -1.
     */
    byte b_nextKey;
    boolean b_keyLeftPress;
    boolean b_keyRightPress;
    boolean b_keyBackPress;
    /**
     * Selects what paintBuffer draws: 0 the normal screen through paintPage, 2 the load progress
     * bar, 4 the splash image.
     */
    byte b_screenState;
    short i_clipRectX;
    short i_clipRectY;
    short s_screenWidth;
    short s_screenHeight;
    short s_panelX;
    short s_panelY;
    short s_panelWidth;
    short s_panelHeight;
    /**
     * Selects the update method run calls each frame: 0 map, 1 menu popup, 2 search form, 4 and 7
     * result lists, 5 layer selection, 6 scheme, 8 confirmation, 9 text page.
     */
    byte b_screenMode;
    /**
     * Slots 0 to 6 hold the images from loadImages, in its name order. Slot 0 is the font sheet
     * that drawTextRuns cuts glyphs from, slots 1 and 2 are panel sheets and slot 3 holds the
     * icons.
     */
    Image[] g_Images;
    /**
     * Icon metrics indexed by icon number. b_leftSoftKey and b_rightSoftKey hold such numbers, and
     * icons 5, 8 and 9 are drawn as the checkbox tick and the up and down arrows.
     */
    int[] g_iconW;
    int[] g_iconH;
    int[] g_iconSrcX;
    int[] g_iconSrcY;
    int[] g_iconOffsetX;
    int[] g_iconOffsetY;
    /**
     * Panel metrics indexed by panel number: 0 title bar, 1 and 2 soft key plates, 3 list row and
     * selection bar, 4 to 6 the input field, 7 a checkbox, 8 to 10 the menu popup. g_panelCount
     * says how many tiles of a panel are laid side by side.
     */
    int[] g_panelTileW;
    int[] g_panelTileH;
    int[] g_panelSrcX;
    int[] g_panelSrcY;
    int[] g_panelCount;
    int di_selTrackColor;
    int di_barColor;
    Font g_systemFont;
    /**
     * Reused to assemble one line of text.dat on the system font path of paintTextLines, so no new
     * buffer is made per line.
     */
    final StringBuffer lineBuffer;
    String lineText;
    String[] strLang;
    char[][] charSets;
    byte i_currentMenuSet;
    byte i_currentScroll;
    byte i_numMenuItems;
    byte i_currentMenuItem;
    byte menuHeight;
    // indices into strLang for each menu set
    final byte[][] menuItems;
    /**
     * For each glyph row of the font sheet, the x where each column starts. A glyph's width is the
     * next entry minus its own, so a row needs one entry more than it has glyphs.
     */
    short[][] fontGlyphX;
    byte b_fontHeight;
    byte b_spareByte;
    byte b_glyphHeight;
    byte b_charSpacing;
    String s_text;
    byte[] textBytes;
    int i_textX;
    int i_textRightEdge;
    int i_textY;
    int i_textStart;
    int i_textLength;
    int i_textMode;
    int i_textState;
    byte b_fontColor;
    boolean b_altDigits;
    boolean b_textCentered;
    boolean b_textLoop;
    boolean b_textFromBytes;
    int i_glyphWidth;
    int i_glyphX;
    /**
     * Loop cursors of drawTextRuns, kept as fields rather than locals.
     */
    int i_runIdx;
    int i_charIdx;
    int i_runFrom;
    int i_runTo;
    int i_colorRowY;
    byte b_currentRun;
    /**
     * Per-run arrays of the bitmap text renderer. Each has a single slot, so run 0 is the only
     * run: addTextRun fills it and drawTextRuns draws it. Glyph arrays hold up to 100 characters.
     */
    final byte[][] runGlyphIndex;
    final byte[][] runGlyphSet;
    final int[] runLength;
    final int[] runWidth;
    final int[] runY;
    final int[] runX;
    final int[] runRightEdge;
    final int[] runScroll;
    final int[] runMode;
    final int[] runState;
    final byte[] runColor;
    final boolean[] runCentered;
    final boolean[] runLoop;
    /**
     * Raw bytes of text.dat, at most 10000, filled by loadText. A page table at its start gives
     * each help page's byte range.
     */
    byte[] textData;
    short s_pageStart;
    short s_pageLength;
    short s_textDataSize;
    short s_pageTableSize;
    /**
     * Offsets into textData where each wrapped line starts, followed by one entry holding the page
     * end. Line i therefore spans lineStarts[i] up to lineStarts[i + 1], and 300 entries allow 299
     * lines.
     */
    short[] lineStarts;
    short s_lineCount;
    short s_pageX;
    short s_pageY;
    short s_pageWidth;
    short s_pageHeight;
    short s_pageIndex;
    short s_pageCount;
    byte b_linesPerPage;
    byte b_lineSpacing;
    boolean b_bitmapFont;
    boolean b_pageCentered;
    boolean b_canScrollDown;
    boolean b_canScrollUp;
    /**
     * At -1, paintTextLines starts at line i_textScroll and works out the scroll arrows itself.
     * Any other value starts at that page number times b_linesPerPage.
     */
    int i_shownPage;
    int i_lineIdx;
    int i_charPos;
    int i_firstLine;
    int i_lineX;
    boolean b_itemScrollOn;
    int i_itemScrollDelay;
    int i_itemScrollPause;
    int i_itemScrollOffset;
    boolean b_itemScrollBack;
    int i_itemScrollStep;
    int i_itemTextWidth;
    boolean showtopbar;
    String s_titleText;
    int i_titleScrollDelay;
    int i_titleScrollPause;
    int i_titleScrollOffset;
    boolean b_titleScrollBack;
    int i_titleScrollStep;
    int i_titleTextWidth;
    boolean b_isRepaintProcess;
    Graphics g_graphics;
    boolean b_mapPaint;
    boolean b_schemePaint;
    boolean b_titlePaint;
    boolean b_bodyPaint;
    boolean b_menuPaint;
    boolean b_formPaint;
    boolean b_listPaint;
    boolean b_listFullPaint;
    boolean b_selectionPaint;
    boolean b_confirmPaint;
    boolean b_pagePaint;
    /**
     * Top y used by the overlay painters; paintOverlays sets it from the clip rectangle.
     */
    int i_paintOffsetY;
    byte b_leftSoftKey;
    byte b_rightSoftKey;
    int i_scrollThumb;
    int i_scrollRange;
    int i_scrollHeight;
    byte b_confirmType;
    byte b_lineGap;
    int i_progressBarWidth;
    int i_progressWidth;
    int i_loadProgress;
    /**
     * Every key press resets it to 0, and run raises it once per frame. Updates are skipped in the
     * frame where it equals 1, which leaves one frame without input handling after each press.
     */
    int i_framesSinceKey;
    /**
     * keyPressed sets both flags on the first press in a frame and ignores further presses until
     * run clears them after the update. Each frame therefore sees at most one new key.
     */
    boolean b_keyHandled;
    boolean b_keyPending;
    /**
     * Set when a key is released before run has handled its press. run then clears the four
     * direction flags after the update, so a short tap still acts once.
     */
    boolean b_releasePending;
    byte b_blinkCounter;
    boolean b_blinkOn;
    boolean b_blinking;
    /**
     * Selected row of the search form. Rows below b_formRowCount are checkboxes, and b_formRow
     * equal to b_formRowCount is the text field.
     */
    byte b_formRow;
    byte b_formRowCount;
    String s_inputText;
    String s_searchResult;
    /**
     * Multi-tap state. b_multiTapTimer counts frames since the last tap on b_multiTapKey and is 0
     * when no character is pending; b_multiTapIndex says which of that key's characters in
     * charSets is current.
     */
    byte b_multiTapTimer;
    byte b_multiTapIndex;
    byte b_multiTapKey;
    /**
     * Pixel x of the input cursor inside the text field, advanced by the width of each committed
     * character.
     */
    int i_cursorX;
    /**
     * The first three options persist in record store slot 1. The b_cur copies are the ones the
     * form edits and passes to search.
     */
    boolean b_searchStreets;
    boolean b_searchSecondary;
    boolean b_searchObjects;
    boolean b_curSearchStreets;
    boolean b_curSearchSecondary;
    boolean b_curSearchObjects;
    /**
     * List window. s_listScroll is the first visible entry and b_listCursor the highlighted row
     * inside the window, so the selected entry is their sum.
     */
    short s_listScroll;
    short s_listCount;
    short s_listPages;
    byte b_listCursor;
    byte b_listVisible;
    byte b_listMaxVisible;
    /**
     * Scratch buffers for drawGradientRect: band offsets and colour components, sized for at most
     * 48 bands plus the closing entry.
     */
    private short[] color_gradient_positions;
    private short[] color_gradient_r_buf;
    private short[] color_gradient_g_buf;
    private short[] color_gradient_b_buf;
    private int color_gradient_count;
    private int color_gradient_length;
    private int color_gradient_dr;
    private int color_gradient_dg;
    private int color_gradient_db;
    /**
     * Store names are this prefix plus the slot number, so each slot gets its own record store.
     */
    String recordPrefix;
    /**
     * In and out values of findGlyph: the character to look up, then its glyph row and column.
     */
    char c_currentChar;
    byte b_glyphIndex;
    byte b_glyphSet;
    /**
     * Scratch state of wrapLines, kept in fields.
     */
    int i_wrapWidth;
    int i_wrapEnd;
    int i_wrapBreak;
    int i_wrapPos;
    int i_wrapLineStart;
    int i_wrapByte;
    int i_wrapCharWidth;
    boolean b_wrapNewLine;
    /**
     * Colours used by drawShadowText: the text itself and its three shadow copies.
     */
    int i_textColor;
    int i_shadowColor;
    /**
     * First text line shown on the text page in scroll mode; updateTextPage moves it one line per
     * key.
     */
    int i_textScroll;
    boolean b_spare1;
    boolean b_spare2;
    boolean b_spare3;

    public SubwaySearchCanvas(jmap midlet) {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which are the only
        // input path here.
        super(false);
        b_trialVersion = true;
        b_keyUpHeld = false;
        b_keyDownHeld = false;
        b_keyLeftHeld = false;
        b_keyRightHeld = false;
        b_keyFireHeld = false;
        b_keyLeftPress = false;
        b_keyRightPress = false;
        b_keyBackPress = false;
        b_screenMode = 0;
        g_Images = new Image[100];
        di_selTrackColor = 0xFF0000;
        di_barColor = 0;
        g_systemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineBuffer = new StringBuffer(300);
        i_currentMenuSet = 0;
        i_currentScroll = 0;
        i_numMenuItems = 5;
        i_currentMenuItem = 0;
        menuHeight = 6;
        // Row 0 lists the strLang indices of the map menu and row 1 those of the scheme menu; menu
        // item n of a set displays strLang[menuItems[set][n]].
        menuItems = new byte[][]{{0, 1, 3, 4, 20, 5, 19}, {0, 8, 9, 4, 5}};
        b_charSpacing = 0;
        i_textLength = 0;
        i_textMode = 1;
        i_textState = 0;
        b_fontColor = 0;
        b_textFromBytes = false;
        b_currentRun = 0;
        // One run slot with room for 100 characters; drawText always uses slot 0.
        runGlyphIndex = new byte[1][100];
        runGlyphSet = new byte[1][100];
        runLength = new int[1];
        runWidth = new int[1];
        runY = new int[1];
        runX = new int[1];
        runRightEdge = new int[1];
        runScroll = new int[1];
        runMode = new int[1];
        runState = new int[1];
        runColor = new byte[1];
        runCentered = new boolean[1];
        runLoop = new boolean[1];
        textData = new byte[10000];
        lineStarts = new short[300];
        b_bitmapFont = true;
        b_canScrollDown = false;
        b_canScrollUp = false;
        i_itemScrollPause = 10;
        i_itemScrollStep = 3;
        s_titleText = "";
        i_titleScrollPause = 20;
        i_titleScrollStep = 2;
        b_mapPaint = true;
        b_schemePaint = false;
        b_titlePaint = false;
        b_bodyPaint = false;
        b_menuPaint = false;
        b_formPaint = false;
        b_listPaint = false;
        b_listFullPaint = false;
        b_selectionPaint = false;
        b_confirmPaint = false;
        b_pagePaint = false;
        b_leftSoftKey = 1;
        b_rightSoftKey = 2;
        b_lineGap = 2;
        b_keyHandled = false;
        b_keyPending = false;
        b_releasePending = false;
        b_formRowCount = 2;
        s_inputText = "";
        s_searchResult = "";
        b_searchStreets = true;
        color_gradient_positions = new short[50];
        color_gradient_r_buf = new short[50];
        color_gradient_g_buf = new short[50];
        color_gradient_b_buf = new short[50];
        color_gradient_count = 0;
        color_gradient_length = 0;
        color_gradient_dr = 0;
        color_gradient_dg = 0;
        color_gradient_db = 0;
        // The settings stores are therefore named "jmap0" and "jmap1".
        recordPrefix = "jmap";
        i_textColor = 0;
        i_shadowColor = 0x666666;
        b_spare1 = true;
        b_spare2 = true;
        b_spare3 = true;
        this.midlet = midlet;
        setFullScreenMode(true);
        // Taken after the switch to full screen, which gives a GameCanvas a new buffer.
        g_graphics = getGraphics();
    }

    public final void start() {
        // State 4 makes this first flush show the splash image, before the canvas becomes current
        // and before loading begins on the new thread.
        b_screenState = 4;
        flushFrame();
        Thread.yield();
        Display.getDisplay(midlet).setCurrent(this);
        System.gc();
        // run does all the loading on this thread, so start returns at once.
        new Thread(this).start();
    }

    public final void exit(boolean saveOverride) {
        try {
            // exit(true) writes slot 1 first, so search options, layer visibility and trial
            // launches survive the exit.
            if (saveOverride) {
                saveSettings(1);
            }
            // Clearing the flag ends run's main loop.
            b_runGameThread = false;
            midlet.notifyDestroyed();
        } catch (Exception e) {
        }
    }

    private void initGame() {
        // Each block sits in its own try. A failure skips the rest of that block, but loadImages
        // and the later blocks still run.
        try {
            gameData = new GameDataLoader(this);
            System.gc();
            initFontMetrics();
            g_mainMap = new CityMap();
            System.gc();
            System.gc();
            // initLayout writes the map's bounds, so it has to come after the map object exists.
            initLayout();
            // The map gets this canvas as its renderer before its first draw.
            g_mainMap.renderer = this;
            g_mainMap.drawMap();
        } catch (Exception e) {
        }
        // Outside the try, so images load even when map setup failed.
        loadImages();
        try {
            loadText();
            System.gc();
            b_lineSpacing = 2;
            b_bitmapFont = true;
            // Help pages start half a soft-key plate below the panel top, and their height is one
            // plate less than the panel.
            s_pageX = s_panelX;
            s_pageY = (short) (s_panelY + g_panelTileH[1] / 2);
            s_pageWidth = s_screenWidth;
            s_pageHeight = (short) (s_panelHeight - g_panelTileH[1]);
            b_lineGap = 2;
            System.gc();
        } catch (Exception e) {
        }
        try {
            // getAppProperty gives null for a property that is not defined; an exception here is
            // ignored.
            phoneNumber = midlet.getAppProperty("Short-Number");
            messageText = midlet.getAppProperty("Code");
            paymentSystemText = midlet.getAppProperty("Payment-Text");
            websiteAddress = midlet.getAppProperty("Wap-Link");
        } catch (Exception e) {
        }
        // the application properties are overridden by fixed values
        phoneNumber = "1234";
        messageText = "APP_ID" + messageText;
        paymentSystemText = "2,99 usd";
        websiteAddress = "http://wap.example";
    }

    private void initLayout() {
        try {
            // The layout is fixed at 240 by 320; the size the device reports is not consulted.
            s_screenWidth = 240;
            s_screenHeight = 320;
            i_clipRectX = 0;
            i_clipRectY = 0;
            s_panelX = i_clipRectX;
            // The panel fills the screen below the title bar, whose height is panel 0's tile
            // height.
            s_panelY = (short) (i_clipRectY + g_panelTileH[0]);
            s_panelWidth = s_screenWidth;
            s_panelHeight = (short) (s_screenHeight - g_panelTileH[0]);
            // The map draws into exactly the panel rectangle.
            g_mainMap.x = s_panelX;
            g_mainMap.y = s_panelY;
            g_mainMap.w = s_panelWidth;
            g_mainMap.h = s_panelHeight;
            // number of list rows that fit above the soft key bar
            b_listMaxVisible = 0;
            // Example: with 30 px rows, a 300 px panel and a 30 px soft key plate, the test 30 *
            // (n + 1) - 10 < 270 holds up to n = 8 and fails at n = 9 (290), so nine rows fit.
            while (g_panelTileH[3] * (b_listMaxVisible + 1) - 10 < s_panelHeight - g_panelTileH[1]) {
                b_listMaxVisible++;
            }
        } catch (Exception e) {
        }
    }

    private void loadImages() {
        try {
            String[] imageNames = {"font", "panels1", "panels2", "icons_but", "subway", "signs", "tm"};
            byte[] imageSlots = {0, 1, 2, 3, 4, 5, 6};
            // The bar then shows 85, 87, and so on up to 97 percent for the seven images.
            i_loadProgress = 85;
            for (int index = 0; index < imageNames.length; index++) {
                setProgress(i_loadProgress);
                i_loadProgress += 2;
                try {
                    String path = "/" + imageNames[index] + ".png";
                    // getResourceAsStream returns null for a missing resource, and that image is
                    // then skipped.
                    InputStream imageInputStream = getClass().getResourceAsStream(path);
                    if (imageInputStream != null) {
                        // Each image goes to its slot in imageSlots. A missing resource leaves its
                        // slot null, and drawImagePart then skips it.
                        try {
                            g_Images[imageSlots[index]] = Image.createImage(imageInputStream);
                        } finally {
                            imageInputStream.close();
                        }
                    }
                } catch (Exception exception) {
                }
                System.gc();
            }
        } catch (Exception exception) {
        }
    }

    public final void run() {
        try {
            initGame();
            // Slot 0 is empty or unreadable on a first launch. The app then starts as a trial with
            // five launches and stores the trial flag at once.
            if (!loadSettings(0)) {
                b_trialVersion = true;
                i_trialTime = 5;
                saveSettings(0);
            }
            // When slot 1 exists it replaces the launch count, the search options and the layer
            // visibility; otherwise the defaults stay.
            loadSettings(1);
            // One launch is spent per start. The lower value reaches the store only when slot 1 is
            // saved later.
            if (i_trialTime > 0) {
                i_trialTime--;
            }
            b_runGameThread = true;
            b_screenState = 0;
            // The first frame sends the map command 8 and does a full map paint.
            g_mainMap.pendingCommand = 8;
            b_mapPaint = true;
            while (b_runGameThread) {
                long startTime = System.currentTimeMillis();
                Thread.yield();
                // Skipped in the frame after a press, when the counter has reached 1; see
                // i_framesSinceKey.
                if (i_framesSinceKey != 1) {
                    switch (b_screenMode) {
                        case 0:
                            updateMap();
                            break;
                        case 6:
                            updateScheme();
                            // On the scheme screen the blink state toggles every 4th frame.
                            // After startBlink it keeps going for 30 frames, about 2.4 s at 80 ms
                            // a frame, and then the map gets command 8.
                            if (i_frameCounter % 4 == 0) {
                                b_blinkOn = !b_blinkOn;
                                b_schemePaint = true;
                            }
                            if (b_blinking) {
                                b_blinkCounter++;
                                if (b_blinkCounter >= 30) {
                                    b_blinkCounter = 0;
                                    b_blinking = false;
                                    b_schemePaint = true;
                                    g_mainMap.pendingCommand = 8;
                                }
                            }
                            break;
                        case 1:
                            updateMenu();
                            break;
                        case 2:
                            updateTextEntry();
                            break;
                        case 4:
                        case 7:
                            updateResults();
                            break;
                        case 5:
                            updateSelection();
                            break;
                        case 8:
                            updateConfirm();
                            break;
                        case 9:
                            updateTextPage();
                            break;
                    }
                    // Cleared after the update so the next frame can accept a new press. A release
                    // that arrived meanwhile is applied here.
                    b_keyHandled = false;
                    b_keyPending = false;
                    if (b_releasePending) {
                        b_releasePending = false;
                        b_keyUpHeld = false;
                        b_keyDownHeld = false;
                        b_keyLeftHeld = false;
                        b_keyRightHeld = false;
                    }
                }
                i_framesSinceKey++;
                if (showtopbar) {
                    // Example: a 300 px title on a 240 px screen waits 21 frames, then moves 2 px
                    // a frame. At offset 64, 300 - 64 = 236 ≤ 236, so it turns back; it pauses
                    // again at 0.
                    if (i_titleTextWidth > s_screenWidth + 2 && i_titleScrollDelay > i_titleScrollPause) {
                        if (!b_titleScrollBack) {
                            i_titleScrollOffset += i_titleScrollStep;
                            if (i_titleTextWidth - i_titleScrollOffset <= s_screenWidth - 4) {
                                b_titleScrollBack = true;
                                i_titleScrollDelay = 0;
                            }
                        } else {
                            i_titleScrollOffset -= i_titleScrollStep;
                            if (i_titleScrollOffset <= 0) {
                                b_titleScrollBack = false;
                                i_titleScrollDelay = 0;
                            }
                        }
                        b_titlePaint = true;
                    }
                    i_titleScrollDelay++;
                }
                if (b_itemScrollOn) {
                    // Same back-and-forth scroll for the highlighted list item: 3 px steps after a
                    // 10 frame pause, turning once the remaining width is within 10 px of the
                    // screen width. Only the cursor row is repainted.
                    if (i_itemTextWidth > s_screenWidth + 2 && i_itemScrollDelay > i_itemScrollPause) {
                        if (!b_itemScrollBack) {
                            i_itemScrollOffset += i_itemScrollStep;
                            if (i_itemTextWidth - i_itemScrollOffset <= s_screenWidth - 10) {
                                b_itemScrollBack = true;
                                i_itemScrollDelay = 0;
                            }
                        } else {
                            i_itemScrollOffset -= i_itemScrollStep;
                            if (i_itemScrollOffset <= 0) {
                                b_itemScrollBack = false;
                                i_itemScrollDelay = 0;
                            }
                        }
                        b_listPaint = true;
                    }
                    i_itemScrollDelay++;
                }
                // A frame flushes only when some part was flagged; an idle screen costs no
                // drawing.
                if (b_mapPaint || b_schemePaint || b_titlePaint || b_bodyPaint || b_menuPaint || b_formPaint
                        || b_listPaint || b_selectionPaint || b_confirmPaint || b_pagePaint) {
                    flushFrame();
                    while (b_isRepaintProcess) {
                        Thread.yield();
                    }
                }
                long endTime = System.currentTimeMillis();
                long pauseTime = endTime - startTime;
                try {
                    // Example: a frame that took 30 ms sleeps 50 ms. One that took 100 ms gives
                    // -20 and does not sleep. Any value over 200 is also treated as 0.
                    long sleepPauseTime = (short) (i_curTimeFrame - pauseTime);
                    if (sleepPauseTime < 0L || sleepPauseTime > 200L) {
                        sleepPauseTime = 0L;
                    }
                    Thread.sleep(sleepPauseTime);
                } catch (InterruptedException ex) {
                }
                i_frameCounter++;
                // A trial that ran out of launches or passed 100 presses switches to the purchase
                // confirmation. Setting b_confirmType to 1 keeps this from firing again while that
                // screen stays up.
                if (b_confirmType != 1 && b_trialVersion && (i_keyPressTimes > 100 || i_trialTime <= 0)) {
                    setMessage(strLang[25]);
                    i_currentMenuItem = 0;
                    b_screenMode = 8;
                    b_confirmPaint = true;
                    b_confirmType = 1;
                    saveSettings(1);
                }
            }
        } catch (Exception ex) {
        }
    }

    private void flushFrame() {
        // paintBuffer draws into the off-screen buffer and flushGraphics then copies it to the
        // display, so a frame appears all at once.
        paintBuffer();
        flushGraphics();
    }

    private void paintBuffer() {
        switch (b_screenState) {
            case 0:
                paintPage(g_graphics);
                break;
            case 2:
                g_graphics.setColor(di_barColor);
                // A 4 px bar 5 px above the bottom edge, with a 2 px fill inset by one pixel; its
                // length follows i_progressWidth.
                g_graphics.fillRect(i_clipRectX + 4, i_clipRectY + s_screenHeight - 5, i_progressBarWidth, 4);
                g_graphics.setColor(0x23F6);
                g_graphics.fillRect(i_clipRectX + 5, i_clipRectY + s_screenHeight - 4, i_progressWidth, 2);
                break;
            case 4:
                try {
                    // The splash image is loaded again on every call; if it cannot be read,
                    // nothing is drawn.
                    Image image = Image.createImage("/splash2.png");
                    g_graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                } catch (Exception exception) {
                }
                break;
        }
    }

    private void paintPage(Graphics gr) {
        // True while painting; run waits on it after flushFrame.
        b_isRepaintProcess = true;
        try {
            // A map or scheme redraw covers the title and the soft keys, so both are queued again.
            // The map takes priority. If both flags are set, the scheme stays pending for the
            // next frame.
            if (b_mapPaint || b_schemePaint) {
                b_titlePaint = true;
                b_bodyPaint = true;
                if (b_mapPaint) {
                    g_mainMap.drawFrame(gr);
                    b_mapPaint = false;
                } else if (b_schemePaint) {
                    g_mainMap.drawOverview(gr);
                    b_schemePaint = false;
                }
                // The title text and top bar visibility come from the map after each map or scheme
                // redraw.
                s_titleText = g_mainMap.statusText;
                showtopbar = g_mainMap.infoShown;
            }
            if (b_titlePaint) {
                paintTitleBar(gr);
                b_titlePaint = false;
            }
            // Overlays are painted on every call, after the base layer, so they stay on top.
            paintOverlays(gr, i_clipRectY);
        } catch (Exception ex) {
        }
        b_isRepaintProcess = false;
    }

    private void paintOverlays(Graphics gr, int clipRectY) {
        try {
            i_paintOffsetY = clipRectY;
            // Overlays paint in a fixed order. Each screen body raises b_bodyPaint, so the soft
            // key plates are drawn last, over it; the menu and the confirmation do not raise it.
            if (b_listPaint) {
                paintList(gr);
                b_listPaint = false;
                // Both list flags are cleared here. The next list action chooses between a full
                // and a one-row repaint again.
                b_listFullPaint = false;
                b_bodyPaint = true;
            }
            if (b_selectionPaint) {
                paintSelection(gr);
                b_selectionPaint = false;
                b_bodyPaint = true;
            }
            if (b_pagePaint) {
                paintTextPage(gr);
                b_pagePaint = false;
                b_bodyPaint = true;
            }
            if (b_menuPaint) {
                paintMenu(gr);
                b_menuPaint = false;
            }
            if (b_confirmPaint) {
                paintConfirm(gr);
                b_confirmPaint = false;
            }
            if (b_formPaint) {
                paintSearchForm(gr);
                b_formPaint = false;
                b_bodyPaint = true;
            }
            if (b_bodyPaint) {
                paintSoftKeys(gr);
                b_bodyPaint = false;
            }
        } catch (Exception ex) {
        }
    }

    final void drawCursorIcon(Graphics gr, int x, int y) {
        try {
            // The cursor icon is placed with its corner 7 px up and left of the given point.
            drawImagePart(gr, g_Images[3], g_iconSrcX[3], g_iconSrcY[3], g_iconW[3], g_iconH[3], 0, x - 7, y - 7, 0);
        } catch (Exception ex) {
        }
    }

    private void paintTitleBar(Graphics gr) {
        // Panel 0 is tiled in whole tiles until x reaches the screen width, so the last tile may
        // run past the right edge.
        for (int x = 0; x < s_screenWidth; x += g_panelTileW[0]) {
            drawImagePart(gr, g_Images[1], g_panelSrcX[0], g_panelSrcY[0], g_panelTileW[0], g_panelTileH[0], 0,
                    i_clipRectX + x, i_clipRectY, 0);
        }
        if (showtopbar) {
            // The title is shifted left by the scroll offset and centred vertically; e.g. a 24 px
            // bar and a 10 px font give (24 - 10 - 1) / 2 = 6.
            drawText(gr, s_titleText, i_clipRectX + 2 - i_titleScrollOffset,
                    i_clipRectY + (g_panelTileH[0] - b_fontHeight - 1) / 2, b_fontColor, false);
        }
    }

    private void paintSoftKeys(Graphics gr) {
        int yPos = i_paintOffsetY + s_screenHeight - g_panelTileH[1];
        // A soft key value of -1 hides that plate. Otherwise the value is the icon number, drawn
        // at that icon's own offsets inside the plate.
        if (b_leftSoftKey != -1) {
            drawImagePart(gr, g_Images[1], g_panelSrcX[1], g_panelSrcY[1], g_panelTileW[1], g_panelTileH[1], 0,
                    i_clipRectX, yPos, 0);
            drawImagePart(gr, g_Images[3], g_iconSrcX[b_leftSoftKey], g_iconSrcY[b_leftSoftKey],
                    g_iconW[b_leftSoftKey], g_iconH[b_leftSoftKey], 0, i_clipRectX + g_iconOffsetX[b_leftSoftKey],
                    yPos + g_iconOffsetY[b_leftSoftKey], 0);
        }
        if (b_rightSoftKey != -1) {
            // The right plate is aligned to the right screen edge by its own tile width.
            int xPos = i_clipRectX + s_screenWidth - g_panelTileW[2];
            drawImagePart(gr, g_Images[1], g_panelSrcX[2], g_panelSrcY[2], g_panelTileW[2], g_panelTileH[2], 0,
                    xPos, yPos, 0);
            drawImagePart(gr, g_Images[3], g_iconSrcX[b_rightSoftKey], g_iconSrcY[b_rightSoftKey],
                    g_iconW[b_rightSoftKey], g_iconH[b_rightSoftKey], 0, xPos + g_iconOffsetX[b_rightSoftKey],
                    yPos + g_iconOffsetY[b_rightSoftKey], 0);
        }
    }

    private void paintMenu(Graphics gr) {
        try {
            int xPos;
            // The popup is centred from its width, taken as twice panel 8's width plus
            // g_panelCount[9] middle tiles. It is drawn at the screen bottom as left cap, middle
            // tiles and right cap.
            int popupX = xPos = i_clipRectX + (s_screenWidth - (g_panelTileW[8] * 2 + g_panelTileW[9] * g_panelCount[9])) / 2;
            int yPos = i_paintOffsetY + s_screenHeight - g_panelTileH[8];
            for (int panel = 8; panel < 11; panel++) {
                for (int tile = 0; tile < g_panelCount[panel]; tile++) {
                    drawImagePart(gr, g_Images[2], g_panelSrcX[panel], g_panelSrcY[panel], g_panelTileW[panel],
                            g_panelTileH[panel], 0, xPos, yPos, 0);
                    xPos += g_panelTileW[panel];
                }
            }
            // xEnd is the left edge of the right cap, where the selection bar stops.
            int xEnd = xPos - g_panelTileW[10];
            int barX = popupX;
            int centreX = i_clipRectX + s_screenWidth / 2;
            int popupHeight = g_panelTileH[8];
            // Rows are centred in the popup. Example: a 120 px popup, 6 rows and a 10 px font give
            // (120 - 66) / 2 + 4 = 31 px below the popup top.
            int rowY = i_paintOffsetY + s_screenHeight - popupHeight + (popupHeight - menuHeight * (b_fontHeight + 1)) / 2 + 4;
            for (int row = 0; row < menuHeight; row++) {
                if (row == i_currentMenuItem) {
                    // The selection bar is tiled up to the start of the right cap. A final tile
                    // anchored TOP|LEFT at xEnd - 5 closes it.
                    for (; barX < xEnd; barX += g_panelTileW[3]) {
                        drawImagePart(gr, g_Images[1], g_panelSrcX[3], g_panelSrcY[3], g_panelTileW[3],
                                b_fontHeight + 2, 0, barX + 3, rowY - 1, 0);
                    }
                    drawImagePart(gr, g_Images[1], g_panelSrcX[3], g_panelSrcY[3], g_panelTileW[3],
                            b_fontHeight + 2, 0, xEnd - 5, rowY - 1, Graphics.TOP | Graphics.LEFT);
                }
                // Menu rows display strLang entries through menuItems, offset by the scroll, so
                // row i shows entry i + i_currentScroll of the current set.
                drawText(gr, strLang[menuItems[i_currentMenuSet][row + i_currentScroll]],
                        centreX, rowY, b_fontColor, true);
                rowY += b_fontHeight + 1;
            }
            boolean arrowUp = false;
            boolean arrowDown = false;
            if (i_currentScroll > 0) {
                arrowUp = true;
            }
            // Example: set 0 has 7 items shown 6 at a time, so scroll 0 shows only the down arrow
            // and scroll 1 only the up arrow.
            if (i_currentScroll < i_numMenuItems - menuHeight) {
                arrowDown = true;
            }
            drawArrows(gr, arrowUp, arrowDown, xEnd, yPos + g_iconOffsetY[8],
                    i_paintOffsetY + s_screenHeight - g_iconOffsetY[9]);
        } catch (Exception ex) {
        }
    }

    private void paintSearchForm(Graphics gr) {
        boolean isHighlighted = false;
        try {
            // The whole form is redrawn every time: background gradient, then the selection bar
            // under the current row.
            drawGradientRect(gr, s_panelX, s_panelY, s_panelX + s_panelWidth, s_panelY + s_panelHeight, 0x666666, 0x222222);
            drawTrack(gr, s_panelX, s_panelY + b_formRow * g_panelTileH[3]);
            int xPos = s_panelX + 5;
            int yPos = s_panelY + (g_panelTileH[3] - g_panelTileH[7]) / 2;
            for (int row = 0; row < b_formRowCount; row++) {
                gr.setColor(0x4F4F38);
                gr.drawLine(s_panelX, s_panelY + g_panelTileH[3] * (row + 1), s_panelX + s_screenWidth,
                        s_panelY + g_panelTileH[3] * (row + 1));
                // Checkbox ticks show the stored options b_searchStreets and b_searchObjects;
                // labels come from strLang[6] and strLang[7].
                if (row == 0 && b_searchStreets || row == 1 && b_searchObjects) {
                    isHighlighted = true;
                }
                drawItem(gr, xPos, yPos, isHighlighted, strLang[6 + row]);
                isHighlighted = false;
                yPos += g_panelTileH[3];
            }
            // The input field is centred the same way as the menu popup, from panels 4, 5 and 6,
            // one row height below the last checkbox row.
            int tileX = i_clipRectX + (s_screenWidth - (g_panelTileW[4] * 2 + g_panelTileW[5] * g_panelCount[5])) / 2;
            int fieldY = s_panelY + g_panelTileH[3] * b_formRowCount + (g_panelTileH[3] - g_panelTileH[4]) / 2;
            int fieldX = tileX;
            fieldY++;
            int panel;
            for (panel = 4; panel < 7; panel++) {
                for (int tile = 0; tile < g_panelCount[panel]; tile++) {
                    drawImagePart(gr, g_Images[1], g_panelSrcX[panel], g_panelSrcY[panel], g_panelTileW[panel],
                            g_panelTileH[panel], 0, tileX, fieldY, 0);
                    tileX += g_panelTileW[panel];
                }
            }
            // The cursor box is drawn only while the text field row is selected.
            if (b_formRow == b_formRowCount) {
                int cursorWidth;
                // While a multi-tap character is still pending, the box covers that character;
                // otherwise it is a fixed 8 px wide.
                if (s_inputText.length() > 0 && b_multiTapTimer != 0) {
                    cursorWidth = getCharWidth(s_inputText.charAt(s_inputText.length() - 1));
                } else {
                    cursorWidth = 8;
                }
                gr.setColor(0x1F537F);
                gr.fillRect(fieldX + 3 + i_cursorX, fieldY + (g_panelTileH[panel] - b_fontHeight) / 2 + g_panelCount[3],
                        cursorWidth + 1, b_fontHeight + 2);
                if (b_multiTapTimer != 0) {
                    // characters of the pressed key, with the current one highlighted
                    int xChar = s_panelX + s_screenWidth - 50;
                    for (int idx = 0; idx < charSets[b_multiTapKey].length; idx++) {
                        int charWidth = getCharWidth(charSets[b_multiTapKey][idx]);
                        if (idx == b_multiTapIndex) {
                            gr.setColor(di_selTrackColor);
                            gr.fillRect(xChar - 1, i_paintOffsetY + (g_panelTileH[0] - b_fontHeight - 2) / 2,
                                    charWidth + 1, b_fontHeight + 1);
                        }
                        drawText(gr, "" + charSets[b_multiTapKey][idx], xChar,
                                i_paintOffsetY + (g_panelTileH[0] - b_fontHeight - 1) / 2, b_fontColor, false);
                        xChar += charWidth;
                    }
                }
            }
            drawText(gr, s_inputText, fieldX + 4, fieldY + (g_panelTileH[4] - b_fontHeight) / 2 + 1,
                    b_fontColor, false);
            // The search result line sits one row below the input field.
            drawText(gr, s_searchResult, s_panelX + 10, fieldY + g_panelTileH[3] + g_panelCount[3],
                    b_fontColor, false);
        } catch (Exception ex) {
        }
    }

    private void paintList(Graphics gr) {
        int textOffset = 4;
        try {
            // A full repaint clears the panel with the gradient. A partial one redraws only the
            // selection bar and the cursor row over what is already there.
            if (b_listFullPaint) {
                drawGradientRect(gr, s_panelX, s_panelY, s_panelX + s_panelWidth, s_panelY + s_panelHeight, 0x666666, 0x222222);
            }
            short xPos = s_panelX;
            drawTrack(gr, xPos, s_panelY + b_listCursor * g_panelTileH[3]);
            // Item icons take 12 px, so text moves right when the map shows icons.
            if (g_mainMap.showIcons) {
                textOffset += 12;
            }
            int yPos = s_panelY;
            for (int row = 0; row < b_listVisible; row++) {
                int scrollOffset = 0;
                // a partial repaint only redraws the row under the cursor
                if (!b_listFullPaint) {
                    row = b_listCursor;
                    yPos += g_panelTileH[3] * row;
                    // In partial mode only the cursor row scrolls horizontally, by the item scroll
                    // offset.
                    scrollOffset = i_itemScrollOffset;
                }
                gr.setColor(0x4F4F38);
                gr.drawLine(s_panelX, s_panelY + g_panelTileH[3] * (row + 1), s_panelX + s_screenWidth,
                        s_panelY + g_panelTileH[3] * (row + 1));
                // selectItem loads itemText and itemType of that list entry for the calls below.
                g_mainMap.selectItem(row + s_listScroll);
                if (g_mainMap.showIcons) {
                    g_mainMap.paintIcon(gr, g_mainMap.itemType, xPos + 8 - scrollOffset, yPos + g_panelTileH[3] / 2,
                            false, true, false);
                }
                drawText(gr, g_mainMap.itemText, s_panelX + textOffset - scrollOffset,
                        yPos + (g_panelTileH[3] - b_fontHeight) / 2 + 1, b_fontColor, false);
                yPos += g_panelTileH[3];
                if (!b_listFullPaint) {
                    // Setting row to b_listVisible ends the loop after this one row.
                    row = b_listVisible;
                }
            }
            // A scroll bar appears only when the list has more than one page. Example: 40 entries
            // and a 216 px range put the thumb for entry 20 at 216 * 20 / 40 = 108 px.
            if (s_listPages > 1) {
                int barX = i_clipRectX + s_panelWidth - 4;
                gr.setColor(0x666666);
                gr.fillRect(barX, s_panelY, 4, s_panelHeight);
                gr.setColor(0);
                gr.drawLine(barX, s_panelY, barX, s_panelY + s_panelHeight);
                gr.fillRect(barX + 1, s_panelY + i_scrollRange * (s_listScroll + b_listCursor) / s_listCount, 3,
                        i_scrollThumb);
            }
        } catch (Exception ex) {
        }
    }

    private void paintSelection(Graphics gr) {
        boolean isActive = false;
        try {
            drawGradientRect(gr, s_panelX, s_panelY, s_panelX + s_panelWidth, s_panelY + s_panelHeight, 0x666666, 0x222222);
            drawTrack(gr, s_panelX, s_panelY + b_listCursor * g_panelTileH[3]);
            int xPos = s_panelX + 5;
            int yPos = s_panelY + (g_panelTileH[3] - g_panelTileH[7]) / 2;
            for (int row = 0; row < b_listVisible; row++) {
                gr.setColor(0x4F4F38);
                gr.drawLine(s_panelX, s_panelY + g_panelTileH[3] * (row + 1), s_panelX + s_screenWidth,
                        s_panelY + g_panelTileH[3] * (row + 1));
                g_mainMap.selectItem(row + s_listScroll);
                // The checkbox shows whether the map currently has this item's type turned on.
                if (g_mainMap.isTypeSelected(g_mainMap.itemType)) {
                    isActive = true;
                }
                g_mainMap.paintIcon(gr, g_mainMap.itemType, xPos + 5, yPos + 6, false, true, false);
                drawItem(gr, xPos + 17, yPos, isActive, g_mainMap.itemText);
                isActive = false;
                yPos += g_panelTileH[3];
            }
        } catch (Exception ex) {
        }
    }

    private void paintTextPage(Graphics gr) {
        try {
            drawGradientRect(gr, s_panelX, s_panelY, s_panelX + s_panelWidth, s_panelY + s_panelHeight, 0x666666, 0x222222);
            // -1 puts paintTextLines in scroll mode, and it has to run before drawArrows because
            // it sets both scroll flags.
            i_shownPage = -1;
            b_pageCentered = true;
            paintTextLines(gr);
            drawArrows(gr, b_canScrollUp, b_canScrollDown, i_clipRectX + s_panelWidth - g_iconW[8] - 2,
                    s_panelY + g_iconH[8], i_clipRectY + s_screenHeight - g_panelTileH[1] - g_iconH[9] * 2);
        } catch (Exception ex) {
        }
    }

    private void paintConfirm(Graphics gr) {
        try {
            drawGradientRect(gr, s_panelX, s_panelY, s_panelX + s_panelWidth, s_panelY + s_panelHeight, 0x666666, 0x222222);
            int xPos = s_panelX + s_screenWidth / 2;
            int yPos = s_panelY + s_panelHeight / 2 - 4;
            // Type 0 shows one line, strLang[15]. Type 1 shows five lines with the phone number
            // and payment text, starting higher so the block stays centred.
            if (b_confirmType == 0) {
                yPos -= b_fontHeight * 3 / 2;
                drawText(gr, strLang[15], xPos, yPos, b_fontColor, true);
                yPos += b_fontHeight + b_lineGap;
                yPos += b_fontHeight + b_lineGap;
            } else if (b_confirmType == 1) {
                yPos -= b_fontHeight * 7 / 2;
                drawText(gr, strLang[26], xPos, yPos, b_fontColor, true);
                yPos += b_fontHeight + b_lineGap;
                drawText(gr, strLang[21], xPos, yPos, b_fontColor, true);
                yPos += b_fontHeight + b_lineGap;
                drawText(gr, strLang[22] + phoneNumber, xPos, yPos, b_fontColor, true);
                yPos += b_fontHeight + b_lineGap;
                drawText(gr, strLang[24], xPos, yPos, b_fontColor, true);
                yPos += b_fontHeight + b_lineGap;
                drawText(gr, paymentSystemText, xPos, yPos, b_fontColor, true);
                yPos += b_fontHeight + b_lineGap;
            }
            gr.setColor(0);
            // i_currentMenuItem 1 highlights the left choice, strLang[16]; 0 highlights the right
            // one, strLang[17]. updateConfirm reads the same value.
            if (i_currentMenuItem == 1) {
                gr.fillRect(s_panelX + s_panelWidth / 4 - 15, yPos, 30, b_fontHeight);
            } else {
                gr.fillRect(s_panelX + s_panelWidth * 3 / 4 - 15, yPos, 30, b_fontHeight);
            }
            drawText(gr, strLang[16], s_panelX + s_panelWidth / 4, yPos, b_fontColor, true);
            drawText(gr, strLang[17], s_panelX + s_panelWidth * 3 / 4, yPos, b_fontColor, true);
        } catch (Exception ex) {
        }
    }

    private void drawArrows(Graphics gr, boolean up, boolean down, int xpos, int ypos1, int ypos2) {
        if (up) {
            drawImagePart(gr, g_Images[3], g_iconSrcX[8], g_iconSrcY[8], g_iconW[8], g_iconH[8], 0, xpos, ypos1, 0);
        }
        if (down) {
            drawImagePart(gr, g_Images[3], g_iconSrcX[9], g_iconSrcY[9], g_iconW[9], g_iconH[9], 0, xpos, ypos2, 0);
        }
    }

    /**
     * Repeats panel 3 from x1 to the panel's right edge, forming the highlight bar of one row.
     */
    private void drawTrack(Graphics gr, int x1, int y1) {
        int x = x1;
        while (x < s_panelX + s_panelWidth) {
            drawImagePart(gr, g_Images[1], g_panelSrcX[3], g_panelSrcY[3], g_panelTileW[3], g_panelTileH[3], 0, x, y1, 0);
            x += g_panelTileW[3];
        }
    }

    private void drawItem(Graphics gr, int x1, int y1, boolean checked, String text) {
        // A checkbox plate, a tick icon 5 when checked, and the label 16 px to the right.
        drawImagePart(gr, g_Images[1], g_panelSrcX[7], g_panelSrcY[7], g_panelTileW[7], g_panelTileH[7], 0, x1, y1, 0);
        if (checked) {
            drawImagePart(gr, g_Images[3], g_iconSrcX[5], g_iconSrcY[5], g_iconW[5], g_iconH[5], 0,
                    x1 + g_iconOffsetX[5], y1 + g_iconOffsetY[5], 0);
        }
        drawText(gr, text, x1 + 16, y1, b_fontColor, false);
    }

    final void setProgress(int percent) {
        // Switching to state 2 makes the flush below draw the progress bar. Example: a 240 px
        // screen gives a 230 px bar, and 50 percent fills 115 px.
        b_screenState = 2;
        i_progressBarWidth = s_screenWidth - 10;
        i_progressWidth = i_progressBarWidth * percent / 100;
        flushFrame();
        Thread.yield();
    }

    protected final void keyPressed(int keyCode) {
        try {
            // Counted before the pending check, so every press counts toward the trial limit, even
            // ones ignored below.
            i_keyPressTimes++;
            i_framesSinceKey = 0;
            if (b_keyPending) {
                return;
            }
            b_keyPending = true;
            if (b_keyHandled) {
                return;
            }
            b_keyHandled = true;
            // Any key on the search form forces a form repaint.
            if (b_screenMode == 2) {
                b_formPaint = true;
            }
            // -6, -7 and -8 are the soft keys and the clear key
            switch (keyCode) {
                case -8:
                    b_keyBackPress = true;
                    return;
                case -7:
                // Keys 6 and 7 behave like the left and right soft keys, and star and pound do the
                // same below.
                case 7:
                    b_keyRightPress = true;
                    return;
                case -6:
                case 6:
                    b_keyLeftPress = true;
                    return;
                default:
                    if (keyCode == KEY_STAR) {
                        b_keyLeftPress = true;
                        return;
                    }
                    if (keyCode == KEY_POUND) {
                        b_keyRightPress = true;
                        return;
                    }
                    switch (keyCode) {
                        case KEY_NUM0:
                            b_nextKey = 0;
                            break;
                        case KEY_NUM1:
                            b_nextKey = 1;
                            break;
                        case KEY_NUM2:
                            b_nextKey = 2;
                            break;
                        case KEY_NUM3:
                            b_nextKey = 3;
                            break;
                        case KEY_NUM4:
                            b_nextKey = 4;
                            break;
                        case KEY_NUM5:
                            b_nextKey = 5;
                            break;
                        case KEY_NUM6:
                            b_nextKey = 6;
                            break;
                        case KEY_NUM7:
                            b_nextKey = 7;
                            break;
                        case KEY_NUM8:
                            b_nextKey = 8;
                            break;
                        case KEY_NUM9:
                            b_nextKey = 9;
                            break;
                        default:
                            break;
                    }
                    // A number key stops here, so keys 2, 4, 6 and 8 are not also taken as
                    // direction keys. The game action is only looked up while b_nextKey is -1.
                    if (b_nextKey != -1) {
                        return;
                    }
                    i_gameAction = getGameAction(keyCode);
                    switch (i_gameAction) {
                        case UP:
                            b_keyUpHeld = true;
                            break;
                        case LEFT:
                            b_keyLeftHeld = true;
                            break;
                        case RIGHT:
                            b_keyRightHeld = true;
                            break;
                        case DOWN:
                            b_keyDownHeld = true;
                            break;
                        case FIRE:
                            b_keyFireHeld = true;
                            break;
                        default:
                            break;
                    }
                    break;
            }
        } catch (Exception ex) {
        }
    }

    protected final void keyReleased(int keyCode) {
        try {
            // If the press has not been handled yet, clearing the flag now would lose it, so the
            // release is deferred to the end of run's frame.
            if (b_keyPending) {
                b_releasePending = true;
                return;
            }
            i_gameAction = getGameAction(keyCode);
            switch (i_gameAction) {
                case UP:
                    b_keyUpHeld = false;
                    break;
                case LEFT:
                    b_keyLeftHeld = false;
                    break;
                case RIGHT:
                    b_keyRightHeld = false;
                    break;
                case DOWN:
                    b_keyDownHeld = false;
                    break;
                case FIRE:
                    b_keyFireHeld = false;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }

    private void updateMap() {
        try {
            // The left soft key toggles touchMode. The icon becomes 0 in touch mode 1 and 1
            // otherwise, and the map gets command 10 or 9.
            if (b_keyLeftPress) {
                b_keyLeftPress = false;
                b_bodyPaint = true;
                if (g_mainMap.touchMode == 1) {
                    b_leftSoftKey = 1;
                    g_mainMap.touchMode = 0;
                    g_mainMap.pendingCommand = 9;
                } else {
                    b_leftSoftKey = 0;
                    g_mainMap.touchMode = 1;
                    g_mainMap.pendingCommand = 10;
                }
                b_mapPaint = true;
            } else if (b_keyRightPress) {
                // The right soft key opens menu set i_currentMenuSet as a popup over the map.
                b_keyRightPress = false;
                b_leftSoftKey = 6;
                b_rightSoftKey = 7;
                b_screenMode = 1;
                b_menuPaint = true;
                b_bodyPaint = true;
                resetMenuRange();
            } else if (b_keyFireHeld) {
                // Fire is cleared once it is used, so it sends command 11 once. Held directions
                // are not cleared and send commands 1 to 4 every frame until release.
                b_keyFireHeld = false;
                b_mapPaint = true;
                g_mainMap.pendingCommand = 11;
            } else if (b_keyUpHeld) {
                b_mapPaint = true;
                g_mainMap.pendingCommand = 1;
            } else if (b_keyDownHeld) {
                b_mapPaint = true;
                g_mainMap.pendingCommand = 2;
            } else if (b_keyLeftHeld) {
                b_mapPaint = true;
                g_mainMap.pendingCommand = 3;
            } else if (b_keyRightHeld) {
                b_mapPaint = true;
                g_mainMap.pendingCommand = 4;
            }
            // Number keys 1, 3, 7 and 9 send commands 6, 7, 13 and 14. This runs after the branch
            // above, so it can replace that frame's command.
            switch (b_nextKey) {
                case 1:
                    b_mapPaint = true;
                    g_mainMap.pendingCommand = 6;
                    break;
                case 3:
                    b_mapPaint = true;
                    g_mainMap.pendingCommand = 7;
                    break;
                case 7:
                    b_mapPaint = true;
                    g_mainMap.pendingCommand = 13;
                    break;
                case 9:
                    b_mapPaint = true;
                    g_mainMap.pendingCommand = 14;
                    break;
                default:
                    break;
            }
            b_nextKey = -1;
        } catch (Exception ex) {
        }
    }

    private void updateScheme() {
        try {
            // On the scheme the left soft key sends command 11 and starts the blink that run
            // counts down.
            if (b_keyLeftPress) {
                b_keyLeftPress = false;
                b_schemePaint = true;
                startBlink();
                g_mainMap.pendingCommand = 11;
            } else if (b_keyRightPress) {
                b_keyRightPress = false;
                b_leftSoftKey = 6;
                b_rightSoftKey = 7;
                b_screenMode = 1;
                b_menuPaint = true;
                resetMenuRange();
            } else if (b_keyFireHeld) {
                b_keyFireHeld = false;
                b_bodyPaint = true;
                // Confirming with a selection drops back to the map screen with menu set 0 and
                // the two-row search form.
                if (g_mainMap.hasSelection()) {
                    g_mainMap.pendingCommand = 15;
                    i_currentMenuSet = 0;
                    b_screenMode = 0;
                    b_mapPaint = true;
                    b_schemePaint = false;
                    b_leftSoftKey = 1;
                    b_rightSoftKey = 2;
                    b_formRow = 0;
                    b_formRowCount = 2;
                }
            } else if (b_keyUpHeld) {
                b_schemePaint = true;
                g_mainMap.pendingCommand = 1;
            } else if (b_keyDownHeld) {
                b_schemePaint = true;
                g_mainMap.pendingCommand = 2;
            } else if (b_keyLeftHeld) {
                b_schemePaint = true;
                g_mainMap.pendingCommand = 3;
                startBlink();
            } else if (b_keyRightHeld) {
                b_schemePaint = true;
                g_mainMap.pendingCommand = 4;
                startBlink();
            }
            b_nextKey = -1;
        } catch (Exception ex) {
        }
    }

    private void updateMenu() {
        try {
            if (b_keyUpHeld) {
                b_menuPaint = true;
                // Up moves the cursor and scrolls only at the top row; down scrolls only at the
                // last visible row. Example: with 7 items and 6 rows, item 5 at scroll 0 goes to
                // scroll 1, then stops.
                if (i_currentMenuItem > 0) {
                    i_currentMenuItem--;
                } else if (i_currentScroll > 0) {
                    i_currentScroll--;
                }
            } else if (b_keyDownHeld) {
                b_menuPaint = true;
                if (i_currentMenuItem < menuHeight - 1) {
                    i_currentMenuItem++;
                } else if (i_currentScroll + i_currentMenuItem < i_numMenuItems - 1) {
                    i_currentScroll++;
                }
            } else if (!b_keyLeftPress && !b_keyFireHeld) {
                if (b_keyRightPress) {
                    b_keyRightPress = false;
                    returnToMap();
                }
            } else {
                b_keyLeftPress = false;
                b_keyFireHeld = false;
                if (i_currentMenuSet == 0) {
                    // Actions go by the item plus the scroll, which is the index in menuItems[0]:
                    // 0 search form, 1 scheme, 2 layer list, 3 and 6 help pages, 4 web link, 5
                    // exit confirmation.
                    if (i_currentMenuItem + i_currentScroll == 0) {
                        b_leftSoftKey = -1;
                        b_rightSoftKey = 7;
                        b_screenMode = 2;
                        b_formPaint = true;
                        setMessage(strLang[0]);
                        s_searchResult = "";
                        b_formRow = 2;
                        b_formRowCount = 2;
                        // The form edits copies, so the stored options change only through
                        // updateTextEntry.
                        b_curSearchStreets = b_searchStreets;
                        b_curSearchSecondary = b_searchSecondary;
                        b_curSearchObjects = b_searchObjects;
                    } else if (i_currentMenuItem + i_currentScroll == 1) {
                        b_leftSoftKey = 12;
                        b_rightSoftKey = 2;
                        b_screenMode = 6;
                        b_schemePaint = true;
                        // The scheme screen switches to menu set 1, so its menu and returnToMap
                        // work on the scheme.
                        i_currentMenuSet = 1;
                        g_mainMap.pendingCommand = 8;
                    } else if (i_currentMenuItem + i_currentScroll == 2) {
                        b_leftSoftKey = 10;
                        b_rightSoftKey = 7;
                        b_screenMode = 5;
                        b_selectionPaint = true;
                        g_mainMap.showLayers();
                        // s_listCount takes the map's eventCount after showLayers, and
                        // recalculateList resets the window to it.
                        s_listCount = g_mainMap.eventCount;
                        recalculateList();
                        setMessage(strLang[3]);
                    } else if (i_currentMenuItem + i_currentScroll == 3) {
                        setMessage(strLang[4]);
                        b_screenMode = 9;
                        selectPage((byte) 0);
                    } else if (i_currentMenuItem + i_currentScroll == 6) {
                        setMessage(strLang[19]);
                        b_screenMode = 9;
                        selectPage((byte) 1);
                    } else if (i_currentMenuItem + i_currentScroll == 4) {
                        try {
                            // platformRequest returns true when the MIDlet must exit before the
                            // request can be served, so settings are saved and the app exits then.
                            if (midlet.platformRequest(websiteAddress)) {
                                exit(true);
                            }
                        } catch (Exception ex) {
                        }
                    } else if (i_currentMenuItem + i_currentScroll == 5) {
                        setMessage(strLang[5]);
                        // Item 0 selects the right choice, so the confirmation opens on it.
                        i_currentMenuItem = 0;
                        b_screenMode = 8;
                        b_confirmPaint = true;
                        b_confirmType = 0;
                    }
                } else if (i_currentMenuSet == 1) {
                    // Set 1 indexes menuItems[1]: 0 station search with no checkbox rows, 1 back
                    // to the map, 2 street list, 3 help, 4 exit confirmation.
                    if (i_currentMenuItem + i_currentScroll == 0) {
                        b_leftSoftKey = -1;
                        b_screenMode = 2;
                        b_formPaint = true;
                        setMessage(strLang[0]);
                        s_searchResult = "";
                        b_formRow = 0;
                        // With zero checkbox rows, row 0 is already the text field, and every
                        // search category flag is off.
                        b_formRowCount = 0;
                        b_curSearchStreets = false;
                        b_curSearchSecondary = false;
                        b_curSearchObjects = false;
                    } else if (i_currentMenuItem + i_currentScroll == 1) {
                        if (g_mainMap.touchMode == 1) {
                            b_leftSoftKey = 1;
                        } else {
                            b_leftSoftKey = 0;
                        }
                        i_currentMenuSet = 0;
                        returnToMap();
                    } else if (i_currentMenuItem + i_currentScroll == 2) {
                        g_mainMap.searchStreets();
                        s_listCount = g_mainMap.eventCount;
                        recalculateList();
                        b_screenMode = 4;
                        b_listPaint = true;
                        b_listFullPaint = true;
                        setMessage(strLang[9]);
                    } else if (i_currentMenuItem + i_currentScroll == 3) {
                        setMessage(strLang[4]);
                        b_screenMode = 9;
                        selectPage((byte) 0);
                    } else if (i_currentMenuItem + i_currentScroll == 4) {
                        setMessage(strLang[5]);
                        i_currentMenuItem = 0;
                        b_screenMode = 8;
                        b_confirmPaint = true;
                        b_confirmType = 0;
                    }
                }
            }
            b_nextKey = -1;
        } catch (Exception ex) {
        }
    }

    private void updateConfirm() {
        try {
            // Left or right only switch the highlighted choice. Fire then acts on it.
            if (!b_keyLeftHeld && !b_keyRightHeld) {
                if (b_keyFireHeld) {
                    b_keyFireHeld = false;
                    // For the exit question, the left choice (1) exits and saves; the right one
                    // returns to the map.
                    if (b_confirmType == 0) {
                        if (i_currentMenuItem != 0) {
                            exit(true);
                        } else {
                            returnToMap();
                        }
                    } else if (b_confirmType == 1) {
                        // For the purchase, the right choice (0) exits. The left one sends the
                        // message, then exits if the trial flag is still set, or returns to the
                        // map if sending cleared it.
                        if (i_currentMenuItem == 0) {
                            exit(true);
                        } else {
                            sendSms();
                            if (b_trialVersion) {
                                exit(true);
                            } else {
                                returnToMap();
                            }
                        }
                    }
                }
            } else {
                b_keyLeftHeld = false;
                b_keyRightHeld = false;
                if (i_currentMenuItem == 0) {
                    i_currentMenuItem = 1;
                } else {
                    i_currentMenuItem = 0;
                }
                b_confirmPaint = true;
            }
            b_nextKey = -1;
        } catch (Exception ex) {
        }
    }

    private void updateTextEntry() {
        try {
            boolean stationsOnly;
            // The scheme's search, menu set 1, passes true for the stationsOnly argument.
            if (i_currentMenuSet == 0) {
                stationsOnly = false;
            } else {
                stationsOnly = true;
            }
            // multi-tap input: repeated presses of a key within 7 frames cycle through its characters
            if (b_formRow == b_formRowCount && b_nextKey != -1 && i_cursorX < g_panelTileW[5] * g_panelCount[5]) {
                // A different key commits the pending character first, advancing the cursor by its
                // width minus one, then starts a fresh tap.
                if (b_nextKey != b_multiTapKey) {
                    if (b_multiTapTimer > 0) {
                        i_cursorX += getCharWidth(charSets[b_multiTapKey][b_multiTapIndex]) - 1;
                    }
                    b_multiTapTimer = 0;
                    b_multiTapIndex = 0;
                    b_titlePaint = true;
                }
                // Example: pressing 2 appends charSets[2][0] and sets the timer to 1. Pressing 2
                // again while the timer is at most 7 replaces the last character with
                // charSets[2][1], wrapping after the last one.
                if (b_multiTapTimer == 0) {
                    b_multiTapKey = b_nextKey;
                    b_multiTapTimer = 1;
                } else if (b_multiTapTimer <= 7) {
                    s_inputText = s_inputText.substring(0, s_inputText.length() - 1);
                    b_multiTapIndex++;
                    if (b_multiTapIndex == charSets[b_nextKey].length) {
                        b_multiTapIndex = 0;
                    }
                    b_multiTapTimer = 1;
                    b_titlePaint = true;
                }
                if (b_multiTapIndex < charSets[b_nextKey].length) {
                    s_inputText = s_inputText + charSets[b_nextKey][b_multiTapIndex];
                }
                // Each change re-runs the search with the last argument false and shows the result
                // under the field.
                s_searchResult = g_mainMap.search(s_inputText, b_curSearchStreets, b_curSearchSecondary, b_curSearchObjects, stationsOnly, false);
                b_nextKey = -1;
                b_formPaint = true;
            } else {
                b_nextKey = -1;
            }
            // The timer also counts in the press frame, so a character commits six frames after
            // its last tap, reaching 8 > 7, about half a second at 80 ms a frame.
            if (b_multiTapTimer != 0) {
                b_multiTapTimer++;
                if (b_multiTapTimer > 7) {
                    i_cursorX += getCharWidth(charSets[b_multiTapKey][b_multiTapIndex]) - 1;
                    b_multiTapTimer = 0;
                    b_multiTapIndex = 0;
                    b_formPaint = true;
                    b_titlePaint = true;
                }
            }
            // The right soft key leaves the form and drops the input and cursor state.
            if (b_keyRightPress) {
                b_keyRightPress = false;
                returnToMap();
                b_formPaint = false;
                b_multiTapTimer = 0;
                b_multiTapIndex = 0;
                i_cursorX = 0;
                s_inputText = "";
            } else if (!b_keyBackPress && !b_keyLeftHeld) {
                if (!b_keyFireHeld && !b_keyLeftPress) {
                    if (b_keyUpHeld) {
                        if (b_formRow > 0) {
                            b_formRow--;
                        }
                    } else if (b_keyDownHeld && b_formRow < b_formRowCount) {
                        b_formRow++;
                    }
                } else {
                    b_keyFireHeld = false;
                    b_keyLeftPress = false;
                    b_formPaint = true;
                    // Fire on the text field with a result runs the search with the last argument
                    // true and opens its list: mode 7 for the scheme, 4 for the map. The input is
                    // then cleared for next time.
                    if (b_formRow == b_formRowCount && s_searchResult != "") {
                        s_searchResult = g_mainMap.search(s_inputText, b_curSearchStreets, b_curSearchSecondary, b_curSearchObjects, stationsOnly, true);
                        if (i_currentMenuSet == 1) {
                            b_screenMode = 7;
                        } else {
                            b_screenMode = 4;
                        }
                        b_listPaint = true;
                        b_listFullPaint = true;
                        b_titlePaint = true;
                        b_formPaint = false;
                        s_listCount = g_mainMap.eventCount;
                        recalculateList();
                        b_multiTapTimer = 0;
                        b_multiTapIndex = 0;
                        i_cursorX = 0;
                        s_inputText = "";
                    } else if (b_formRow == 0) {
                        // Row 0 toggles the street option. Row 1 toggles the secondary and object
                        // options together.
                        b_curSearchStreets = !b_curSearchStreets;
                        s_searchResult = g_mainMap.search(s_inputText, b_curSearchStreets, b_curSearchSecondary, b_curSearchObjects, stationsOnly, false);
                    } else if (b_formRow == 1) {
                        b_curSearchSecondary = !b_curSearchSecondary;
                        b_curSearchObjects = !b_curSearchObjects;
                        s_searchResult = g_mainMap.search(s_inputText, b_curSearchStreets, b_curSearchSecondary, b_curSearchObjects, stationsOnly, false);
                    }
                    // Only the map's search form stores its option changes; the scheme's form
                    // keeps them local.
                    if (i_currentMenuSet == 0) {
                        b_searchStreets = b_curSearchStreets;
                        b_searchSecondary = b_curSearchSecondary;
                        b_searchObjects = b_curSearchObjects;
                    }
                }
            } else {
                // The clear key or left deletes the last character. The cursor moves back only
                // when no tap is pending, since a pending character has not moved it yet.
                b_keyBackPress = false;
                b_keyLeftHeld = false;
                if (b_formRow == b_formRowCount && s_inputText.length() > 0) {
                    if (b_multiTapTimer == 0) {
                        i_cursorX -= getCharWidth(s_inputText.charAt(s_inputText.length() - 1)) - 1;
                    }
                    s_inputText = s_inputText.substring(0, s_inputText.length() - 1);
                    s_searchResult = g_mainMap.search(s_inputText, b_curSearchStreets, b_curSearchSecondary, b_curSearchObjects, stationsOnly, false);
                    b_multiTapTimer = 0;
                    b_multiTapIndex = 0;
                    b_formPaint = true;
                    b_titlePaint = true;
                }
            }
            // The left soft key icon appears only while the search has a result to open.
            if (s_searchResult != "") {
                b_leftSoftKey = 6;
                return;
            }
            b_leftSoftKey = -1;
        } catch (Exception ex) {
        }
    }

    private void updateResults() {
        try {
            // Either soft key leaves the list for the previous screen and stops the item scroll.
            if (!b_keyRightPress && !b_keyLeftPress) {
                if (b_keyBackPress) {
                    b_keyBackPress = false;
                } else if (b_keyFireHeld) {
                    b_keyFireHeld = false;
                    // In the scheme's street list, fire opens the chosen entry as a new list in
                    // mode 7 and blinks it. Everywhere else it returns to the screen and sends
                    // command 12 with the chosen index.
                    if (i_currentMenuSet == 1 && b_screenMode == 4) {
                        g_mainMap.openItem(s_listScroll + b_listCursor);
                        s_listCount = g_mainMap.eventCount;
                        recalculateList();
                        b_screenMode = 7;
                        b_listPaint = true;
                        b_listFullPaint = true;
                        setMessage(g_mainMap.itemText);
                        startBlink();
                    } else {
                        returnToMap();
                        g_mainMap.pendingCommand = 12;
                        g_mainMap.selectedIndex = (short) (b_listCursor + s_listScroll);
                        b_listPaint = false;
                    }
                    b_itemScrollOn = false;
                } else if (b_keyUpHeld) {
                    if (b_listCursor > 0) {
                        b_listCursor--;
                    } else if (s_listScroll > 0) {
                        s_listScroll--;
                    }
                    g_mainMap.selectItem(b_listCursor + s_listScroll);
                    startScroll(g_mainMap.itemText);
                } else if (b_keyDownHeld && b_listCursor + s_listScroll < s_listCount - 1) {
                    if (b_listCursor < b_listMaxVisible - 1) {
                        b_listCursor++;
                    } else if (s_listScroll < s_listCount - b_listCursor) {
                        s_listScroll++;
                    }
                    g_mainMap.selectItem(b_listCursor + s_listScroll);
                    startScroll(g_mainMap.itemText);
                }
            } else {
                b_keyRightPress = false;
                b_keyLeftPress = false;
                returnToMap();
                b_listPaint = false;
                b_itemScrollOn = false;
            }
            b_nextKey = -1;
        } catch (Exception ex) {
        }
    }

    private void updateTextPage() {
        try {
            if (!b_keyRightPress && !b_keyLeftPress) {
                // Scrolling is by one line. The page repaint recomputes b_canScrollUp and
                // b_canScrollDown from the new value.
                if (b_keyUpHeld) {
                    if (b_canScrollUp) {
                        i_textScroll--;
                    }
                    b_pagePaint = true;
                } else if (b_keyDownHeld) {
                    if (b_canScrollDown) {
                        i_textScroll++;
                    }
                    b_pagePaint = true;
                }
            } else {
                b_keyRightPress = false;
                b_keyLeftPress = false;
                returnToMap();
                b_listPaint = false;
            }
            b_nextKey = -1;
        } catch (Exception ex) {
        }
    }

    private void updateSelection() {
        try {
            // The left soft key toggles the highlighted layer type in the map and repaints the
            // checkboxes.
            if (b_keyLeftPress) {
                b_keyLeftPress = false;
                g_mainMap.selectItem(b_listCursor + s_listScroll);
                g_mainMap.toggleType(g_mainMap.itemType);
                b_selectionPaint = true;
            } else if (b_keyRightPress) {
                b_keyRightPress = false;
                saveSettings(1);
                returnToMap();
                b_selectionPaint = false;
            } else if (b_keyFireHeld) {
                b_keyFireHeld = false;
                saveSettings(1);
                b_leftSoftKey = 6;
                b_rightSoftKey = 7;
                g_mainMap.listByType(b_listCursor + s_listScroll);
                s_listCount = g_mainMap.eventCount;
                b_screenMode = 4;
                b_listPaint = true;
                b_listFullPaint = true;
                recalculateList();
                setMessage(g_mainMap.itemText);
                g_mainMap.selectItem(b_listCursor + s_listScroll);
                startScroll(g_mainMap.itemText);
            } else if (b_keyUpHeld) {
                if (b_listCursor > 0) {
                    b_listCursor--;
                } else if (s_listScroll > 0) {
                    s_listScroll--;
                }
                b_selectionPaint = true;
            } else if (b_keyDownHeld) {
                if (b_listCursor + s_listScroll < s_listCount - 1) {
                    if (b_listCursor < b_listMaxVisible - 1) {
                        b_listCursor++;
                    } else if (s_listScroll < s_listCount - b_listCursor) {
                        s_listScroll++;
                    }
                }
                b_selectionPaint = true;
            }
            b_nextKey = -1;
        } catch (Exception ex) {
        }
    }

    private void returnToMap() {
        // Command 8 goes to the map on every return, whichever screen is shown.
        g_mainMap.pendingCommand = 8;
        // Menu set 0 returns to the map screen and menu set 1 to the scheme screen. The left
        // soft-key icon follows touchMode.
        if (i_currentMenuSet == 0) {
            b_screenMode = 0;
            b_mapPaint = true;
            if (g_mainMap.touchMode == 1) {
                b_leftSoftKey = 0;
            } else {
                b_leftSoftKey = 1;
            }
            b_rightSoftKey = 2;
            return;
        }
        if (i_currentMenuSet == 1) {
            b_screenMode = 6;
            b_schemePaint = true;
            b_leftSoftKey = 12;
            b_rightSoftKey = 2;
        }
    }

    private void recalculateList() {
        // The window shows at most b_listMaxVisible rows, fewer for a short list, and always
        // starts at the top.
        b_listVisible = b_listMaxVisible;
        if (s_listCount < b_listVisible) {
            b_listVisible = (byte) s_listCount;
        }
        b_listCursor = 0;
        s_listScroll = 0;
        i_scrollHeight = s_panelHeight - g_panelTileH[1];
        // Pages round up: a 270 px scroll height with 40 entries and 9 rows gives 5 pages, a 54 px
        // thumb and a travel range of 216 px; 12 entries give 2 pages. An empty list has none.
        s_listPages = (short) ((s_listCount + b_listMaxVisible - 1) / b_listMaxVisible);
        i_scrollThumb = i_scrollHeight / Math.max(s_listPages, 1);
        if (i_scrollThumb < 1) {
            i_scrollThumb = 1;
        }
        i_scrollRange = i_scrollHeight - i_scrollThumb;
        b_canScrollUp = true;
        b_canScrollDown = true;
    }

    final void setMessage(String msg) {
        this.s_titleText = msg;
        // Width is measured now so run's title scroll knows whether and how far to scroll.
        i_titleTextWidth = getTextWidth(this.s_titleText);
        i_titleScrollOffset = 0;
        b_titleScrollBack = false;
        showtopbar = true;
        b_titlePaint = true;
        i_titleScrollDelay = 0;
    }

    private void startScroll(String msg) {
        // Starts the item scroll from the left after its pause, and forces a full list repaint.
        i_itemTextWidth = getTextWidth(msg);
        i_itemScrollOffset = 0;
        b_itemScrollBack = false;
        b_itemScrollOn = true;
        i_itemScrollDelay = 0;
        b_listPaint = true;
        b_listFullPaint = true;
    }

    private void resetMenuRange() {
        i_currentScroll = 0;
        i_numMenuItems = (byte) menuItems[i_currentMenuSet].length;
        // Example: set 0 has 7 items, so 6 rows show with scrolling; set 1 has 5 items, so all 5
        // show.
        if (i_numMenuItems <= 6) {
            menuHeight = i_numMenuItems;
            return;
        }
        menuHeight = 6;
    }

    private void startBlink() {
        // run's scheme case counts b_blinkCounter to 30 and then ends the blink.
        b_blinkOn = false;
        b_blinking = true;
        b_blinkCounter = 0;
    }

    private int getTextWidth(String text) {
        int stLen = text.length();
        int width = 0;
        for (int index = 0; index < stLen; index++) {
            // getCharWidth adds one pixel per character, and this removes it, so bitmap text
            // measures as the sum of its glyph widths.
            width += getCharWidth(text.charAt(index)) - 1;
        }
        return width;
    }

    private void selectPage(byte page) {
        // Changing page restarts at its first line; computeLines rewraps it for the page width.
        s_pageIndex = page;
        i_textScroll = 0;
        computeLines();
        b_pagePaint = true;
    }

    private void drawGradientRect(Graphics gc, int x1, int y1, int x2, int y2, int topColor, int bottomColor) {
        try {
            // Colour differences are read back through setColor and the component getters, so both
            // colours are split into red, green and blue the same way.
            color_gradient_length = y2 - y1;
            gc.setColor(bottomColor);
            color_gradient_dr = gc.getRedComponent();
            color_gradient_dg = gc.getGreenComponent();
            color_gradient_db = gc.getBlueComponent();
            gc.setColor(topColor);
            color_gradient_dr -= gc.getRedComponent();
            color_gradient_dg -= gc.getGreenComponent();
            color_gradient_db -= gc.getBlueComponent();
            // Fewer bands for short areas. Example: height 10 gives 5 bands of 2 px, height 30
            // gives 10, and height 300 gives 75, capped at 48.
            if (color_gradient_length < 6) {
                color_gradient_count = color_gradient_length;
            } else if (color_gradient_length >= 6 && color_gradient_length < 15) {
                color_gradient_count = color_gradient_length / 2;
            } else if (color_gradient_length >= 15 && color_gradient_length < 50) {
                color_gradient_count = color_gradient_length / 3;
            } else if (color_gradient_length >= 50) {
                color_gradient_count = color_gradient_length / 4;
            }
            if (color_gradient_count > 48) {
                color_gradient_count = 48;
            }
            gc.setColor(topColor);
            // Band k starts at length * k / count, and its colour moves from top toward bottom by
            // the same fraction. Example: from 0x66 to 0x22 red over 48 bands, band 24 gets 102 -
            // 68 * 24 / 48 = 68.
            for (int step = 0; step < color_gradient_count; step++) {
                color_gradient_positions[step] = (short) (color_gradient_length * step / color_gradient_count);
                color_gradient_r_buf[step] = (short) (gc.getRedComponent() + color_gradient_dr * step / color_gradient_count);
                color_gradient_g_buf[step] = (short) (gc.getGreenComponent() + color_gradient_dg * step / color_gradient_count);
                color_gradient_b_buf[step] = (short) (gc.getBlueComponent() + color_gradient_db * step / color_gradient_count);
            }
            gc.setColor(bottomColor);
            // The closing entry is only the end offset of the last band; the loop below fills
            // count bands, so the bottom colour itself is never filled.
            color_gradient_positions[color_gradient_count] = (short) color_gradient_length;
            color_gradient_r_buf[color_gradient_count] = (short) gc.getRedComponent();
            color_gradient_g_buf[color_gradient_count] = (short) gc.getGreenComponent();
            color_gradient_b_buf[color_gradient_count] = (short) gc.getBlueComponent();
            color_gradient_count++;
            for (int step = 0; step < color_gradient_count - 1; step++) {
                gc.setColor(color_gradient_r_buf[step], color_gradient_g_buf[step], color_gradient_b_buf[step]);
                gc.fillRect(x1, y1 + color_gradient_positions[step], x2 - x1,
                        color_gradient_positions[step + 1] - color_gradient_positions[step]);
            }
        } catch (Exception ex) {
        }
    }

    static void drawImagePart(Graphics gc, Image image, int x, int y, int width, int height, int transform,
            int x_anchor, int y_anchor, int anchor) {
        try {
            // A missing image slot draws nothing.
            if (image == null) {
                return;
            }
            // drawRegion throws when the region lies outside the image; that exception is caught
            // here and the part is skipped.
            gc.drawRegion(image, x, y, width, height, transform, x_anchor, y_anchor, anchor);
        } catch (Exception ex) {
        }
    }

    private void sleepBriefly() {
        try {
            // Negative values would make Thread.sleep throw, so they are clamped to zero.
            if (s_timeFrame < 0) {
                s_timeFrame = 0;
            }
            Thread.sleep(s_timeFrame);
        } catch (InterruptedException ex) {
        }
    }

    private boolean loadSettings(int slot) {
        try {
            System.gc();
            Thread.yield();
            // Opening with create set makes a missing store empty, so a first launch returns
            // false. It also leaves the store in place, which saveSettings needs.
            RecordStore rs = RecordStore.openRecordStore(recordPrefix + slot, true);
            if (rs.getNumRecords() <= 0) {
                rs.closeRecordStore();
                return false;
            }
            // Record 1 layout: slot 0 holds the trial flag; slot 1 holds the launch count, the
            // street, object and secondary options, then the layer visibility bytes. saveSettings
            // writes the same order.
            DataInputStream di = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            if (slot == 0) {
                b_trialVersion = di.readBoolean();
            } else {
                i_trialTime = di.readInt();
                b_searchStreets = di.readBoolean();
                b_searchObjects = di.readBoolean();
                b_searchSecondary = di.readBoolean();
                // read fills at most the length of layerVisible.
                di.read(g_mainMap.layerVisible);
            }
            System.out.println("search_streets:" + b_searchStreets + "\tsearch_objects:" + b_searchObjects);
            rs.closeRecordStore();
            di.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private boolean saveSettings(int slot) {
        try {
            // deleteRecordStore throws for a store that does not exist, which would end in the
            // catch and return false. run loads both slots before saving, and each load creates
            // its store.
            RecordStore.deleteRecordStore(recordPrefix + slot);
            RecordStore rs = RecordStore.openRecordStore(recordPrefix + slot, true);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bo);
            if (slot == 0) {
                dout.writeBoolean(b_trialVersion);
            } else {
                dout.writeInt(i_trialTime);
                dout.writeBoolean(b_searchStreets);
                dout.writeBoolean(b_searchObjects);
                dout.writeBoolean(b_searchSecondary);
                dout.write(g_mainMap.layerVisible);
            }
            // In the freshly made store this is the first record, so it gets ID 1, which is the ID
            // loadSettings reads.
            rs.addRecord(bo.toByteArray(), 0, bo.size());
            rs.closeRecordStore();
            bo.close();
            dout.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private void sendSms() {
        try {
            SmsSender sender = new SmsSender();
            sender.destAddress = phoneNumber;
            sender.message = messageText;
            sender.startSend();
            // The game thread polls every 100 ms until sending ends, so no frames run meanwhile.
            while (sender.sending) {
                Thread.yield();
                s_timeFrame = 100;
                sleepBriefly();
            }
            // Only a sent message clears the trial flag, and slot 0 is saved so it lasts across
            // launches.
            if (sender.succeeded) {
                b_trialVersion = false;
                saveSettings(0);
            }
        } catch (Exception ex) {
        }
    }

    private void addTextRun() {
        try {
            runY[b_currentRun] = i_textY;
            runX[b_currentRun] = i_textX;
            runRightEdge[b_currentRun] = i_textRightEdge;
            // A right edge of -1 means the right screen edge.
            if (runRightEdge[b_currentRun] == -1) {
                runRightEdge[b_currentRun] = i_clipRectX + s_screenWidth;
            }
            runMode[b_currentRun] = i_textMode;
            runState[b_currentRun] = i_textState;
            runLength[b_currentRun] = i_textLength;
            runWidth[b_currentRun] = 0;
            runScroll[b_currentRun] = 0;
            runColor[b_currentRun] = b_fontColor;
            runLoop[b_currentRun] = b_textLoop;
            runCentered[b_currentRun] = b_textCentered;
            // The length is cut so the run does not read past the end of its byte or string
            // source.
            if (b_textFromBytes) {
                if (i_textStart + i_textLength >= textBytes.length) {
                    runLength[b_currentRun] = textBytes.length - i_textStart;
                }
            } else if (i_textStart + i_textLength >= s_text.length()) {
                runLength[b_currentRun] = s_text.length() - i_textStart;
            }
            for (int j = 0; j < runLength[b_currentRun]; j++) {
                if (b_textFromBytes) {
                    c_currentChar = (char) (textBytes[i_textStart + j] & 0xff);
                } else {
                    c_currentChar = s_text.charAt(i_textStart + j);
                }
                // findGlyph fills b_glyphSet and b_glyphIndex, which are copied before the next
                // call overwrites them.
                findGlyph();
                runGlyphSet[b_currentRun][j] = b_glyphSet;
                runGlyphIndex[b_currentRun][j] = b_glyphIndex;
                // Run width is the sum of the glyph widths plus b_charSpacing per character.
                runWidth[b_currentRun] += fontGlyphX[runGlyphSet[b_currentRun][j]][runGlyphIndex[b_currentRun][j] + 1]
                        - fontGlyphX[runGlyphSet[b_currentRun][j]][runGlyphIndex[b_currentRun][j]] + b_charSpacing;
            }
            if (runCentered[b_currentRun]) {
                // Centred runs start half their width minus one left of x. Example: a 40 px run at
                // x 120 starts at 101.
                runX[b_currentRun] -= (runWidth[b_currentRun] >> 1) - 1;
            }
            if (runMode[b_currentRun] == 2) {
                // Mode 2 begins scrolled to the right edge, so the text enters from the right.
                runScroll[b_currentRun] = runRightEdge[b_currentRun] - runX[b_currentRun];
            }
        } catch (Exception ex) {
        }
    }

    private void drawTextRuns(Graphics g) {
        try {
            // run index 100 stands for all runs
            if (b_currentRun == 100) {
                i_runFrom = 0;
                i_runTo = 1;
            } else {
                i_runFrom = b_currentRun;
                i_runTo = b_currentRun + 1;
            }
            i_runIdx = i_runFrom;
            while (i_runIdx < i_runTo) {
                if (runMode[i_runIdx] != 0) {
                    i_glyphX = 0;
                    // Each colour selects a block of the font sheet two glyph rows high.
                    i_colorRowY = runColor[i_runIdx] * b_glyphHeight * 2;
                    if (runState[i_runIdx] == 1 || runState[i_runIdx] == 2) {
                        // Marquee runs move 3 px left per draw unless paused (state 2). Once fully
                        // past their start they restart at the right edge if looping, or stop
                        // (state 3, no longer drawn).
                        if (runMode[i_runIdx] == 2 && runState[i_runIdx] != 2) {
                            runScroll[i_runIdx] -= 3;
                            if (runScroll[i_runIdx] + runWidth[i_runIdx] <= 0) {
                                if (runLoop[i_runIdx]) {
                                    runScroll[i_runIdx] = runRightEdge[i_runIdx] - runX[i_runIdx];
                                } else {
                                    runState[i_runIdx] = 3;
                                }
                            }
                        }
                        i_charIdx = 0;
                        while (i_charIdx < runLength[i_runIdx]) {
                            i_glyphWidth = fontGlyphX[runGlyphSet[i_runIdx][i_charIdx]][runGlyphIndex[i_runIdx][i_charIdx] + 1]
                                    - fontGlyphX[runGlyphSet[i_runIdx][i_charIdx]][runGlyphIndex[i_runIdx][i_charIdx]];
                            // Glyphs are cut from the font sheet at row height times glyph set
                            // plus the colour offset. Example: glyph height 10, set 3 and colour 0
                            // read from y 30.
                            drawImagePart(g, g_Images[0], fontGlyphX[runGlyphSet[i_runIdx][i_charIdx]][runGlyphIndex[i_runIdx][i_charIdx]],
                                    b_glyphHeight * runGlyphSet[i_runIdx][i_charIdx] + i_colorRowY, i_glyphWidth, b_glyphHeight, 0,
                                    runScroll[i_runIdx] + runX[i_runIdx] + i_glyphX, runY[i_runIdx], Graphics.TOP | Graphics.LEFT);
                            i_glyphX += i_glyphWidth;
                            i_charIdx++;
                        }
                    }
                }
                i_runIdx++;
            }
        } catch (Exception ex) {
        }
    }

    final void drawText(Graphics g, String text, int x, int y, int color, boolean centered) {
        b_currentRun = 0;
        // The run is set up for plain, immediately drawn text in run 0.
        i_textRightEdge = i_clipRectX + s_screenWidth;
        i_textMode = 1;
        i_textState = 1;
        this.s_text = text;
        this.i_textX = x;
        this.i_textY = y;
        b_fontColor = (byte) color;
        this.b_textCentered = centered;
        // A null text leaves fields set but draws nothing.
        if (text == null) {
            return;
        }
        // In byte mode, paintTextLines has already set i_textStart and i_textLength into
        // textBytes; only string mode covers the whole string.
        if (!b_textFromBytes) {
            i_textStart = 0;
            i_textLength = this.s_text.length();
        }
        b_currentRun = 0;
        i_textRightEdge = -1;
        i_textMode = 1;
        addTextRun();
        drawTextRuns(g);
        // Mode 0 marks the slot unused, so a later drawTextRuns call skips it.
        runMode[0] = 0;
    }

    // maps c_currentChar to a glyph row (b_glyphSet) and column (b_glyphIndex) of the bitmap font
    private void findGlyph() {
        if (c_currentChar >= '\u0410' && c_currentChar <= '\u042f') {
            b_glyphSet = 0;
            // Capital Cyrillic letters U+0410 to U+042F map to row 0 by offset; e.g. U+0411 is
            // column 1. Lower case maps to row 1 the same way.
            b_glyphIndex = (byte) (c_currentChar - '\u0410');
        } else if (c_currentChar >= '\u0430' && c_currentChar <= '\u044f') {
            b_glyphSet = 1;
            b_glyphIndex = (byte) (c_currentChar - '\u0430');
        } else if (c_currentChar >= '0' && c_currentChar <= '9') {
            // Digits occupy row 2, columns 0 to 9. b_altDigits selects the second digit set in
            // columns 10 to 19.
            if (!b_altDigits) {
                b_glyphSet = 2;
                b_glyphIndex = (byte) (c_currentChar - '0');
            } else {
                b_glyphSet = 2;
                b_glyphIndex = (byte) (c_currentChar - '0' + 10);
            }
        } else if (c_currentChar >= 'A' && c_currentChar <= 'Z') {
            // Latin capitals and small letters share row 3, so both cases draw the same glyph.
            b_glyphSet = 3;
            b_glyphIndex = (byte) (c_currentChar - 'A');
        } else if (c_currentChar >= 'a' && c_currentChar <= 'z') {
            b_glyphSet = 3;
            b_glyphIndex = (byte) (c_currentChar - 'a');
        } else if (c_currentChar >= '\u00c0' && c_currentChar <= '\u00df') {
            // Byte values 0xC0 to 0xFF map to the same rows as the Cyrillic letters. Raw text.dat
            // bytes widened to char can therefore be drawn without conversion.
            b_glyphSet = 0;
            b_glyphIndex = (byte) (c_currentChar - '\u00c0');
        } else if (c_currentChar >= '\u00e0' && c_currentChar <= '\u00ff') {
            b_glyphSet = 1;
            b_glyphIndex = (byte) (c_currentChar - '\u00e0');
        } else {
            // Any character not matched below falls back to column 40 of row 2, the same cell as a
            // space.
            b_glyphSet = 2;
            b_glyphIndex = 40;
            if (c_currentChar == ' ') {
                b_glyphIndex = 40;
            } else if (c_currentChar == '.') {
                b_glyphIndex = 20;
            } else if (c_currentChar == ',') {
                b_glyphIndex = 21;
            } else if (c_currentChar == ':') {
                b_glyphIndex = 37;
            } else if (c_currentChar == '!') {
                b_glyphIndex = 22;
            } else if (c_currentChar == '?') {
                b_glyphIndex = 23;
            } else if (c_currentChar == '%') {
                b_glyphIndex = 34;
            } else if (c_currentChar == '-' || c_currentChar == '\u0096' || c_currentChar == '\u0097'
                    || c_currentChar == '\u00ad') {
                b_glyphIndex = 24;
            } else if (c_currentChar == '+') {
                b_glyphIndex = 25;
            } else if (c_currentChar == '/') {
                b_glyphIndex = 31;
            } else if (c_currentChar == '(') {
                b_glyphIndex = 29;
            } else if (c_currentChar == ')') {
                b_glyphIndex = 30;
            } else if (c_currentChar == '\'' || c_currentChar == '`' || c_currentChar == '\u0091'
                    || c_currentChar == '\u0092') {
                b_glyphIndex = 33;
            } else if (c_currentChar == '"') {
                b_glyphIndex = 28;
            } else if (c_currentChar == '*') {
                b_glyphIndex = 39;
            } else if (c_currentChar == '#') {
                b_glyphIndex = 33;
            } else if (c_currentChar == '$') {
                b_glyphIndex = 36;
            } else if (c_currentChar == '&') {
                b_glyphIndex = 35;
            } else if (c_currentChar == '\u00a9') {
                b_glyphIndex = 38;
            } else if (c_currentChar == '@') {
                b_glyphIndex = 26;
            } else if (c_currentChar == '\u00b9') {
                b_glyphIndex = 27;
            } else if (c_currentChar == '\\') {
                b_glyphIndex = 32;
            } else if (c_currentChar == '\u00a8') {
                // These two byte values reuse column 5 of the capital and small letter rows.
                b_glyphSet = 0;
                b_glyphIndex = 5;
            } else if (c_currentChar == '\u00b8') {
                b_glyphSet = 1;
                b_glyphIndex = 5;
            }
        }
    }

    // text.dat: byte 2 holds the page count, followed by 4 bytes per page (offset, length)
    private void computeLines() {
        try {
            // Example: a page count of 3 gives a 15 byte header, and page 1's entry is bytes 7 to
            // 10. The start is big-endian bytes 7 and 8 plus 15; the length is bytes 9 and 10. The
            // XOR acts as OR because the shifted bytes do not overlap.
            s_pageTableSize = (short) (3 + ((textData[2] & 0xff) << 2));
            s_pageStart = (short) (s_pageTableSize + ((textData[3 + (s_pageIndex << 2)] & 0xff) << 8
                    ^ textData[3 + (s_pageIndex << 2) + 1] & 0xff));
            s_pageLength = (short) ((textData[3 + (s_pageIndex << 2) + 2] & 0xff) << 8
                    ^ textData[3 + (s_pageIndex << 2) + 3] & 0xff);
            s_lineCount = 0;
            wrapLines(0, s_pageWidth, s_pageStart, s_pageLength);
            // The end entry makes s_lineCount one more than the real number of lines;
            // paintTextLines stops before it.
            lineStarts[s_lineCount] = (short) (s_pageStart + s_pageLength);
            s_lineCount++;
            // Example: a 260 px page with 10 px glyphs and 2 px spacing holds 21 lines; 45 entries
            // then give 2 full pages plus 1.
            b_linesPerPage = (byte) (s_pageHeight / (b_glyphHeight + b_lineSpacing));
            s_pageCount = (byte) (s_lineCount / b_linesPerPage);
            if (s_lineCount % b_linesPerPage > 0) {
                s_pageCount++;
            }
            b_canScrollUp = false;
            if (s_pageCount > 1) {
                b_canScrollDown = true;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Fills lineStarts for one range of textData by a greedy scan. Each time a line overflows
     * maxWidth, or a newline or the range end is reached, the line is closed at the last break
     * point and the scan restarts there. Example at 10 px letters, a 5 px space and width 50: "aaa
     * bbb" splits into offsets 0 and 4.
     */
    private void wrapLines(int offset, int maxWidth, int start, int length) {
        s_lineCount = 0;
        i_wrapWidth = 0;
        i_wrapPos = start;
        i_wrapBreak = i_wrapPos;
        i_wrapLineStart = i_wrapPos;
        i_wrapEnd = start + length;
        b_wrapNewLine = false;
        while (i_wrapPos < i_wrapEnd) {
            i_wrapByte = textData[i_wrapPos] & 0xff;
            i_wrapCharWidth = getCharWidth((char) i_wrapByte);
            // A space counts toward the width only after the break test below, so a line may end
            // on a space that alone would overflow.
            if (i_wrapByte != ' ' && i_wrapByte != '\r' && i_wrapByte != '\n') {
                i_wrapWidth += i_wrapCharWidth;
            }
            // Break points are after spaces, line ends, the listed punctuation and the last byte,
            // and only while the line still fits.
            if (i_wrapWidth <= maxWidth && (i_wrapByte == ' ' || i_wrapByte == '\n' || i_wrapByte == '\r' || i_wrapByte == '!'
                    || i_wrapByte == ',' || i_wrapByte == '-' || i_wrapByte == ':' || i_wrapByte == ';'
                    || i_wrapByte == '?' || i_wrapPos == i_wrapEnd - 1)) {
                i_wrapBreak = i_wrapPos + 1;
                b_wrapNewLine = false;
                if (i_wrapByte == '\n' || i_wrapByte == '\r') {
                    b_wrapNewLine = true;
                }
            }
            if (i_wrapWidth > maxWidth || i_wrapPos == i_wrapEnd - 1 || b_wrapNewLine) {
                if (i_wrapBreak - i_wrapLineStart > 0) {
                    lineStarts[s_lineCount] = (short) i_wrapLineStart;
                    s_lineCount++;
                } else if (i_wrapPos - i_wrapLineStart > 0 && i_wrapLineStart == i_wrapBreak) {
                    i_wrapBreak = i_wrapPos;
                    lineStarts[s_lineCount] = (short) i_wrapLineStart;
                    s_lineCount++;
                }
            }
            i_wrapPos++;
            // After an overflow or newline the scan jumps back to the break, so the bytes after it
            // start the next line again.
            if (i_wrapWidth > maxWidth || b_wrapNewLine) {
                i_wrapWidth = 0;
                i_wrapPos = i_wrapBreak;
                i_wrapLineStart = i_wrapPos;
                b_wrapNewLine = false;
                i_wrapByte = 0;
                i_wrapCharWidth = 0;
            }
            if (i_wrapByte != ' ' && i_wrapByte != '\r' && i_wrapByte != '\n') {
                continue;
            }
            i_wrapWidth += i_wrapCharWidth;
        }
    }

    private void paintTextLines(Graphics g) {
        try {
            // Byte mode makes drawText read lines straight out of textData; it is reset at the
            // end.
            b_textFromBytes = true;
            textBytes = textData;
            g.setFont(g_systemFont);
            if (i_shownPage != -1) {
                i_firstLine = i_shownPage * b_linesPerPage;
            } else {
                b_linesPerPage = (byte) (s_pageHeight / (b_glyphHeight + b_lineSpacing));
                i_firstLine = i_textScroll;
                if (i_textScroll != 0) {
                    b_canScrollUp = true;
                } else {
                    b_canScrollUp = false;
                }
                if (i_textScroll + b_linesPerPage < s_lineCount - 1) {
                    b_canScrollDown = true;
                } else {
                    b_canScrollDown = false;
                }
            }
            i_lineIdx = 0;
            // Stops at the page size or before the end entry, whichever comes first.
            while (i_lineIdx < b_linesPerPage && i_lineIdx + i_firstLine < s_lineCount - 1) {
                i_textY = s_pageY + i_lineIdx * (b_glyphHeight + b_lineSpacing);
                i_textStart = lineStarts[i_firstLine + i_lineIdx];
                i_textLength = lineStarts[i_firstLine + i_lineIdx + 1] - i_textStart;
                if (b_pageCentered) {
                    i_textX = s_pageX + (s_pageWidth >> 1);
                    b_textCentered = true;
                } else {
                    i_textX = s_pageX;
                    b_textCentered = false;
                }
                b_altDigits = false;
                i_textState = 1;
                // On the bitmap path drawText reads the line's bytes through textBytes, using the
                // start and length set above.
                if (b_bitmapFont) {
                    drawText(g, s_text, i_textX, i_textY, b_fontColor, b_textCentered);
                } else {
                    lineBuffer.delete(0, lineBuffer.length());
                    i_charPos = i_textStart;
                    while (i_charPos < i_textStart + i_textLength) {
                        // The system font needs real Unicode, so bytes go through toUnicode, and
                        // line ends become spaces.
                        char ch = toUnicode((char) (textData[i_charPos] & 0xff));
                        if (ch == '\n' || ch == '\r') {
                            ch = ' ';
                        }
                        lineBuffer.append(ch);
                        i_charPos++;
                    }
                    g.setFont(g_systemFont);
                    lineText = lineBuffer.toString();
                    if (b_pageCentered) {
                        i_lineX = s_pageX + (s_pageWidth >> 1) - (g_systemFont.stringWidth(lineText) >> 1);
                    } else {
                        i_lineX = i_textX;
                    }
                    drawShadowText(g, lineText, i_lineX, i_textY, Graphics.TOP | Graphics.LEFT);
                }
                i_lineIdx++;
            }
        } catch (Exception ex) {
        }
        // This is reset outside the try so that later drawText calls read strings again,
        // even after a failure.
        b_textFromBytes = false;
    }

    private void drawShadowText(Graphics g, String text, int x, int y, int anchor) {
        // The shadow is drawn right, below and diagonally one pixel out, then the text on top.
        g.setColor(i_shadowColor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(i_textColor);
        g.drawString(text, x, y, anchor);
    }

    private void loadText() {
        try {
            s_textDataSize = 0;
            try {
                InputStream stream = getClass().getResourceAsStream("/text.dat");
                if (stream != null) {
                    int read;
                    // Bytes are read one at a time up to the buffer size; anything beyond 10000
                    // bytes is ignored. A missing file leaves the size at 0.
                    while ((read = stream.read()) != -1 && s_textDataSize < textData.length) {
                        textData[s_textDataSize] = (byte) read;
                        s_textDataSize++;
                    }
                    stream.close();
                }
                return;
            } catch (IOException ex) {
            }
        } catch (Exception ex) {
        }
    }

    private void initFontMetrics() {
        // Glyph height follows whichever font draws text, and it sets the line pitch of help
        // pages.
        if (b_bitmapFont) {
            b_glyphHeight = b_fontHeight;
            return;
        }
        b_glyphHeight = (byte) g_systemFont.getHeight();
    }

    private int getCharWidth(char ch) {
        if (b_bitmapFont) {
            // Overwrites c_currentChar, b_glyphSet and b_glyphIndex, so it must not run between
            // findGlyph and the use of its result. The extra pixel is removed again by the callers
            // that sum widths.
            this.c_currentChar = ch;
            findGlyph();
            return fontGlyphX[b_glyphSet][b_glyphIndex + 1] - fontGlyphX[b_glyphSet][b_glyphIndex] + 1;
        }
        return g_systemFont.charWidth(ch);
    }

    // Windows-1251 Cyrillic byte to Unicode
    static char toUnicode(char c) {
        // Bytes 0xC0 to 0xFF become U+0410 to U+044F by adding 848; e.g. 0xC0 (192) becomes 1040,
        // U+0410.
        if (c >= '\u00c0' && c < '\u0100') {
            return (char) (c + 848);
        }
        return c;
    }

    // Unicode Cyrillic to a lower case Windows-1251 byte
    static byte toLowerCp1251(char c) {
        if (c >= '\u0410' && c < '\u0430') {
            // Capitals U+0410 to U+042F move down by 848 and up by 32 into the small-letter bytes;
            // e.g. U+0410 (1040) gives 224, 0xE0. Small letters only move by 848, and other
            // characters keep their low byte.
            return (byte) (c - 848 + 32 & 0xff);
        }
        if (c >= '\u0430' && c < '\u0450') {
            return (byte) (c - 848 & 0xff);
        }
        return (byte) (c & 0xff);
    }

    // Unicode Cyrillic to an upper case Windows-1251 byte
    static byte toUpperCp1251(char c) {
        if (c >= '\u0410' && c < '\u0430') {
            return (byte) (c - 848 & 0xff);
        }
        if (c >= '\u0430' && c < '\u0450') {
            // Small letters U+0430 to U+044F move down by 848 and by 32 more; e.g. U+0430 (1072)
            // gives 192, 0xC0.
            return (byte) (c - 848 - 32 & 0xff);
        }
        return (byte) (c & 0xff);
    }
}
