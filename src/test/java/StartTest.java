/*
 * Checks the first start and the main menu's side screens, and every test begins and ends on the
 * main menu, so they can run in any order. Texts are compared in the form Phone.text reads them,
 * either against table strings or, for the second language, spelled out in full.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** From a first start with nothing saved: the questions, the main menu and its side screens. */
public class StartTest {

    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    /**
     * Joins the table strings for the given ids with single spaces, which is the same form
     * Phone.text returns for a screen.
     */
    private static String texts(int... ids) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < ids.length; i++) {
            out.append(i > 0 ? " " : "").append(Phone.string(ids[i]));
        }
        return out.toString();
    }

    @Test
    public void startAnswersLanguageAndSoundThenShowsMainMenu() {
        MenuForm main = Phone.menu(0);
        // Boot picked entry 0 of the language list, which is stored as the single byte 0, and
        // answered no to sound.
        assertArrayEquals(new byte[]{0}, Phone.record("langPTK"));
        assertFalse(SoundManager.isEnabled());
        // nothing saved: no Continue entry, New game comes first
        assertEquals(texts(1, 5, 6, 7, 8), Phone.text(main));
    }

    @Test
    public void languageChosenInOptionsChangesTheTexts() {
        // the level list has been shown once in English
        Phone.choose(5);
        Phone.game(2);
        // Waits until the header exists, so that one was built in English before the language
        // switch.
        Phone.await("the list header", () -> GameState.titleHeader != null);
        // Entry 1 is stored as byte 1 and changes the options menu's texts at once.
        MenuForm options = chooseLanguage(1);
        assertArrayEquals(new byte[]{1}, Phone.record("langPTK"));
        assertEquals("Pilihan Suara Bahasa", Phone.text(options));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("Serbuan Senyap Permainan baru Pilihan Bantuan Tentang", Phone.text(Phone.menu(0)));
        Phone.choose(5);
        Phone.game(2);
        Phone.await("the list header", () -> GameState.titleHeader != null);
        // The header is rebuilt in the new language rather than kept from the earlier English
        // showing.
        assertEquals("Pilih level", Phone.text(GameState.titleHeader));
        // and back to English
        chooseLanguage(0);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("Silent Raid New game Options Help About", Phone.text(Phone.menu(0)));
        assertArrayEquals(new byte[]{0}, Phone.record("langPTK"));
    }

    /** From the level list: back to the main menu, Options, Language, the entry at index. */
    private static MenuForm chooseLanguage(int index) {
        Phone.key(Phone.RIGHT_SOFT);
        Phone.menu(0);
        Phone.choose(6);
        Phone.menu(1);
        Phone.choose(9);
        Phone.menu(-1);
        // Entries are reached with up and down and confirmed with left soft, which returns to
        // options (mode 1).
        Phone.pick(index, Phone.LEFT_SOFT);
        return Phone.menu(1);
    }

    @Test
    public void soundEntryInOptionsTurnsSoundOnAndOff() {
        Phone.choose(6);
        MenuForm options = Phone.menu(1);
        // isChecked(0) is 0 while sound is off and 1 while it is on.
        assertEquals(0, options.isChecked(0));
        Phone.pick(0);
        Phone.await("sound on", () -> SoundManager.isEnabled());
        assertEquals(1, Phone.menu(1).isChecked(0));
        Phone.pick(0);
        Phone.await("sound off", () -> !SoundManager.isEnabled());
        assertEquals(0, options.isChecked(0));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.menu(0);
    }

    @Test
    public void helpAndAboutShowTheirTextsAndGoBack() {
        Phone.choose(7);
        // Help opens menu 6, holding its title (string 7) and then string 18.
        assertEquals(texts(7, 18), Phone.text(Phone.menu(6)));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.menu(0);
        Phone.choose(8);
        // About opens menu 7, with a fixed version line between string 8 and string 20.
        assertEquals(Phone.string(8) + " Version v1.11 " + Phone.string(20), Phone.text(Phone.menu(7)));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.menu(0);
    }
}
