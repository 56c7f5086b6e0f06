package jp.obnotia.vamp.player;

import java.util.Map;

/**
 * Callbacks for one interstitial playback, grouped by phase: ad data received, error, play,
 * complete, end card, close and beacon forwarding. A map built by VAMPPlayerResultHelper.newResult
 * always holds "adnw" and "type". Both are empty strings unless the ad has an HTML companion.
 */
public interface VAMPPlayerListener {
    //
    // 動画再生開始前の広告データ追加イベント
    //
    
    /**
     * 再生する広告(インタースティシャル)の動画タグを受け取った場合に通知されます
     * @param parameters ビーコンタイプと連携するパラメータをkey/value形式で保持したMap
     */
    void onReceive(Map<String, String> parameters);
    
    //
    // エラーイベント
    //
    
    /**
     * エラーが発生した際に通知します。
     * @param parameters 各種ビーコンで渡すパラメータ
     * @param error エラーオブジェクト
     */
    void onFail(Map<String, String> parameters, VAMPPlayerError error);
    
    //
    // 動画の再生イベント
    //
    
    /**
     * 再生開始のイベントが通知された場合に呼ばれます
     * @param parameters 各種ビーコンで渡すパラメータ
     */
    void onPlay(Map<String, String> parameters);
    
    /**
     * 再生完了が通知された場合に呼ばれます
     * @param parameters 各種ビーコンで渡すパラメータ
     */
    void onComplete(Map<String, String> parameters);
    
    
    //
    // エンドカード表示イベント
    //
    
    /**
     * エンドカードを表示します。
     * エンドカードはインタースティシャル動画をを表示するActivityに追加したい場合に使用します。
     * nullを返した場合はエンドカードは表示されません。
     * 
     * @param parameters 各種ビーコンで渡すパラメータ
     * @return 動画のエンドカードとして表示したい EndCard オブジェクトを返します
     * @see EndCard
     */
    EndCard onShowEndCard(Map<String, String> parameters);
    
    //
    // 終了イベント
    //
    
    /**
     * ListenerによるModalWindowのクローズを許可してよいかが通知された時に呼ばれます。
     * VAMP Player内で表示されるModalWindowは勝手にクローズできないため、
     * 表示を消したい場合はActivityのfinish等を呼び出してください。
     * @param feedback 正常に終了できたかどうかの結果
     * @param playCompleted 動画の再生完了が完了できたかどうか
     * @param parameters 各種ビーコンで渡すパラメータ
     */
    void onClose(Map<String, String> parameters, boolean feedback, boolean playCompleted);
    
    
    //
    // beacon forwarding
    //
    
    /**
     * 各種ビーコンを送付するタイミングで通知されます。
     * @param url 送信すべきビーコンの種別
     * @param parameters ビーコンタイプと連携するパラメータをkey/value形式で保持したMap
     */
    void onSendBeacon(String url, Map<String, String> parameters);
}
