package jp.obnotia.vamp.player.cache;

/**
 * Texts of the player's views. The index of a menu item is its id: 0 reload, 1 copy the link,
 * 2 open in the browser.
 */
public final class UiStrings {
    public static final String[] MENU_ITEMS = {
            "再読み込み",
            "リンクをコピー",
            "ブラウザで開く",
    };

    private UiStrings() {
    }
}
