/*
 * Starts the game once on an empty store, then for each of five languages restarts it in a new VM
 * that selects that language. Each restart reports missing strings and the menu title.
 */
package GaltaTix;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void eachLanguageLoadsAllItsStringsAndTheChoiceComesBackAtTheNextStart() throws Exception {
        Set<String> menuTitles = new HashSet<String>();
        Phone.startStepped();
        Phone.reach(24, 100);
        // The first start finds an empty store and shows English.
        assertEquals(0, RaceCanvas.languageIndex);
        for (int language = 0; language < 5; language++) {
            Properties game = Phone.restart("language" + language);
            // A restart reports the saved language before choosing its own, so language N sees
            // N-1's choice, and language 0 sees the first start's 0.
            assertEquals("" + Math.max(0, language - 1), game.getProperty("language"));
            assertEquals("0", game.getProperty("missing"));
            menuTitles.add(game.getProperty("title"));
        }
        assertEquals(5, menuTitles.size());
    }
}
