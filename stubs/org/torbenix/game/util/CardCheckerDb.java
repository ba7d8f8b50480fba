// Stand-in for the virtual-space host's card checker: creates its two databases, with empty
// tables, where they are missing.
package org.torbenix.game.util;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * An existing table is left as it is, columns and rows included, and create itself adds no rows.
 */
public class CardCheckerDb {

    public static final String DIR = "/data/data/org.torbenix.game/databases/dcb_sqlite/";

    public static void create() {
        new File(DIR).mkdirs();
        SQLiteDatabase cards = SQLiteDatabase.openOrCreateDatabase(DIR + "dcb.db", null);
        cards.execSQL("CREATE TABLE IF NOT EXISTS duel_card (id INTEGER PRIMARY KEY, cid INTEGER)");
        cards.close();
        SQLiteDatabase decks = SQLiteDatabase.openOrCreateDatabase(DIR + "duel_card_user_group.db", null);
        decks.execSQL("CREATE TABLE IF NOT EXISTS duel_card_user_group (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " rid INTEGER, group_name TEXT, sort INTEGER, main_list TEXT, other_list TEXT,"
                + " game_type INTEGER, group_msg TEXT, group_source TEXT, is_delete INTEGER)");
        decks.close();
    }
}
