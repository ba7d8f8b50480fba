// Stand-in for the card game's screen: an activity of the game's package.
package jp.konami.masterduel;

import android.app.Activity;

public class GameActivity extends Activity {

    @Override
    public String getPackageName() {
        return "jp.konami.masterduel";
    }
}
