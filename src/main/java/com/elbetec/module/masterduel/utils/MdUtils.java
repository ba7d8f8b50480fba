/*
 * Moves decks between YDK-style text and the SQLite databases at two fixed paths. Text is parsed
 * line by line into a CardDeck. Decks are read from or inserted into the user deck table, with id
 * lists stored as bracketed arrays through parseArrayStr and parseArrayList, and getAllCard maps
 * each card row's id to its cid. Each database method first calls isToolUse and returns an empty
 * result or false when that check fails.
 */
package com.elbetec.module.masterduel.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.elbetec.module.masterduel.MdCtl;
import com.elbetec.module.masterduel.module.CardDeck;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;

public class MdUtils {

    private static final String DECK_PATH = "/data/data/org.torbenix.game/databases/dcb_sqlite/duel_card_user_group.db";
    private static final String ALL_CARD_PATH = "/data/data/org.torbenix.game/databases/dcb_sqlite/dcb.db";
    private static final String TABLE_USER = "duel_card_user_group";
    private static final String TABLE_ALL_CARD = "duel_card";

    /**
     * The file checks come first, and && stops at the first false, so the MdCtl flags are read
     * only when both database files exist.
     */
    public static boolean isToolUse() {
        File dbFile = new File(DECK_PATH);
        File allCardFile = new File(ALL_CARD_PATH);
        return dbFile.exists() && allCardFile.exists() && MdCtl.getKuyoDcbInstall() && MdCtl.getDcbSwitch();
    }

