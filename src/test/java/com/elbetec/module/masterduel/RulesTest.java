/*
 * Checks the single rules under the features JobsTest drives: YDK parsing, checkYdkCard's mapping
 * from card-checker ids to game cids, the cid and premium pair format, the deck-name char
 * encoding, the bracketed list text in the card checker, and host config reads. Tests that need
 * the card table start the host through JobsTest.startHostWithCards, and removeTestRows clears the
 * card checker after each test.
 */
package com.elbetec.module.masterduel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elbetec.module.masterduel.module.CardDeck;
import com.elbetec.module.masterduel.utils.MdUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.konami.masterduel.GameActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The parsing, id mapping, card-checker and host-config rules those features rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @After
    public void removeTestRows() {
        JobsTest.removeTestRowsFromCardChecker();
    }

    @Test
    public void ydkParsing() {
        // "123" before #main is skipped, as is the text after !side, so only 1, 2 and 3 are kept.
        CardDeck deck = MdUtils.ydkStringResolve("#created by x\n123\n#main\n1\n2\n#extra\n3\n!side\nnot a card\n");
        assertEquals(Arrays.asList(1, 2), deck.mainCidList);
        assertEquals(Collections.singletonList(3), deck.extraCidList);
        // A blank line inside a section makes the whole parse fail, and text with no #main does
        // too.
        assertNull(MdUtils.ydkStringResolve("#main\n1\n\n2\n"));
        assertNull(MdUtils.ydkStringResolve("1\n2\n"));
    }

    @Test
    public void checkYdkCardResults() throws Throwable {
        JobsTest.startHostWithCards();
        MdCtl.curYdkDeck = null;
        // An empty deck gives 0 and leaves curYdkDeck null.
        assertEquals(0, MdCtl.checkYdkCard(new CardDeck()));
        assertNull(MdCtl.curYdkDeck);

        CardDeck deck = MdUtils.ydkStringResolve("#main\n10000\n55555\n#extra\n30000\n");
        // 55555 has no row, so the result is -2, and curYdkDeck keeps the mapped rest: 10000
        // becomes 4001 and 30000 becomes 9001.
        assertEquals(-2, MdCtl.checkYdkCard(deck));
        assertEquals(Collections.singletonList(4001), MdCtl.curYdkDeck.mainCidList);
        assertEquals(Collections.singletonList(9001), MdCtl.curYdkDeck.extraCidList);

        JobsTest.forgetCardTable();
        // With the table forgotten, the same deck gives -1.
        assertEquals(-1, MdCtl.checkYdkCard(deck));
    }

    @Test
    public void copyListMapsSpecialCardsAndIgnoresOddLength() {
        CardDeck deck = new CardDeck();
        // The input is read as cid and premium pairs: 3421 is stored as 13601 and 5000 stays as it
        // is, with premiums 2 and 1.
        deck.copyList(deck.mainCidList, deck.mainPremiumList, new int[]{3421, 2, 5000, 1});
        assertEquals(Arrays.asList(13601, 5000), deck.mainCidList);
        assertEquals(Arrays.asList(2, 1), deck.mainPremiumList);
        // An odd-length array adds nothing at all.
        deck.copyList(deck.extraCidList, deck.extraPremiumList, new int[]{1, 2, 3});
        assertTrue(deck.extraCidList.isEmpty());
    }

    @Test
    public void deckNameRoundTrip() {
        char[] name = MdCtl.strToUnicodeByte("青眼AB");
        // Each char is split into its low byte and then its high byte: 青 U+9752 gives 0x52, 0x97
        // and 'A' gives 'A', 0; two zeros end the name.
        assertArrayEquals(new char[]{0x52, 0x97, 0x3c, 0x77, 'A', 0, 'B', 0, 0, 0}, name);
        assertEquals("青眼AB", MdCtl.unicodeByteToStr(name));
    }

    @Test
    public void cardCheckerListsWrittenAndReadBack() throws Throwable {
        JobsTest.startHostWithCards();
        // Ids are joined by commas with no spaces, and an empty list gives "[]".
        assertEquals("[4041,13601]", MdUtils.parseArrayList(Arrays.asList(4041, 13601)));
        assertEquals("[]", MdUtils.parseArrayList(Collections.<Integer>emptyList()));
        CardDeck deck = new CardDeck();
        deck.name = "测试读回";
        deck.mainCidList = Arrays.asList(4041, 13601);
        // A null extra list is stored so that it reads back as an empty list.
        deck.extraCidList = null;
        assertTrue(MdUtils.addUserDeckSql(deck));
        JobsTest.insertDeck("测试坏列表", "[1,x,3]", "not json");
        Map<String, CardDeck> read = new HashMap<>();
        for (CardDeck readDeck : MdUtils.getUseDeck()) {
            read.put(readDeck.name, readDeck);
        }
        assertEquals(Arrays.asList(4041, 13601), read.get("测试读回").mainCidList);
        assertTrue(read.get("测试读回").extraCidList.isEmpty());
        // Reading "[1,x,3]" keeps only the 1 before the bad entry, and "not json" reads as an
        // empty list.
        assertEquals(Collections.singletonList(1), read.get("测试坏列表").mainCidList);
        assertTrue(read.get("测试坏列表").extraCidList.isEmpty());
    }

    @Test
    public void hostConfigValues() throws Throwable {
        JobsTest.startHostWithCards();
        // With nothing set in the host config, both values read as true.
        assertTrue(MdCtl.getDcbSwitch());
        assertTrue(MdCtl.getKuyoDcbInstall());
        JobsTest.setConfig("universalSwitch", "{\"dcb_switch\":false}");
        assertFalse(MdCtl.getDcbSwitch());
        JobsTest.setConfig("universalSwitch", "not json");
        assertFalse(MdCtl.getDcbSwitch());
        JobsTest.setConfig("universalSwitch", "{\"dcb_switch\":true}");
        assertTrue(MdCtl.getDcbSwitch());
        JobsTest.setConfig("kuyoDcbInstall", "false");
        assertFalse(MdCtl.getKuyoDcbInstall());
        // isToolUse is false here: the switch is on but kuyoDcbInstall was just set to "false".
        assertFalse(MdUtils.isToolUse());

        JobsTest.setConfig("userInfo", "{\"nick\":\"n\",\"phone\":\"\",\"mail\":\"\",\"token\":\"t1\"}");
        Robolectric.buildActivity(GameActivity.class).setup();
        // Empty phone and mail make the user a visitor, and the token is read when the game
        // activity is set up.
        assertTrue(MdCtl.isVisitor());
        assertEquals("t1", MdCtl.token);
        JobsTest.setConfig("userInfo", "{\"phone\":\"13800000000\",\"token\":\"t2\"}");
        // refreshToken reads the new token at once; the visitor check is repeated only after a new
        // game activity is set up.
        MdCtl.refreshToken();
        assertEquals("t2", MdCtl.token);
        Robolectric.buildActivity(GameActivity.class).setup();
        assertFalse(MdCtl.isVisitor());
    }
}
