/*
 * Drives the module's features end to end on Robolectric. Before each test the card checker's
 * duel_card table gets the CARDS rows, the host starts as in HostExample, and a game activity
 * opens. Tests then click the float button's menu and check the game deck through
 * NativeEngine.nativeMDExportCard, the latest toast, or rows in the card checker's databases. Work
 * the module hands to its worker pool or posts to the main looper lands only after settle, so
 * tests that wait on an import or a clear call it before asserting. After each test
 * removeTestRowsFromCardChecker deletes the CARDS ids and every deck named "测试…"; the static
 * helpers are shared with RulesTest.
 */
package com.elbetec.module.masterduel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.elbetec.module.masterduel.module.CardDeck;
import com.elbetec.module.masterduel.ui.MdFloatButton;
import com.velvidex.elbetec.core.HostConfigProvider;
import com.velvidex.elbetec.core.RxCore;
import com.velvidex.elbetec.utils.hook.jni.NativeEngine;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import jp.konami.masterduel.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.torbenix.game.HostExample;
import org.torbenix.game.util.CardCheckerDb;

/** The module's features: the host starts the module as the example does, the player uses the float button. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /** Card checker ids and the game cids they map to; 30000 is an extra-deck card. */
    static final int[][] CARDS = {{10000, 4001}, {20000, 4002}, {30000, 9001}};
    /**
     * Opened fresh for each test; chooseMenu and importYdk click the float button on it.
     */
    private GameActivity game;

    @Before
    public void startGame() throws Throwable {
        // The rows must be in place before the host starts, so the module loads them in its table.
        startHostWithCards();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @After
    public void removeTestRows() {
        removeTestRowsFromCardChecker();
    }

    /** Fills the card table, then starts the host and waits for the module to load it. */
    static void startHostWithCards() throws Throwable {
        // Without this reset, a table loaded in an earlier test of the same process would stay in
        // use and miss rows added since.
        forgetCardTable();
        CardCheckerDb.create();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(CardCheckerDb.DIR + "dcb.db", null, 0);
        for (int[] card : CARDS) {
            // INSERT OR REPLACE lets a run succeed even when an earlier run left these ids behind.
            db.execSQL("INSERT OR REPLACE INTO duel_card (id, cid) VALUES (?, ?)", new Object[]{card[0], card[1]});
        }
        db.close();
        HostExample.startHost("md@store");
        // Tells the engine that 9001, the card mapped from 30000, belongs in the extra deck.
        NativeEngine.extraCids.add(9001);
        settle();
    }

    /** The module keeps its card table for the whole process; a test starts it anew. */
    static void forgetCardTable() throws ReflectiveOperationException {
        // idMap is private and static, so it is reached by reflection; null is the state
        // checkYdkCard reports as -1, as RulesTest shows.
        Field idMap = MdCtl.class.getDeclaredField("idMap");
        idMap.setAccessible(true);
        idMap.set(null, null);
    }

    static void removeTestRowsFromCardChecker() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(CardCheckerDb.DIR + "dcb.db", null, 0);
        for (int[] card : CARDS) {
            db.execSQL("DELETE FROM duel_card WHERE id = ?", new Object[]{card[0]});
        }
        db.close();
        db = SQLiteDatabase.openDatabase(CardCheckerDb.DIR + "duel_card_user_group.db", null, 0);
        // The pattern removes every deck whose name begins with 测试, not only those a test
        // inserted.
        db.execSQL("DELETE FROM duel_card_user_group WHERE group_name LIKE ?", new Object[]{"测试%"});
        db.close();
    }

    /** Runs the clicks queued on the main thread, waits for the module's worker thread, then lets
     * the game handle what it was sent. */
    static void settle() throws Exception {
        // The first idle runs queued clicks, which may submit work to the pool.
        shadowOf(Looper.getMainLooper()).idle();
        // The empty task is queued behind that work, and get() blocks until it has run.
        MdCtl.singleThreadPool.submit(() -> { }).get();
        // The second idle handles whatever that work posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void setConfig(String key, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences(HostConfigProvider.PREFS_NAME, 0)
                .edit().putString(key, value).commit();
    }

    static void insertDeck(String name, String mainList, String otherList) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(CardCheckerDb.DIR + "duel_card_user_group.db", null, 0);
        db.execSQL("INSERT INTO duel_card_user_group (group_name, main_list, other_list) VALUES (?, ?, ?)",
                new Object[]{name, mainList, otherList});
        db.close();
    }

    private static void putCard(int cid, int premium) {
        // arg1 carries the cid and obj the premium value, and the idle lets the engine handle the
        // message before putCard returns.
        NativeEngine.mHandler.obtainMessage(NativeEngine.MD_UPDATE_CARD, cid, 0, premium).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog chooseMenu(int item) {
        game.getWindow().getDecorView().findViewWithTag(MdFloatButton.BUTTON_TAG).performClick();
        // Items are clicked by their position in MENU_ITEMS: 0 imports YDK, 1 imports from the
        // card checker, 2 exports, 3 clears and 4 saves.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // This is the dialog the chosen item opened, or the menu itself when the item opened none.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void importYdk(String text) throws Exception {
        AlertDialog dialog = chooseMenu(0);
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void assertGameDeck(int[] main, int[] extra) {
        // The engine exports flat cid and premium pairs, 0 for the main deck and 1 for the extra
        // deck: {4001, 1, 4002, 1} is two cards, each with premium 1.
        assertArrayEquals(main, NativeEngine.nativeMDExportCard(0));
        assertArrayEquals(extra, NativeEngine.nativeMDExportCard(1));
    }

    private static int countFloatButtons(Activity activity) {
        ViewGroup screen = (ViewGroup) activity.getWindow().getDecorView();
        int count = 0;
        // Only direct children of the decor view are counted, which is where initFloatButton adds
        // the button.
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (MdFloatButton.BUTTON_TAG.equals(screen.getChildAt(i).getTag())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void loadReadsChannelWithoutStoreSuffixAndTheCardTable() {
        assertEquals("md", MdCtl.getChannel());
        CardDeck deck = new CardDeck();
        deck.mainCidList.add(10000);
        // 10000 maps to 4001 in the table, so every card is known and the check returns 0.
        assertEquals(0, MdCtl.checkYdkCard(deck));
    }

    @Test
    public void floatButtonShownOnceOnGameActivityOnly() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        // Stopping and resuming runs onStart and onResume again, and the tag check keeps the count
        // at 1.
        controller.pause().stop().start().resume();
        assertEquals(1, countFloatButtons(controller.get()));
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(0, countFloatButtons(other));
    }

    @Test
    public void importYdkFromTextAndFileAndRejectBadYdk() throws Exception {
        // Uses \r\n line ends. 10000 and 20000 map to main cids 4001 and 4002 and 30000 to extra
        // cid 9001, and the side section adds nothing.
        importYdk("#created by test\r\n#main\r\n10000\r\n20000\r\n#extra\r\n30000\r\n!side\r\n20000\r\n");
        assertGameDeck(new int[]{4001, 1, 4002, 1}, new int[]{9001, 1});
        assertEquals("开始导入卡组", ShadowToast.getTextOfLatestToast());

        File ydk = new File(game.getCacheDir(), "测试卡组.ydk");
        Files.write(ydk.toPath(), "#main\n20000\n".getBytes(StandardCharsets.UTF_8));
        importYdk(ydk.getPath());
        // The file's single 20000 is added after the cards already there, giving 4001, 4002, 4002.
        assertGameDeck(new int[]{4001, 1, 4002, 1, 4002, 1}, new int[]{9001, 1});
        assertEquals("测试卡组", NativeEngine.deckName);

        // The line "abc" makes the parse fail, so the error toast shows and the deck stays as it
        // was.
        importYdk("#main\n10000\nabc\n");
        assertEquals("YDK格式错误", ShadowToast.getTextOfLatestToast());
        assertGameDeck(new int[]{4001, 1, 4002, 1, 4002, 1}, new int[]{9001, 1});
    }

    @Test
    public void importCardCheckerDeckPickedFromList() throws Exception {
        insertDeck("测试甲", "[4001]", "[]");
        insertDeck("测试乙", "[4002,4001]", "[9001]");
        // The import dialog's view is a LinearLayout: child 0 is the search box and child 1 the
        // list.
        ListView list = (ListView) ((ViewGroup) shadowOf(chooseMenu(1)).getView()).getChildAt(1);
        for (int i = 0; i < list.getCount(); i++) {
            if ("测试乙".equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(null, i, 0);
            }
        }
        settle();
        // Card-checker lists already hold game cids and are imported in their stored order, so
        // "[4002,4001]" becomes main 4002, 4001.
        assertGameDeck(new int[]{4002, 1, 4001, 1}, new int[]{9001, 1});
        assertEquals("测试乙", NativeEngine.deckName);
    }

    @Test
    public void searchListsOnlyMatchingDecksHighlighted() {
        insertDeck("测试青眼龙", "[4001]", "[]");
        insertDeck("测试黑魔导", "[4002]", "[]");
        ViewGroup view = (ViewGroup) shadowOf(chooseMenu(1)).getView();
        ((EditText) view.getChildAt(0)).setText("青眼");
        ListView list = (ListView) view.getChildAt(1);
        assertEquals(1, list.getCount());
        Spanned name = (Spanned) list.getItemAtPosition(0);
        ForegroundColorSpan[] spans = name.getSpans(0, name.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // In "测试青眼龙" the keyword 青眼 is at positions 2 to 4.
        assertEquals(2, name.getSpanStart(spans[0]));
        assertEquals(4, name.getSpanEnd(spans[0]));
        ((EditText) view.getChildAt(0)).setText("青眼[");
        assertEquals(0, list.getCount());
    }

    @Test
    public void exportWritesGameDeckToCardChecker() {
        putCard(4001, 1);
        putCard(9001, 2);
        NativeEngine.deckName = "测试导出";
        chooseMenu(2);
        assertEquals("已导出到查卡器", ShadowToast.getTextOfLatestToast());
        // 9001 goes to the extra deck because the engine marks it as extra, and the lists are
        // written without premium values.
        assertArrayEquals(new String[]{"[4001]", "[9001]"}, deckRow("测试导出"));
    }

    @Test
    public void clearEmptiesGameDeck() throws Exception {
        putCard(4001, 2);
        putCard(4002, 1);
        putCard(9001, 3);
        chooseMenu(3);
        // Clearing runs through the worker pool, so settle is needed before the deck reads back
        // empty.
        settle();
        assertGameDeck(new int[0], new int[0]);
    }

    @Test
    public void saveAllCardWritesThreeFiles() throws Exception {
        putCard(4001, 2);
        chooseMenu(4);
        settle();
        for (String name : new String[]{"md_card.txt", "md_card_limit.txt", "md_card_no_star.txt"}) {
            File file = new File(Environment.getExternalStorageDirectory(), name);
            // Each file holds one "cid premium" line: the single card 4001 with premium 2.
            assertEquals("4001 2\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void hostRequestInfoGetsDeckFields() {
        putCard(4002, 1);
        putCard(9001, 1);
        NativeEngine.deckName = "测试信息";
        Map<String, String> info = RxCore.requestInfo();
        assertEquals("测试信息", info.get("group_name"));
        assertEquals("[4002]", info.get("main_list"));
        assertEquals("[9001]", info.get("other_list"));
        // The host's request passes through the RxCore stub's listener, and rid comes back as
        // "-1".
        assertEquals("-1", info.get("rid"));
    }

    @Test
    public void switchOffStopsCardCheckerReadsAndWrites() {
        insertDeck("测试关闭", "[4001]", "[]");
        // The JSON has no dcb_switch; RulesTest shows a missing or unreadable switch reads as off,
        // and here both reading and writing the card checker stop.
        setConfig("universalSwitch", "{\"other_switch\":true}");
        chooseMenu(1);
        assertEquals("查卡器中没有卡组", ShadowToast.getTextOfLatestToast());
        NativeEngine.deckName = "测试关闭导出";
        chooseMenu(2);
        assertEquals("导出失败，请检查查卡器", ShadowToast.getTextOfLatestToast());
        assertNull(deckRow("测试关闭导出"));
    }

    /** The card checker's main and extra list text of the named deck, or null without one. */
    private static String[] deckRow(String name) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(CardCheckerDb.DIR + "duel_card_user_group.db", null, 0);
        Cursor row = db.rawQuery("SELECT main_list, other_list FROM duel_card_user_group WHERE group_name = ?",
                new String[]{name});
        // moveToFirst is false when no deck has that name, which gives null.
        String[] lists = row.moveToFirst() ? new String[]{row.getString(0), row.getString(1)} : null;
        row.close();
        db.close();
        return lists;
    }
}
