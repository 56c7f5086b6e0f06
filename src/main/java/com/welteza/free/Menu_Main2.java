/*
 * Shows a list menu whose rows are picked by a comma-separated string of indices into menuItems,
 * taken from the "menu_id" extra with "14" always added at the end. onResume reads the meter
 * position, size and layout slot from the extras and builds a ListView of icon and text rows.
 * onItemClick maps the clicked row back through itemIds to a menuItems index and switches on it:
 * some cases open another screen with the meter data as extras, some edit DialTheme.slots or
 * toggle Service_Pack flags and save, and case 24 rebuilds the list in place with a fixed set of
 * ids. itemIds ties each displayed row to its action, so it must always match the rows in the
 * adapter.
 */
package com.welteza.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Menu_Main2 extends Activity implements AdapterView.OnItemClickListener {

    /* ============================================================ */
    /* 定数・インナークラス                                           */
    /* ============================================================ */
    class MenuItem {
        int titleResId; // 文字のリソースID
        int iconResId;  // 絵のリソースID
        Class<?> targetActivity;
        /**
         * before is stored as the title resource and after as the icon resource; a null target
         * marks entries that onItemClick handles itself without opening a screen.
         */
        MenuItem(int before, int after, Class<?> target) {
            titleResId = before;
            iconResId = after;
            targetActivity = target;
        }
    }

    /* ============================================================ */
    /* メンバーフィールド                                             */
    /* ============================================================ */
    private int screenNum = 0;
    /**
     * meterLayoutNum and meterLayoutInx index DialTheme.slots for the erase and doctor cases and
     * are passed on to the meter screens.
     */
    private int meterLayoutNum = 0;
    private int meterLayoutInx = 0;
    private int meterX = 0;
    private int meterY = 0;
    /**
     * The 160 defaults for width and height apply when the extras are missing.
     */
    private int meterW = 160;
    private int meterH = 160;
    private int meterMode = 0;
    private int screenWidth = 0;
    /**
     * menuId is the comma-separated id list the current rows were built from.
     */
    private String menuId = null;

    /**
     * An entry's position in this array is its item id, used both in menu_id strings and in the
     * onItemClick switch, so reordering entries changes what each id opens; ids 1 and 21 share a
     * title but open different screens.
     */
    final MenuItem[] menuItems = {
    		new MenuItem(R.string.menu_main_list_1, android.R.drawable.ic_menu_sort_by_size, Menu_Select_Design.class),
    		new MenuItem(R.string.menu_main_list_2, android.R.drawable.ic_menu_gallery, Menu_Change_Graph.class),
    		new MenuItem(R.string.menu_main_list_3, android.R.drawable.ic_menu_sort_alphabetically, Menu_Select_Font_Size.class),
    		new MenuItem(R.string.menu_main_list_4, android.R.drawable.ic_menu_agenda, Menu_Select_Log_Format.class),
    		new MenuItem(R.string.menu_main_list_5, android.R.drawable.ic_menu_compass, Menu_Alarm.class),
    		new MenuItem(R.string.menu_main_list_6, android.R.drawable.ic_menu_manage, Menu_Select_Unit.class),
    		new MenuItem(R.string.menu_main_list_7, android.R.drawable.ic_menu_delete, Menu_Delete.class),
    		new MenuItem(R.string.menu_main_list_8, android.R.drawable.ic_menu_preferences, Menu_FC_Adjust.class),
    		new MenuItem(R.string.menu_main_list_14, R.drawable.sd_card_48x48, Menu_Change_Dir.class),
    		new MenuItem(R.string.menu_main_list_15, android.R.drawable.ic_menu_save, Menu_Change_DR_Info.class),
    		new MenuItem(R.string.menu_main_list_11, android.R.drawable.ic_menu_edit, Menu_Edit_XML.class),
    		new MenuItem(R.string.menu_main_list_12, android.R.drawable.ic_menu_close_clear_cancel, null),
    		new MenuItem(R.string.menu_main_delete, android.R.drawable.ic_menu_delete, null),
    		new MenuItem(R.string.menu_main_display_settings, android.R.drawable.ic_menu_view, Menu_Change_Info.class),
    		new MenuItem(R.string.menu_main_revert, android.R.drawable.ic_menu_revert, null),
            new MenuItem(R.string.menu_main_meter_add_screen, android.R.drawable.ic_menu_add, Menu_Meter0_Add.class),
            new MenuItem(R.string.menu_main_meter_add_square, android.R.drawable.ic_menu_add, Menu_Meter1_Add.class),
            new MenuItem(R.string.menu_main_meter_add_dial, android.R.drawable.ic_menu_add, Menu_Meter2_Add.class),
    		new MenuItem(R.string.menu_main_meter_chg_screen, android.R.drawable.ic_menu_rotate, Menu_Meter0_Add.class),
            new MenuItem(R.string.menu_main_meter_chg_square, android.R.drawable.ic_menu_rotate, Menu_Meter1_Add.class),
            new MenuItem(R.string.menu_main_meter_chg_dial, android.R.drawable.ic_menu_rotate, Menu_Meter2_Add.class),
            new MenuItem(R.string.menu_main_list_2, android.R.drawable.ic_menu_gallery, Menu_Select_Graph.class),
            new MenuItem(R.string.menu_main_meter_add_doctor, android.R.drawable.ic_menu_add, null),
            new MenuItem(R.string.menu_main_map_settings, android.R.drawable.ic_menu_mapmode, Menu_Map.class),
            new MenuItem(R.string.menu_main_main, android.R.drawable.ic_menu_more, null),
            new MenuItem(R.string.menu_main_hud_mode, R.drawable.ic_menu_refresh, null),
            new MenuItem(R.string.menu_main_app_auto_start, android.R.drawable.ic_menu_today, Menu_Set_AppAutoStart.class),
            new MenuItem(R.string.menu_main_page_lock, android.R.drawable.checkbox_off_background, null),
            new MenuItem(R.string.menu_main_layout_lock, android.R.drawable.checkbox_off_background, null),
            new MenuItem(R.string.menu_main_change_color, android.R.drawable.ic_menu_recent_history, Menu_Select_Meter.class),
            new MenuItem(R.string.menu_main_use_page, android.R.drawable.ic_menu_set_as, Menu_Set_UsePage.class),
    };

    /**
     * itemIds holds one id string per displayed row, in row order; it is set in onResume and again
     * in case 24.
     */
    private String[] itemIds;
    
    /* ============================================================ */
    /* メソッド                                                      */
    /* ============================================================ */

    @SuppressWarnings("deprecation")
    private static void fillWidth(View v){
        // The view's layout params are replaced with full-width, wrap-content LinearLayout params.
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);		// 背景を半透明にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);		// タイトルを表示しない
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override
    public void onItemClick(AdapterView<?> parent,
	               View v, int position, long id) {
    	
	    // The row position is turned into a menuItems index; a non-numeric id in the string would
	    // throw NumberFormatException here.
	    final int itemId = Integer.valueOf(itemIds[position]);
	    String configPath = null;
	    Intent itt = null;
	    // Every click is logged with its id and title before the selected action runs.
	    Service_Pack.logEvent("Menu_Main2", "" + itemId, getString(menuItems[itemId].titleResId));
	    switch (itemId) {
	    	// 「XML編集」選択
	        case 10:
	        	// The config path is looked up only when workspaceState is 2 and a session exists;
	        	// otherwise configPath stays null and a toast is shown instead of opening the
	        	// editor.
	        	if (Service_Pack.workspaceState == 2 && Service_Pack.session != null) configPath = Service_Pack.session.getSettingsFilePath("config.xml");
	        	if (configPath == null) {
	        		Service_Pack.showToast("config.xml" + getString(R.string.menu_main_toast_1), Toast.LENGTH_SHORT);
	        		return;
	        	}
	        	if (menuItems[itemId].targetActivity == null) return;
	        	itt = new Intent(getApplicationContext(), menuItems[itemId].targetActivity);
	        	itt.putExtra("screen_num", screenNum);
	        	break;
	    	// 「終了」選択
	        case 11:
	        	// UIハンドラへ通知
	        	if (Service_Pack.uiHandler != null) Service_Pack.uiHandler.obtainMessage(0, 0, -1).sendToTarget();
				// When the session's isGenuine is false, the ad screen is started before the
				// service is stopped and this screen closes.
				if (Service_Pack.session != null && !Service_Pack.session.isGenuine) {
		        	// 広告を表示
		        	itt = new Intent(getApplicationContext(), AdInterstitial.class);
		        	startActivity(itt);
		        }
	        	// サービスを終了
	        	stopService(new Intent(getApplicationContext(), Service_Pack.class));
				finish();
				return;
	        // 「消去」選択
	        case 12:
	        	// The slot is cleared and polling restarted before the menu closes.
	        	DialTheme.slots[meterLayoutNum][meterLayoutInx] = null;
	        	Service_Pack.restartPolling();	// ポーリングを再開する
	        	finish();
	    		return;
	        // 「戻る」選択
	        case 14:
	        	finish();
	        	return;
	        // 「スクリーン追加」選択
	        case 15:
	        // 「スクリーン変更」選択
	        case 18:
	            // Ids 15 and 18 share this code and pass meter_design 0 with the full meter size.
	            itt = new Intent(getApplicationContext(), menuItems[itemId].targetActivity);
	            itt.putExtra("screen_num", screenNum);
	            itt.putExtra("meter_layout_num", meterLayoutNum);
	            itt.putExtra("meter_layout_inx", meterLayoutInx);
	            itt.putExtra("meter_design", 0);
	            itt.putExtra("x", meterX);
	            itt.putExtra("y", meterY);
	            itt.putExtra("w", meterW);
	            itt.putExtra("h", meterH);
	            itt.putExtra("mode", meterMode);
	            itt.putExtra("screen_width", screenWidth);
	            break;
	        // 「スクエア追加」選択
	        case 16:
	            // Adding a square passes a quarter of the height, so the default 160 becomes 40;
	            // changing a square (19) passes the full height.
	            itt = new Intent(getApplicationContext(), menuItems[itemId].targetActivity);
	            itt.putExtra("screen_num", screenNum);
	            itt.putExtra("meter_layout_num", meterLayoutNum);
	            itt.putExtra("meter_layout_inx", meterLayoutInx);
	            itt.putExtra("meter_design", 1);
	            itt.putExtra("x", meterX);
	            itt.putExtra("y", meterY);
	            itt.putExtra("w", meterW);
	            itt.putExtra("h", meterH/4);
	            itt.putExtra("mode", meterMode);
	            itt.putExtra("screen_width", screenWidth);
	            break;
	        // 「ダイアル追加」選択
	        case 17:
	        // 「ダイアル変更」選択
	        case 20:
	            // Ids 17 and 20 pass meter_design 2 and start the screen here instead of through
	            // the common tail at the end.
	            itt = new Intent(getApplicationContext(), menuItems[itemId].targetActivity);
	            itt.putExtra("screen_num", screenNum);
	            itt.putExtra("meter_layout_num", meterLayoutNum);
	            itt.putExtra("meter_layout_inx", meterLayoutInx);
	            itt.putExtra("meter_design", 2);
	            itt.putExtra("x", meterX);
	            itt.putExtra("y", meterY);
	            itt.putExtra("w", meterW);
	            itt.putExtra("h", meterH);
	            itt.putExtra("mode", meterMode);
	            itt.putExtra("screen_width", screenWidth);
	            startActivity(itt);
	            finish();
	            return;
	        // 「スクエア変更」選択
	        case 19:
	            itt = new Intent(getApplicationContext(), menuItems[itemId].targetActivity);
	            itt.putExtra("screen_num", screenNum);
	            itt.putExtra("meter_layout_num", meterLayoutNum);
	            itt.putExtra("meter_layout_inx", meterLayoutInx);
	            itt.putExtra("meter_design", 1);
	            itt.putExtra("x", meterX);
	            itt.putExtra("y", meterY);
	            itt.putExtra("w", meterW);
	            itt.putExtra("h", meterH);
	            itt.putExtra("mode", meterMode);
	            itt.putExtra("screen_width", screenWidth);
	            break;
	        // 「グラフ選択」選択
	        case 21:
	            itt = new Intent(getApplicationContext(), menuItems[itemId].targetActivity);
	            // The graph screen receives screenNum under the key "line_num" rather than
	            // "screen_num".
	            itt.putExtra("line_num", screenNum);
	            break;
	        // 「ドクター追加」選択
	        case 22:
	        	DialTheme.slots[meterLayoutNum][meterLayoutInx] = null;
	        	// The slot gets a new Slot built from the current meter position, size, mode and
	        	// screen width, and the menu closes.
	        	DialTheme.slots[meterLayoutNum][meterLayoutInx] = new DialTheme.Slot(3, 16, meterX, meterY, meterW, meterH, meterMode, screenWidth);
        		finish();
        		return;
	        // 「メイン」選択
	        case 24:
	        	// The main menu replaces the list in this same activity instead of opening a new
	        	// one; this fixed string already ends with 14, so nothing is appended here.
	        	menuId = "23,25,27,28,30,2,3,4,5,6,7,8,9,10,26,11,14";
	        	// 画面の作成
	        	LinearLayout view = new LinearLayout(this);
	        	view.setBackgroundColor(getResources().getColor(R.color.menu_item_back_color));
	        	view.setOrientation(LinearLayout.VERTICAL);	// 縦に並べる
	        	// コンテキスト・メニューの作成
		        List<IconTextItem> menu = new ArrayList<IconTextItem>();
				// The split limit is menuItems.length (31); the 17 ids here are well under it, so
				// each id becomes its own field.
				itemIds = menuId.split(",", menuItems.length);
				for (int i = 0; i < itemIds.length; i++) {
					int itemId2 = Integer.valueOf(itemIds[i]);
					IconTextItem _item = new IconTextItem();
					_item.setTextRes(menuItems[itemId2].titleResId);
					_item.setIconRes(menuItems[itemId2].iconResId);
					// The page and layout lock rows show a checked box when their flag is set,
					// matching the toggles in cases 27 and 28.
					if (itemId2 == 27 && Service_Pack.pageLock) {
						_item.setIconRes(android.R.drawable.checkbox_on_background);
					} else if (itemId2 == 28 && Service_Pack.layoutLock) {
						_item.setIconRes(android.R.drawable.checkbox_on_background);
					}
					menu.add(_item);
				}
				IconTextAdapter la = new IconTextAdapter(this, R.layout.hoge_row, menu);
				ListView listview = new ListView(this);
				listview.setAdapter(la);
				listview.setOnItemClickListener(this);
				listview.setScrollingCacheEnabled(false);
				view.addView(listview);
				fillWidth(view);
				setContentView(view);
	        	return;
	        // 「ページロック」選択
	        case 27:
	        	// The flags for cases 27, 25 and 28 are toggled and saved at once; the checkbox
	        	// icons read pageLock and layoutLock.
	        	Service_Pack.pageLock = !Service_Pack.pageLock;	// フラグを反転
	        	// The new flag value is saved only when a session exists; the menu closes either
	        	// way.
	        	if (Service_Pack.session != null) Service_Pack.session.saveSettings();	// 設定を保存
        		finish();
        		return;
	        // 「HUDモード」選択
	        case 25:
	        	Service_Pack.hudMode = !Service_Pack.hudMode;	// フラグを反転
	        	if (Service_Pack.session != null) Service_Pack.session.saveSettings();	// 設定を保存
        		finish();
        		return;
	        // 「レイアウトロック」選択
	        case 28:
	        	Service_Pack.layoutLock = !Service_Pack.layoutLock;		// フラグを反転
	        	if (Service_Pack.session != null) Service_Pack.session.saveSettings();	// 設定を保存
        		finish();
        		return;
	        // 「色チェンジ」選択
	        case 29:
	            // Color change uses a fixed target class and passes only the layout slot, not the
	            // screen or meter size.
	            itt = new Intent(getApplicationContext(), Menu_Select_Meter.class);
	            itt.putExtra("meter_layout_num", meterLayoutNum);
	            itt.putExtra("meter_layout_inx", meterLayoutInx);
	            startActivity(itt);
	            finish();
	            return;
	        // その他
	        default:
	            // Ids not handled above open their entry's screen with screen_num; an entry
	            // without a target does nothing and the menu stays open.
	            if (menuItems[itemId].targetActivity != null) {
	                itt = new Intent(getApplicationContext(), menuItems[itemId].targetActivity);
	                itt.putExtra("screen_num", screenNum);
	            } else {
	            	return;
	            }
	        
	    }
		// Shared tail for every case that breaks out of the switch with itt set.
		startActivity(itt);
		finish();
	}

	@Override
	public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
    	// 再開（停止⇒再開）時に呼び出される
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        Service_Pack.currentScreenId = 6;
        // サービスが実行されていなければ Screen_0 を起動する
        if (!Service_Pack.isRunning()) {
        	startActivity(new Intent(getApplicationContext(), Screen_0.class));
        	finish();
        	return;
        }
        
        // ウインドウ情報の取得
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        // The display width is the default for screenWidth; a "screen_width" extra overrides it
        // below.
        screenWidth = disp.getWidth();
    	
        // menuId is reset so a list chosen through case 24 is not reused when the menu resumes.
        menuId = null;
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			screenNum = extras.getInt("screen_num", 0);
			meterLayoutNum = extras.getInt("meter_layout_num", 0);
        	meterLayoutInx = extras.getInt("meter_layout_inx", 0);
        	meterX = extras.getInt("meter_x", 0);
        	meterY = extras.getInt("meter_y", 0);
        	meterW = extras.getInt("meter_w", 160);
        	meterH = extras.getInt("meter_h", 160);
        	meterMode = extras.getInt("meter_mode", 0);
        	screenWidth = extras.getInt("screen_width", screenWidth);
        	menuId = extras.getString("menu_id");
		}
		// Examples: no "menu_id" extra gives "14"; "16,17" gives "16,17,14".
		menuId = (menuId == null) ? "14" : (menuId + "," + 14);	// 「戻る」は常に表示
		
		// 画面の作成
    	LinearLayout view = new LinearLayout(this);
    	view.setBackgroundColor(getResources().getColor(R.color.menu_item_back_color));
    	view.setOrientation(LinearLayout.VERTICAL);	// 縦に並べる
    	// コンテキスト・メニューの作成
        List<IconTextItem> menu = new ArrayList<IconTextItem>();
		// Same split as in case 24; each field must parse as an int and be a valid index into
		// menuItems.
		itemIds = menuId.split(",", menuItems.length);
		for (int i = 0; i < itemIds.length; i++) {
			int itemId = Integer.valueOf(itemIds[i]);
			IconTextItem _item = new IconTextItem();
			_item.setTextRes(menuItems[itemId].titleResId);
			_item.setIconRes(menuItems[itemId].iconResId);
			if (itemId == 27  && Service_Pack.pageLock) {
				_item.setIconRes(android.R.drawable.checkbox_on_background);
			} else if (itemId == 28  && Service_Pack.layoutLock) {
				_item.setIconRes(android.R.drawable.checkbox_on_background);
			}
			
			menu.add(_item);
		}
		IconTextAdapter la = new IconTextAdapter(this, R.layout.hoge_row, menu);
		ListView listview = new ListView(this);
		listview.setAdapter(la);
		listview.setOnItemClickListener(this);
		listview.setScrollingCacheEnabled(false);
		view.addView(listview);
		fillWidth(view);
		setContentView(view);
		
		// The screen view is logged only after the list is built, so it is skipped when the menu
		// leaves early for Screen_0.
		Service_Pack.logScreenView(Menu_Main2.this, "Menu_Main2");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
