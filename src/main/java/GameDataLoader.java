/**
 * Writes fixed tables into the SubwaySearchCanvas it is given: label strings, icon and panel
 * geometry, glyph offsets and per-digit character groups. It keeps no state; each field it assigns
 * replaces what the canvas held.
 */
public final class GameDataLoader {
  
  public GameDataLoader(SubwaySearchCanvas ld) {
    // Labels are looked up by array position, so inserting or reordering an entry shifts every
    // later index.
    ld.strLang = new String[]{"Поиск",
    "Метро",
    "",
    "Объекты",
    "Помощь",
    "Выход",
    "поиск улиц",
    "поиск объектов",
    "В город",
    "Линии",
    "Улицы",
    "Здания",
    "Полигоны",
    "Объекты",
    "Метро",
    "Выйти?",
    "Да",
    "Нет",
    "Станции",
    "О программе",
    "Еще игры",
    "Отправьте смс",
    "на номер ",
    "с кодом ",
    "Стоимость СМС",
    "Покупка игры",
    "Купить Игру?",
    "Не хватает памяти!",
    "Отправка смс!"};
    // The six icon arrays are parallel, 13 entries each; entry i of every array describes the same
    // icon.
    ld.g_iconW = new int[]{11,11,9,15,4,5,11,10,7,7,13,9,10};
    ld.g_iconH = new int[]{11,11,9,15,7,5,9,9,4,4,7,5,9};
    ld.g_iconSrcX = new int[]{0,11,22,0,18,15,20,15,13,13,0,12,25};
    ld.g_iconSrcY = new int[]{0,0,0,11,2,11,9,18,0,7,26,27,25};
    ld.b_fontHeight = 17;
    ld.b_lineGap = 7;
    ld.fontGlyphX = new short[][]{
  {0,9,18,27,35,46,55,66,75,85,95,104,113,124,133,142,151,160,169,178,187,198,207,217,226,237,249,259,270,279,288,299,308},
  {0,8,16,23,30,38,46,57,64,72,80,87,95,106,113,121,129,137,145,152,161,172,180,189,197,206,216,224,233,240,247,257,264},
  {0,8,13,21,29,37,45,53,61,69,77,83,88,94,100,106,112,118,124,130,136,140,144,147,154,161,168,176,186,191,195,199,205,211,214,222,231,240,244,256,263,269},
  {0,9,18,27,36,45,54,63,72,75,81,90,98,109,119,128,137,146,155,164,173,182,191,206,215,224,232}};
    ld.g_iconOffsetX = new int[]{4,4,7,0,4,5,4,6,0,0,2,2,5};
    ld.g_iconOffsetY = new int[]{6,6,7,0,2,5,6,6,6,6,7,14,6};
    ld.g_panelTileW = new int[]{16,20,20,16,19,16,19,15,14,10,14};
    ld.g_panelTileH = new int[]{20,20,20,33,25,25,25,15,130,130,130};
    ld.g_panelSrcX = new int[]{0,20,16,0,16,19,19,16,0,4,4};
    ld.g_panelSrcY = new int[]{0,0,0,20,20,20,20,44,0,0,0};
    ld.g_panelCount = new int[]{0,0,0,4,1,5,1,0,1,9,1};
    // These two assignments run after the panel arrays are built, so entry 3's height ends up 30,
    // not 33, and entry 5's count 12, not 5.
    ld.g_panelTileH[3] = 30;
    ld.g_panelCount[5] = 12;
    ld.charSets = new char[][] {{'0',' '},{'1','.',','},{'а','б','в','г','2'},{'д','е','ж','з','3'},{'и','й','к','л','4'},{'м','н','о','п','5'},{'р','с','т','у','6'},{'ф','х','ц','ч','7'},{'ш','щ','ъ','ы','8'},{'ь','э','ю','я','9'}};
  }
}