    public static CardDeck ydkFileResolve(String ydkFilePath) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(ydkFilePath), StandardCharsets.UTF_8);
        return ydkStrLinesResolve(lines);
    }

    public static CardDeck ydkStringResolve(String ydkString) {
        // Splitting on \n alone leaves any \r at line ends, but every line is trimmed before it is
        // compared or parsed, so CRLF text still resolves.
        return ydkStrLinesResolve(Arrays.asList(ydkString.split("\n")));
    }

    public static CardDeck ydkStrLinesResolve(List<String> lines) {
        CardDeck carddeck = new CardDeck();
        // Lines before the first header, such as a leading #created comment, are skipped because
        // neither section flag is set yet.
        boolean main = false, ext = false;
        try {
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if ("#main".equals(line.trim())) {
                    main = true;
                    continue;
                }
                if ("#extra".equals(line.trim())) {
                    main = false;
                    ext = true;
                    continue;
                }
                // Parsing stops at !side, so side-deck ids are never read.
                if ("!side".equals(line.trim())) {
                    break;
                }
                // A blank or non-numeric line inside a section makes parseInt throw, and the catch
                // turns the whole parse into null.
                if (main)
                    carddeck.mainCidList.add(Integer.parseInt(line.trim()));
                if (ext)
                    carddeck.extraCidList.add(Integer.parseInt(line.trim()));
            }
            // Null also means no header was found, while a text with headers but no ids still
            // gives an empty deck.
            if (main || ext)
                return carddeck;
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static List<CardDeck> getUseDeck() {
        List<CardDeck> list = new ArrayList<>();
        if (!isToolUse()) return list;
        try {
            // Opened read-only, and the finally block closes both cursor and database even if
            // reading a row throws.
            SQLiteDatabase database = SQLiteDatabase.openDatabase(DECK_PATH, null, SQLiteDatabase.OPEN_READONLY);
            if (database != null) {
                Cursor cursor = database.query(TABLE_USER, null, null, null, null, null, null);
                try {
                    // Any exception while reading rows is logged by the outer catch, and the decks
                    // added before it are still returned.
                    while (cursor.moveToNext()) {
                        CardDeck cardDeck = new CardDeck();
                        cardDeck.name = cursor.getString(cursor.getColumnIndex("group_name"));
                        // Stored id lists are bracketed arrays such as "[101,202]", and a value
                        // that fails to parse gives a partial or empty list rather than an
                        // exception.
                        cardDeck.mainCidList = parseArrayStr(cursor.getString(cursor.getColumnIndex("main_list")));
                        cardDeck.extraCidList = parseArrayStr(cursor.getString(cursor.getColumnIndex("other_list")));
                        list.add(cardDeck);
                    }
                } finally {
                    cursor.close();
                    database.close();
                }
            }
        } catch (Exception ex) {
            Log.e("TAG", "获取查卡器数据失败！！");
        }
        return list;
    }

    public static Map<Integer, Integer> getAllCard() {
        Map<Integer, Integer> map = new HashMap<>();
        if (!isToolUse()) return map;
        try {
            SQLiteDatabase database = SQLiteDatabase.openDatabase(ALL_CARD_PATH, null, SQLiteDatabase.OPEN_READONLY);
            if (database != null) {
                Cursor cursor = database.query(TABLE_ALL_CARD, new String[]{"id", "cid"}, null, null, null, null, null);
                try {
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(cursor.getColumnIndex("id"));
                        int cid = cursor.getInt(cursor.getColumnIndex("cid"));
                        // A repeated id overwrites the earlier entry, so each id keeps the cid of
                        // its last row.
                        map.put(id, cid);
                    }
                } finally {
                    cursor.close();
                    database.close();
                }
            }
        } catch (Exception ex) {
            Log.e("TAG", "获取查卡器数据失败！！");
        }
        return map;
    }

    public static boolean addUserDeckSql(CardDeck deck) {
        if (!isToolUse()) return false;
        try {
            Log.e("TAG", "addUserDeckSql 1111111111111: ");
            // Flag 0 is OPEN_READWRITE, which the insert needs.
            SQLiteDatabase database = SQLiteDatabase.openDatabase(DECK_PATH, null, 0);
            ContentValues cv = new ContentValues();
            // rid and sort are -1 and the other columns take fixed defaults, the same keys and
            // values that getSendDeckMap builds.
            cv.put("rid", -1);
            cv.put("group_name", deck.name);
            cv.put("sort", -1);
            cv.put("main_list", parseArrayList(deck.mainCidList));
            cv.put("other_list", parseArrayList(deck.extraCidList));
            cv.put("game_type", 1);
            cv.put("group_msg", "");
            cv.put("group_source", "");
            cv.put("is_delete", 0);
            Log.e("TAG", "addUserDeckSql 2222222: ");
            // insert signals failure by returning -1 instead of throwing, and that value is not
            // checked, so true only means no exception occurred.
            database.insert(TABLE_USER, null, cv);
            Log.e("TAG", "addUserDeckSql 33333333: ");
            database.close();
            return true;
        } catch (Exception ex) {
            Log.e("TAG", "导出写入数据库失败！！");
        }
        return false;
    }

    /**
     * Builds the same columns and values that addUserDeckSql inserts, but returns them as a map,
     * with both id lists already serialized to bracketed strings.
     */
    public static HashMap<String, Object> getSendDeckMap(CardDeck carddeck) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("rid", -1);
        map.put("group_name", carddeck.name);
        map.put("sort", -1);
        map.put("main_list", parseArrayList(carddeck.mainCidList));
        map.put("other_list", parseArrayList(carddeck.extraCidList));
        map.put("game_type", 1);
        map.put("group_msg", "");
        map.put("group_source", "");
        map.put("is_delete", 0);
        return map;
    }

    /**
     * Malformed JSON or an element that is not an int prints the stack trace and returns the ids
     * parsed before the error.
     */
    private static List<Integer> parseArrayStr(String cid_strs) {
        List<Integer> cid_list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(cid_strs);
            for (int j = 0; j < jsonArray.length(); j++) {
                cid_list.add(jsonArray.getInt(j));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cid_list;
    }

    /**
     * Writes the form that parseArrayStr reads back: [101, 202] becomes "[101,202]", an empty list
     * gives "[]" and null gives an empty string.
     */
    public static String parseArrayList(List<Integer> integerList) {
        if (integerList == null) return "";
        int size = integerList.size();
        StringBuilder stringBuilder = new StringBuilder("[");
        for (int i = 0; i < size; i++) {
            if (i != 0) {
                stringBuilder.append(",");
            }
            stringBuilder.append(integerList.get(i));
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    public static SpannableString matcherSearchText(int color, String text, String keyword) {
        SpannableString spannableString = new SpannableString(text);
        Pattern pattern;
        // The keyword is compiled as a regex, so its metacharacters act as pattern syntax. Each
        // match gets its own color span. A keyword that is not a valid regex matches nothing.
        try {
            pattern = Pattern.compile(keyword);
        } catch (PatternSyntaxException e) {
            return spannableString;
        }
        Matcher matcher = pattern.matcher(spannableString);
        // Spans are set at the match offsets in the text, so the keyword "ab" in "abcab" colors
        // the ranges 0 to 2 and 3 to 5.
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            spannableString.setSpan(new ForegroundColorSpan(color), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

}
