/*
 * Lets the user pick units for distance, fuel volume, the GaugeTable fuelEconomyUnits,
 * temperatureUnits, accelerationUnits and currencyUnits tables, and enter a fuel price, all kept
 * in static fields of Service_Pack. onResume inflates the layout anew on each visit, adds radio
 * buttons whose ids equal their table index and checks the stored choices. onCheckedChanged keeps
 * the price label in step with the currency and volume groups. onClick parses the price, copies
 * every checked id back, refreshes GaugeTable's unit strings, saves settings and closes, so it
 * relies on the group fields that onResume fills.
 */
package com.welteza.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Screen for choosing display units and the fuel price. Each radio button's id equals its index in
 * the matching GaugeTable unit table or unit choice. The checked id is stored as is in Service_Pack when
 * confirmed.
 */
public class Menu_Select_Unit extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * These are filled in onResume, and their checked ids are read directly as table indices, so
	 * each group's buttons must keep ids 0 to n-1.
	 */
	private RadioGroup distanceUnitGroup = null;
	private RadioGroup volumeUnitGroup = null;
	private RadioGroup categoryGroup = null;
	private RadioGroup subcategoryGroup = null;
	private RadioGroup variantGroup = null;
	private RadioGroup fuelTypeGroup = null;
	/**
	 * Holds the price in whole currency units with a decimal part, e.g. 1.55, not the stored count
	 * of subunits.
	 */
	private EditText amountEditText = null;
	private Button confirmButton = null;
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only these two groups register this listener. The label is rebuilt from both groups'
		// current checks rather than from checkedId, so a change in either one still gives the
		// right currency and volume pair.
		if ((group == volumeUnitGroup) || (group == fuelTypeGroup)) {
			String unitStr = getString(R.string.menu_select_unit_fuel_cost_text)
								+ "    " + getString(GaugeTable.currencyUnits[fuelTypeGroup.getCheckedRadioButtonId()].nameRes)
								+ " / "; 
			// Volume id 0 appends the liter string and id 1 the gallon string. Any other id leaves
			// the label ending in " / ".
			if (volumeUnitGroup.getCheckedRadioButtonId() == 0) {
				unitStr = unitStr + getString(R.string.unit_str_liter);
			} else if (volumeUnitGroup.getCheckedRadioButtonId() == 1) {
				unitStr = unitStr + getString(R.string.unit_str_gal);
			}
			TextView unitText = (TextView)findViewById(R.id.scrollAreaText7);
			unitText.setText(unitStr);			
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == confirmButton) {
			// A '*' typed where the decimal point belongs is turned into '.', so "1*55" parses as
			// 1.55.
			String cost = amountEditText.getText().toString().replace('*', '.');
			try {
				// Parsing happens before any assignment, so text that Double.valueOf rejects, such
				// as an empty field, jumps to the catch with every setting unchanged.
				double costDouble = Double.valueOf(cost);
				// Each checked id is stored unchanged. onResume gave button i the id i and checked
				// one button per group, so the stored value is that button's table index.
				Service_Pack.unitDistance = distanceUnitGroup.getCheckedRadioButtonId();
				Service_Pack.unitFuel = volumeUnitGroup.getCheckedRadioButtonId(); 
				Service_Pack.unitFuelConsumption = categoryGroup.getCheckedRadioButtonId();
				Service_Pack.unitTemp = subcategoryGroup.getCheckedRadioButtonId();
				Service_Pack.unitGee = variantGroup.getCheckedRadioButtonId();
				Service_Pack.unitCost = fuelTypeGroup.getCheckedRadioButtonId();
				// The price is kept as an integer count of subunits. For example, 1.55 with a
				// factor of 100 gives 155. The product is rounded to the nearest subunit, so 1.554
				// also gives 155.
				int cents_multiplier = GaugeTable.currencyUnits[Service_Pack.unitCost].divisor;
				Service_Pack.fuelPriceCents = (int)Math.round(costDouble * cents_multiplier);
				// Runs after all unit fields are written, so the refreshed strings reflect the
				// whole new combination.
				GaugeTable.updateUnitStrings();
				// Settings are persisted only when a session exists. Otherwise the new values live
				// only in Service_Pack's static fields.
				if (Service_Pack.session != null) {
					Service_Pack.session.saveSettings();
				}

				finish();

			} catch (Exception ex) {
				// Shown for any exception in the block. finish() is skipped, so the screen stays
				// open for the user to correct the price.
				Service_Pack.showToast(getString(R.string.menu_select_unit_toast_cost_error), Toast.LENGTH_SHORT);
			}
		}
	} // onClick()
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set. setContentView runs later, in
		// onResume, so this order is kept.
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();		
		// PowerConnectionReceiver's delayed stop acts only while the current screen id is 0 to 4
		// or at least 100. While this screen (11) is current, an auto stop therefore does nothing.
		Service_Pack.currentScreenId = 11;
		
		// When the app is not running, control goes to Screen_0 and this screen closes before any
		// view is built. The group fields stay unset and no click listener is registered.
		if (!Service_Pack.isRunning()) {
			Intent i = new Intent(getApplicationContext(), Screen_0.class);
			startActivity(i);
			finish();
			return;
		}
		
		// Inflating the layout on every resume gives empty groups, so the dynamically added radio
		// buttons are created fresh each time instead of piling up.
		setContentView(R.layout.menu_select_unit);

		TextView topText = (TextView) findViewById(R.id.topAreaText); 
		topText.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
				
		TextView text1 = (TextView)findViewById(R.id.scrollAreaText1);
		text1.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		// The two distance buttons get ids 0 and 1. check() selects by id, so a stored
		// unitDistance of 1 checks miles.
		RadioButton km_radioButton = new RadioButton(this);
		km_radioButton.setId(0);
		km_radioButton.setText(R.string.unit_str_km);
		km_radioButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		km_radioButton.setBackgroundColor(getResources().getColor(R.color.menu_item_back_color));
		km_radioButton.setTextColor(getResources().getColor(R.color.menu_item_text_color));		
		km_radioButton.setEnabled(true);
		RadioButton miles_radioButton = new RadioButton(this);
		miles_radioButton.setId(1);
		miles_radioButton.setText(R.string.unit_str_miles);
		miles_radioButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		miles_radioButton.setBackgroundColor(getResources().getColor(R.color.menu_item_back_color));
		miles_radioButton.setTextColor(getResources().getColor(R.color.menu_item_text_color));
		miles_radioButton.setEnabled(true);
		distanceUnitGroup = (RadioGroup)findViewById(R.id.scrollAreaRadioGroup1);					
		distanceUnitGroup.addView(km_radioButton);
		distanceUnitGroup.addView(miles_radioButton);
		distanceUnitGroup.check(Service_Pack.unitDistance);

		TextView text2 = (TextView)findViewById(R.id.scrollAreaText2);
		text2.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);		
		RadioButton liter_radioButton = new RadioButton(this);
		liter_radioButton.setId(0);
		liter_radioButton.setText(R.string.unit_str_liter);
		liter_radioButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		liter_radioButton.setBackgroundColor(getResources().getColor(R.color.menu_item_back_color));
		liter_radioButton.setTextColor(getResources().getColor(R.color.menu_item_text_color));
		liter_radioButton.setEnabled(true);
		RadioButton gal_radioButton = new RadioButton(this);
		gal_radioButton.setId(1);
		gal_radioButton.setText(R.string.unit_str_gal);
		gal_radioButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		gal_radioButton.setBackgroundColor(getResources().getColor(R.color.menu_item_back_color));
		gal_radioButton.setTextColor(getResources().getColor(R.color.menu_item_text_color));
		gal_radioButton.setEnabled(true);
		volumeUnitGroup = (RadioGroup)findViewById(R.id.scrollAreaRadioGroup2);
		volumeUnitGroup.addView(liter_radioButton);
		volumeUnitGroup.addView(gal_radioButton);		
		// check() runs before the listener is set, so restoring the stored choice does not call
		// onCheckedChanged. The label is built explicitly further down instead.
		volumeUnitGroup.check(Service_Pack.unitFuel);
		volumeUnitGroup.setOnCheckedChangeListener(this);
		
		TextView text3 = (TextView)findViewById(R.id.scrollAreaText3);
		text3.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);		
		categoryGroup = (RadioGroup)findViewById(R.id.scrollAreaRadioGroup3);
		// One button is made per table entry, with id i and the text of entry i's nameRes. Adding
		// a table entry therefore adds a choice here, and its id stays a valid index.
		RadioButton[] categoryButtons = new RadioButton[GaugeTable.fuelEconomyUnits.length]; 
		for (int i = 0; i < GaugeTable.fuelEconomyUnits.length; i++) {
			categoryButtons[i] = new RadioButton(this);
			categoryButtons[i].setId(i);
			categoryButtons[i].setText(GaugeTable.fuelEconomyUnits[i].nameRes);
			categoryButtons[i].setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
			categoryButtons[i].setBackgroundColor(getResources().getColor(R.color.menu_item_back_color));
			categoryButtons[i].setTextColor(getResources().getColor(R.color.menu_item_text_color));
			categoryButtons[i].setEnabled(true);
			categoryGroup.addView(categoryButtons[i]);
		}		
		categoryGroup.check(Service_Pack.unitFuelConsumption);
		
		TextView text4 = (TextView)findViewById(R.id.scrollAreaText4);
		text4.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);		
		subcategoryGroup = (RadioGroup)findViewById(R.id.scrollAreaRadioGroup4);
		RadioButton[] subcategoryButtons = new RadioButton[GaugeTable.temperatureUnits.length]; 
		for (int i = 0; i < GaugeTable.temperatureUnits.length; i++) {
			subcategoryButtons[i] = new RadioButton(this);
			subcategoryButtons[i].setId(i);
			subcategoryButtons[i].setText(GaugeTable.temperatureUnits[i].nameRes);
			subcategoryButtons[i].setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
			subcategoryButtons[i].setBackgroundColor(getResources().getColor(R.color.menu_item_back_color));
			subcategoryButtons[i].setTextColor(getResources().getColor(R.color.menu_item_text_color));
			subcategoryButtons[i].setEnabled(true);
			subcategoryGroup.addView(subcategoryButtons[i]);
		}		
		subcategoryGroup.check(Service_Pack.unitTemp);

		TextView text5 = (TextView)findViewById(R.id.scrollAreaText5);
		text5.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);		
		variantGroup = (RadioGroup)findViewById(R.id.scrollAreaRadioGroup5);
		RadioButton[] variantButtons = new RadioButton[GaugeTable.accelerationUnits.length]; 
		for (int i = 0; i < GaugeTable.accelerationUnits.length; i++) {
			variantButtons[i] = new RadioButton(this);
			variantButtons[i].setId(i);
			variantButtons[i].setText(GaugeTable.accelerationUnits[i].nameRes);
			variantButtons[i].setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
			variantButtons[i].setBackgroundColor(getResources().getColor(R.color.menu_item_back_color));
			variantButtons[i].setTextColor(getResources().getColor(R.color.menu_item_text_color));
			variantButtons[i].setEnabled(true);
			variantGroup.addView(variantButtons[i]);
		}		
		variantGroup.check(Service_Pack.unitGee);
		
		TextView text6 = (TextView)findViewById(R.id.scrollAreaText6);
		text6.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);		
		fuelTypeGroup = (RadioGroup)findViewById(R.id.scrollAreaRadioGroup6);
		RadioButton[] fuelTypeButtons = new RadioButton[GaugeTable.currencyUnits.length]; 
		for (int i = 0; i < GaugeTable.currencyUnits.length; i++) {
			fuelTypeButtons[i] = new RadioButton(this);
			fuelTypeButtons[i].setId(i);
			fuelTypeButtons[i].setText(GaugeTable.currencyUnits[i].nameRes);
			fuelTypeButtons[i].setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
			fuelTypeButtons[i].setBackgroundColor(getResources().getColor(R.color.menu_item_back_color));
			fuelTypeButtons[i].setTextColor(getResources().getColor(R.color.menu_item_text_color));
			fuelTypeButtons[i].setEnabled(true);
			fuelTypeGroup.addView(fuelTypeButtons[i]);
		}		
		fuelTypeGroup.check(Service_Pack.unitCost);
		// Attached after check(), for the same reason as the volume group.
		fuelTypeGroup.setOnCheckedChangeListener(this);
		
		// Builds the same label text as onCheckedChanged, but from the stored Service_Pack values,
		// which the groups were just set to.
		String unitStr = getString(R.string.menu_select_unit_fuel_cost_text)
				+ "    " + getString(GaugeTable.currencyUnits[Service_Pack.unitCost].nameRes)
				+ " / ";
		if (Service_Pack.unitFuel == 0) {
			unitStr = unitStr + getString(R.string.unit_str_liter);
		} else if (Service_Pack.unitFuel == 1) {
			unitStr = unitStr + getString(R.string.unit_str_gal);
		}
		TextView unitText = (TextView)findViewById(R.id.scrollAreaText7);
		unitText.setText(unitStr);
		unitText.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		// Splits the stored subunit count back into whole and fractional parts. With a divisor of
		// 100, 155 gives 1 and 55, shown as "1.55". 105 gives 1 and 5, and the ".0" padding makes
		// that "1.05".
		int cents_multiplier = GaugeTable.currencyUnits[Service_Pack.unitCost].divisor;
		int dollars = Service_Pack.fuelPriceCents / cents_multiplier;
		int cents = Service_Pack.fuelPriceCents % cents_multiplier;
		String currentCost = dollars + ((cents < 10) ? ".0" : ".") + cents;
		amountEditText = (EditText)findViewById(R.id.scrollAreaEditText);
		amountEditText.setText(currentCost);
		amountEditText.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
		
		confirmButton = (Button)findViewById(R.id.bottomAreaButton1); 		
		confirmButton.setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);		
		// The listener is attached last, after every group field and the edit text are set, since
		// onClick reads them all.
		confirmButton.setOnClickListener(this);
		
	} // onResume()
		

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
