/*
 * Holds one deck as a name plus card id lists for the main and extra sections, with two more lists
 * for premium entries. The constructor fills a lookup of three replacement ids, which copyList
 * uses when it splits paired input into two target lists.
 */
package com.elbetec.module.masterduel.module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 卡组数据：卡组名、主卡组与额外卡组的卡片 id 列表
public class CardDeck {

    private final int[] spCards = {3421,3423,3863};
    private final int[] originCards = {13601,15123,4041};
    /**
     * Filled in the constructor by pairing spCards and originCards by index, so the two arrays
     * must keep the same length.
     */
    private final Map<Integer,Integer> spCardMap = new HashMap<>();

    public String name = "Deck";
    public List<Integer> mainCidList = new ArrayList<>();
    public List<Integer> extraCidList = new ArrayList<>();
    public List<Integer> mainPremiumList = new ArrayList<>();
    public List<Integer> extraPremiumList = new ArrayList<>();

    public CardDeck() {
        name = "";
        for (int i = 0; i < spCards.length; i++) {
            spCardMap.put(spCards[i],originCards[i]);
        }
    }

    // cardsIdList 为成对数据：偶数位为卡片 id（特殊卡映射为原卡），奇数位写入第二个列表
    public void copyList(List<Integer> mainList, List<Integer> extraList, int[] cardsIdList) {
        // An odd length leaves both target lists untouched instead of dropping the unpaired last
        // value.
        if (cardsIdList.length % 2 != 0) return;
        for (int i = 0; i < cardsIdList.length; i += 2) {
            if (spCardMap.get(cardsIdList[i]) != null) {
                mainList.add(spCardMap.get(cardsIdList[i]));
            } else {
                mainList.add(cardsIdList[i]);
            }
            extraList.add(cardsIdList[i + 1]);
        }
    }

    @Override
    public String toString() {
        return "CardDeck{" +
                "name='" + name + '\'' +
                ", mainIdList=" + mainCidList +
                ", extraIdList=" + extraCidList +
                '}';
    }
}
