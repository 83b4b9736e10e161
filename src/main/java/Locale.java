/**
 * Holds the Russian interface strings, built-in bookmarks and help text, and turns windows-1251
 * bytes into Unicode characters. getChar maps one byte at a time, using HIGH_CHARS for the
 * 0x80-0xBF block and arithmetic for the Cyrillic letters. isLetter, isVowel and isConsonant
 * classify Latin and basic Cyrillic characters, and isConsonant is built from the other two, so a
 * change to either one changes it.
 */
public class Locale {
    public static final String NEW_BOOKMARK    = "Новая закладка";
    public static final String EDIT_BOOKMARK   = "Переименовать закладку";
    public static final String BOOKMARKS       = "Закладки";
    public static final String NAME            = "Название";
    public static final String EMPTY_NAME      = "Имя закладки не может быть пустым";
    public static final String BACK            = "Назад";
    public static final String QUIT            = "Выход";
    public static final String GOTO            = "Переход";
    public static final String ADD             = "Добавить";
    public static final String RENAME          = "Переименовать";
    public static final String REMOVE          = "Удалить";
    public static final String SEARCH          = "Поиск";
    public static final String SEARCH_IN       = "Искать в";
    public static final String WEB_SEARCH      = "Web поиск";
    public static final String HELP            = "Подсказка";
    public static final String BEGIN           = "В начало";
    public static final String END             = "В конец";
    public static final String ERROR           = "Ошибка";
    public static final String MENU            = "Главное меню";
    public static final String NOT_FOUND       = "Подстрока не найдена";
    public static final String REFRESH         = "Обновить";
    public static final String BACKWARD        = "Назад";
    public static final String FORWARD         = "Вперёд";
    public static final String LAST            = "Последняя";
    public static final String STOP            = "Стоп";
    public static final String HISTORY         = "История";
    public static final String URL             = "Адрес";
    public static final String LANGUAGE        = "Русском";
    public static final String LANGUAGE_CODE   = "ru";
    public static final String INTERNET        = "Интернете";
    public static final String CONNECTION_FAILURE = "Соединение разорвано";
    public static final String CONNECTING      = "Установка соединения с ";
    public static final char   HYPHEN          = '-';

    /**
     * Both built-in bookmarks pass 0 as the first constructor argument; the array is not final, so
     * other code may replace it.
     */
    static Bookmark[] PREDEFINED_BOOKMARKS = new Bookmark[] {
	new Bookmark(0, "RBC", "http://www.rbc.ru"),
	new Bookmark(0, "lib.ru", "http://www.lib.ru")
    };

    static final String HELP_TEXT =
	"Управляющие клавиши:\n" +
	"вниз:экран вперёд\n" +
	"вправо:следующий\n" +
	"влево:предыдущий\n" +
	"вверх:экран назад\n" +
	"ввод:перейти\n" +
	"* станицу назад\n" +
	"# страницу вперёд\n" + 
	"0 главное меню\n" +
	"1-9 на N строк вперёд\n";


    // Windows-1251 bytes 0x80-0xBF: punctuation, signs and the letters outside А-я
    static final String HIGH_CHARS = "ЂЃ‚ѓ„…†‡€‰Љ‹ЊЌЋЏђ‘’“”•–—\uFFFD™љ›њќћџ\u00A0ЎўЈ¤Ґ¦§Ё©Є«¬\u00AD®Ї°±Ііґµ¶·ё№є»јЅѕї";

    // Converts a windows-1251 byte to a Unicode character
    public static char getChar(byte b) {
	// Non-negative bytes are ASCII and are cast directly; 0x80-0xBF (b from -128 to -65) index
	// HIGH_CHARS at b + 128, giving 0 to 63; 0xC0-0xFF map onto U+0410-U+044F, e.g. 0xC0: b & 127
	// = 64, minus 48 = 16, 0x400 | 16 = 0x410, and 0xFF: 127 - 48 = 79 = 0x4F, giving 0x44F.
	return b < 0
	       ? b < -64 ? HIGH_CHARS.charAt(b + 128) : (char)(0x400 | ((b & 127) - 48))
               : (char)b;
    }

    public static boolean isLetter(char c) { 
	// The Cyrillic test covers only the contiguous block U+0410-U+044F, so Ё, ё and the other
	// letters held in HIGH_CHARS are not letters here.
	return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' 
	       || c >='А' && c <= 'я';
    }

    public static boolean isConsonant(char c) {
	return isLetter(c) && !isVowel(c);
    }

    public static boolean isVowel(char c) {
	// Й, ъ, ы, ь and Latin y and j all count as vowels, so isConsonant rejects them; ё is listed,
	// but isLetter already rejects it, so isConsonant returns false for it either way.
	switch (Character.toLowerCase(c)) { 
          case 'a':
          case 'o':
          case 'e':
          case 'u':
          case 'i':
          case 'y':
          case 'j':
          case 'а':
          case 'о':
          case 'е':
          case 'у':
          case 'и':
          case 'й':
          case 'ё':
          case 'ъ':
          case 'ы':
          case 'ь':
          case 'э':
          case 'ю':
          case 'я':
            return true;
          default:
	    return false;
	}
    }
}
