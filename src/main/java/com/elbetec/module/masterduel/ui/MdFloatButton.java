/*
 * Adds a round "卡组" button to an activity's decor view, and a click on it opens a menu of deck
 * tools. The YDK import parses a path or pasted text, checks it with MdCtl.checkYdkCard and then
 * imports MdCtl.curYdkDeck. The card-checker import lists MdUtils.getUseDeck behind a regex search
 * box and passes the picked deck to MdCtl.importDeck. Export and the host's info request both read
 * MdCtl.getCurDeck. Clear and both imports first pass canSendCards, which refuses while
 * MdCtl.isImportDeckNow is set. Every added button is also kept in a static list, so
 * clearAllFlowView can detach them all.
 */
package com.elbetec.module.masterduel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elbetec.module.masterduel.MdCtl;
import com.elbetec.module.masterduel.module.CardDeck;
import com.elbetec.module.masterduel.utils.MdUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// 游戏画面上的悬浮按钮：点击后打开卡组工具菜单（导入 YDK、查卡器导入与导出、清空、保存全部卡片）
public class MdFloatButton {

    /**
     * A second call uses this tag to find an existing button, and the tests and the example use it
     * to locate the button.
     */
    public static final String BUTTON_TAG = "md_float_button";
    /**
     * showMenu's switch acts on the position in this array, and the fifth entry falls through to
     * its default branch.
     */
    private static final String[] MENU_ITEMS = {"导入YDK卡组", "从查卡器导入", "导出到查卡器", "清空卡组", "保存全部卡片"};
    /**
     * The list holds each button, and through it the button's activity, until clearAllFlowView
     * runs; only initFloatButton adds to it.
     */
    private static final List<View> flowViews = new ArrayList<>();

    public static void initFloatButton(Context moduleContext, final Activity act) {
        ViewGroup decorView = (ViewGroup) act.getWindow().getDecorView();
        // onStart 与 onResume 都会调用，每个界面只加一次
        if (decorView.findViewWithTag(BUTTON_TAG) != null) {
            return;
        }
        TextView button = new TextView(act);
        button.setTag(BUTTON_TAG);
        button.setText("卡组");
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(0xFF1565C0);
        button.setBackground(background);
        button.setOnClickListener(v -> showMenu(act));
        // Converts 56 dp to pixels: at density 2.0 the button is 112 by 112 pixels, and the cast
        // truncates any fraction.
        int size = (int) (56 * act.getResources().getDisplayMetrics().density);
        // The button is added last to the decor view, so it is drawn over the screen content,
        // centered on the right edge.
        decorView.addView(button, new FrameLayout.LayoutParams(size, size, Gravity.END | Gravity.CENTER_VERTICAL));
        flowViews.add(button);
    }

