// Stand-in for the card game's deck editor as the host's native bridge exposes it: it keeps the
// current deck and name from the module's messages, gives them back, and writes card dumps.
package com.velvidex.elbetec.utils.hook.jni;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NativeEngine {

    public static final int MD_UPDATE_CARD = 1;
    public static final int MD_SET_DECK_NAME = 2;
    public static final int MD_SAVE_ALL_CARD = 3;
    public static final int MD_SAVE_ALL_CARD_LIMIT = 4;
    public static final int MD_SAVE_ALL_CARD_NO_STAR = 5;

    /** Cids that belong to the extra deck; every other cid goes to the main deck. */
    public static final Set<Integer> extraCids = new HashSet<>();
    public static String deckName = "";
    public static Handler mHandler;
    private static final List<int[]> mainDeck = new ArrayList<>();
    private static final List<int[]> extraDeck = new ArrayList<>();

    /** The game's editor opens on an empty deck. */
    public static void reset() {
        mainDeck.clear();
        extraDeck.clear();
        extraCids.clear();
        deckName = "";
        mHandler = new Handler(Looper.getMainLooper(), NativeEngine::handleMessage);
    }

    private static boolean handleMessage(Message msg) {
        if (msg.what == MD_UPDATE_CARD) {
            List<int[]> deck = extraCids.contains(msg.arg1) ? extraDeck : mainDeck;
            if (msg.arg2 == 0) {
                deck.add(new int[]{msg.arg1, (Integer) msg.obj});
            } else {
                for (int i = 0; i < deck.size(); i++) {
                    if (deck.get(i)[0] == msg.arg1) {
                        deck.remove(i);
                        break;
                    }
                }
            }
        } else if (msg.what == MD_SET_DECK_NAME) {
            char[] name = (char[]) msg.obj;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i + 1 < name.length && (name[i] | name[i + 1]) != 0; i += 2) {
                sb.append((char) (name[i] | name[i + 1] << 8));
            }
            deckName = sb.toString();
        } else {
            try (Writer writer = new FileWriter((String) msg.obj)) {
                for (int type = 0; type < 2; type++) {
                    for (int[] card : type == 0 ? mainDeck : extraDeck) {
                        writer.write(card[0] + " " + card[1] + "\n");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /** 0 gives the main deck, 1 the extra deck, as (cid, premium) pairs. */
    public static int[] nativeMDExportCard(int type) {
        List<int[]> deck = type == 0 ? mainDeck : extraDeck;
        int[] cards = new int[deck.size() * 2];
        for (int i = 0; i < deck.size(); i++) {
            cards[i * 2] = deck.get(i)[0];
            cards[i * 2 + 1] = deck.get(i)[1];
        }
        return cards;
    }

    public static char[] nativeMDGetDeckName() {
        char[] name = new char[deckName.length() * 2 + 2];
        for (int i = 0; i < deckName.length(); i++) {
            name[i * 2] = (char) (deckName.charAt(i) & 0xFF);
            name[i * 2 + 1] = (char) (deckName.charAt(i) >> 8);
        }
        return name;
    }
}