    public static void clearAllFlowView() {
        for (View view : flowViews) {
            // A button whose screen has already dropped it has no parent and is only removed from
            // the list.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        flowViews.clear();
    }

    /**
     * Converts each value of MdUtils.getSendDeckMap to text with String.valueOf, so a null value
     * arrives as "null" and existing keys are overwritten. JobsTest expects group_name, main_list,
     * other_list and rid to reach RxCore.requestInfo this way.
     */
    public static void onRequestDeckInfo(Map<String, String> map) {
        for (Map.Entry<String, Object> entry : MdUtils.getSendDeckMap(MdCtl.getCurDeck()).entrySet()) {
            map.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    private static void showMenu(final Activity act) {
        new AlertDialog.Builder(act)
                .setTitle("卡组工具")
                .setItems(MENU_ITEMS, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            showYdkDialog(act);
                            break;
                        case 1:
                            showUseDeckDialog(act);
                            break;
                        case 2:
                            // Export skips canSendCards and only reads the game deck. A false
                            // result gives the failure toast, which JobsTest also expects when the
                            // card-checker switch is off.
                            boolean exported = MdUtils.addUserDeckSql(MdCtl.getCurDeck());
                            toast(act, exported ? "已导出到查卡器" : "导出失败，请检查查卡器");
                            break;
                        case 3:
                            // Clearing, like both imports, is refused while an import is running,
                            // so a second send never starts on top of it.
                            if (canSendCards(act)) {
                                MdCtl.clearCardDeck();
                                toast(act, "正在清空卡组");
                            }
                            break;
                        default:
                            // Saving does not check the import flag; JobsTest expects md_card.txt,
                            // md_card_limit.txt and md_card_no_star.txt in this directory.
                            MdCtl.saveAllCard();
                            toast(act, "卡片将保存到 " + Environment.getExternalStorageDirectory());
                    }
                })
                .show();
    }

    private static void showYdkDialog(final Activity act) {
        final EditText input = new EditText(act);
        input.setHint("YDK文件路径，或粘贴YDK文本");
        new AlertDialog.Builder(act)
                .setTitle("导入YDK卡组")
                .setView(input)
                .setPositiveButton("导入", (dialog, which) -> importYdk(act, input.getText().toString()))
                .setNegativeButton("取消", null)
                .show();
    }

    private static void importYdk(final Activity act, String text) {
        // The trimmed text is first tried as a path. When it names no regular file, the untrimmed
        // text is parsed as YDK: an existing "/sdcard/a.ydk" is read from disk, while pasted
        // "#main\n1\n" is parsed as text.
        File file = new File(text.trim());
        CardDeck deck;
        if (file.isFile()) {
            try {
                deck = MdUtils.ydkFileResolve(file.getPath());
            } catch (IOException e) {
                toast(act, "读取YDK文件失败");
                return;
            }
            if (deck != null) {
                // The deck is named after the file, minus a trailing .ydk: "测试卡组.ydk" becomes
                // "测试卡组".
                deck.name = file.getName().replaceFirst("\\.ydk$", "");
            }
        } else {
            deck = MdUtils.ydkStringResolve(text);
        }
        if (deck == null) {
            toast(act, "YDK格式错误");
            return;
        }
        if (deck.mainCidList.isEmpty() && deck.extraCidList.isEmpty()) {
            toast(act, "YDK中没有卡片");
            return;
        }
        // checkYdkCard returns -1 while the card table is not loaded. It returns -2 when some ids
        // do not match, and the matched rest is then kept in MdCtl.curYdkDeck. Any other result, 0
        // included, imports straight away.
        int result = MdCtl.checkYdkCard(deck);
        if (result == -1) {
            toast(act, "卡片数据尚未加载，请稍后再试");
        } else if (result == -2) {
            new AlertDialog.Builder(act)
                    .setMessage("部分卡片无法识别，是否导入其余卡片？")
                    .setPositiveButton("导入", (dialog, which) -> importCurYdkDeck(act))
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            // importCurYdkDeck sends MdCtl.curYdkDeck, which the checkYdkCard call above has just
            // filled, so the check must come first.
            importCurYdkDeck(act);
        }
    }

    private static void importCurYdkDeck(Activity act) {
        if (canSendCards(act)) {
            MdCtl.importCurYdkDeck();
            toast(act, "开始导入卡组");
        }
    }

    private static void showUseDeckDialog(final Activity act) {
        // JobsTest shows this list is also empty when the card-checker switch is off, so the same
        // toast covers both cases.
        final List<CardDeck> decks = MdUtils.getUseDeck();
        if (decks.isEmpty()) {
            toast(act, "查卡器中没有卡组");
            return;
        }
        // shownDecks is kept in the same order as the adapter rows, so a clicked position picks
        // the deck behind that row.
        final List<CardDeck> shownDecks = new ArrayList<>();
        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(act, android.R.layout.simple_list_item_1);
        EditText search = new EditText(act);
        search.setHint("搜索卡组");
        ListView listView = new ListView(act);
        listView.setAdapter(adapter);
        LinearLayout layout = new LinearLayout(act);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(search);
        layout.addView(listView);
        final AlertDialog dialog = new AlertDialog.Builder(act)
                .setTitle("从查卡器导入")
                .setView(layout)
                .setNegativeButton("取消", null)
                .create();
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The dialog closes before the busy check, so during a running import a click only
            // closes it and shows the toast.
            dialog.dismiss();
            if (canSendCards(act)) {
                MdCtl.importDeck(shownDecks.get(position));
                toast(act, "开始导入卡组");
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filterDecks(decks, shownDecks, adapter, s.toString());
            }
        });
        // The empty keyword fills the list with every deck before the dialog first shows.
        filterDecks(decks, shownDecks, adapter, "");
        dialog.show();
    }

    // 关键字按正则匹配，命中部分高亮；关键字为空时列出全部卡组
    private static void filterDecks(List<CardDeck> decks, List<CardDeck> shownDecks,
                                    ArrayAdapter<CharSequence> adapter, String keyword) {
        shownDecks.clear();
        adapter.clear();
        for (CardDeck deck : decks) {
            CharSequence name = deck.name;
            if (!keyword.isEmpty()) {
                // 关键字不是完整的正则（输入途中）时没有高亮，不列出
                SpannableString highlighted = MdUtils.matcherSearchText(Color.RED, deck.name, keyword);
                // The deck "测试青眼龙" with the keyword "青眼" gets a red span from 2 to 4 and is
                // listed. "青眼[" gets no span, so every deck is hidden.
                if (highlighted.getSpans(0, highlighted.length(), ForegroundColorSpan.class).length == 0) {
                    continue;
                }
                name = highlighted;
            }
            shownDecks.add(deck);
            // The adapter holds the spanned name so the highlight shows; without a keyword it
            // holds the plain name.
            adapter.add(name);
        }
    }

    private static boolean canSendCards(Activity act) {
        if (MdCtl.isImportDeckNow) {
            toast(act, "正在导入卡组，请稍候");
            return false;
        }
        return true;
    }

    private static void toast(Activity act, String text) {
        Toast.makeText(act, text, Toast.LENGTH_SHORT).show();
    }
}
