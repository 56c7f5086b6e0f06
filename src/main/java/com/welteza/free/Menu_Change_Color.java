/*
 * Provides a screen for editing one dial theme's colours, with a live preview of the dial. The
 * colours are a colour filter (brightness, contrast, saturation, hue and red/green/blue/alpha
 * offsets) for the dial bitmap, plus one ARGB colour per drawn part. onResume copies the values of
 * DialTheme.styles[infoNum] into fields once, builds the layout and adds a MeterSurfaceView. That
 * view's own thread redraws the dial about every 100 ms straight from those fields, so slider
 * edits show at once. The next and previous buttons move partIndex through 0 to 9, and
 * updatePartViews reloads the sliders for that part. Save copies the fields into every style index
 * listed in the extras and stores them in the "nenpi" preferences.
 */
package com.welteza.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Serves as its own click and seek bar listener; the edits exist only in the fields below until
 * the save button copies them out.
 */
public class Menu_Change_Color extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	/**
	 * Filter values being edited; stays null until the first onResume, and that null is the test
	 * for whether the style values still need loading.
	 */
	private DialTheme.ColorRange settings;
	/**
	 * Rebuilt from settings after every filter change and read by the preview thread when it draws
	 * the dial bitmap.
	 */
	private ColorMatrixColorFilter colorFilter;
    private Button saveButton = null;
    private Button closeButton = null;
    private Button nextButton = null;
    private Button previousButton = null;
    
    /**
     * Working copies of the part colours, as packed ARGB ints; the preview thread reads them
     * directly, so a slider move shows in its next frame.
     */
    private int handColor, graduationColor, graduationValueColor, infoColor, numberColor, unitColor;
    /**
     * partIndex picks what the four main sliders edit: 0 the filter, 1 backColor1, then
     * graduation, graduation value, info, unit, arc, number, hand and axis for 2 to 9; backColor2
     * has its own slider row.
     */
    private int backColor1, backColor2, arcColor, axisColor, partIndex = 0;
    
    /**
     * Style index shown and edited when the intent carries no extras.
     */
    private int infoNum = 49;
    /**
     * Comma-separated style indices that save writes to; while it is null or empty, save stores
     * nothing.
     */
    private String infoNums = null;
    
    /**
     * Label per partIndex; its ten entries set the 0 to 9 range that next and previous enforce.
     */
    private final int[] partNameIds = {R.string.menu_change_color_frame, R.string.menu_change_color_back,
    		R.string.menu_change_color_tickline, R.string.menu_change_color_ticknum, R.string.menu_change_color_info,
    		R.string.menu_change_color_unit, R.string.menu_change_color_arcline, R.string.menu_change_color_value,
    		R.string.menu_change_color_hand, R.string.menu_change_color_axis};

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow ().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature has to come before setContentView, which here happens later, in
        // onResume.
        requestWindowFeature (Window.FEATURE_NO_TITLE);
    }
    
    // ARGB helpers: replace or read one 8-bit channel, keeping the other channels
    private int withGreen(int color, int g){return (color&~0xff00)|(g<<8);}
    /**
     * Channel values must be 0 to 255; larger ones would spill into the neighbouring channel.
     * Example: withRed(0xFF102030, 0x80) gives 0xFF802030.
     */
    private int withBlue(int color, int b){return (color&~0xff)|b;}
    private int withAlpha(int color, int a){return (color&0xffffff)|(a<<24);}
    private int extractRed(int color){return (color >>16)&255;}
	private int withRed(int color, int r){return (color&~0xff0000)|(r<<16);}
	/**
	 * The unsigned shift keeps the result in 0 to 255: for 0xFF000000 it gives 255, where a signed
	 * shift would give -1.
	 */
	private int extractAlpha(int color){return (color&0xff000000)>>>24;}
	private int extractBlue(int color){return (color)&255;}
	private int extractGreen(int color){return (color&0x00ff00)>>8;}
	
	/**
	 * Builds the filter from all eight settings at once, so every caller that changes one setting
	 * must call this afterwards for the preview to follow.
	 */
	private synchronized void updateColorFilter()
	{
		colorFilter = ColorMatrixFactory.createColorFilter(settings.brightness,
			settings.contrast, settings.saturation, settings.hue,
			settings.red, settings.green, settings.blue, settings.alpha);
	}
	
	/**
	 * Shows the rows that apply to partIndex (the filter rows and frame checkbox only for 0, the
	 * second colour row only for 1), sets each slider's range and loads its current value. Signed
	 * values are stored with an offset: brightness -255 to 255 uses progress 0 to 510, and
	 * contrast and saturation -100 to 200 use 0 to 300.
	 */
	private void updatePartViews()
	{
    	((LinearLayout)findViewById(R.id.rowBrightness)).setVisibility(partIndex == 0 ? View.VISIBLE : View.GONE);
    	((LinearLayout)findViewById(R.id.rowContrast)).setVisibility(partIndex == 0 ? View.VISIBLE : View.GONE);
    	((LinearLayout)findViewById(R.id.rowSaturation)).setVisibility(partIndex == 0 ? View.VISIBLE : View.GONE);
    	((LinearLayout)findViewById(R.id.rowHue)).setVisibility(partIndex == 0 ? View.VISIBLE : View.GONE);
    	((LinearLayout)findViewById(R.id.rowRed)).setVisibility(View.VISIBLE);
    	((LinearLayout)findViewById(R.id.rowGreen)).setVisibility(View.VISIBLE);
    	((LinearLayout)findViewById(R.id.rowBlue)).setVisibility(View.VISIBLE);
    	((LinearLayout)findViewById(R.id.rowAlpha)).setVisibility(View.VISIBLE);
    	((LinearLayout)findViewById(R.id.rowRed2)).setVisibility(partIndex == 1 ? View.VISIBLE : View.GONE);
    	((LinearLayout)findViewById(R.id.rowGreen2)).setVisibility(partIndex == 1 ? View.VISIBLE : View.GONE);
    	((LinearLayout)findViewById(R.id.rowBlue2)).setVisibility(partIndex == 1 ? View.VISIBLE : View.GONE);
    	((LinearLayout)findViewById(R.id.rowAlpha2)).setVisibility(partIndex == 1 ? View.VISIBLE : View.GONE);
    	((LinearLayout)findViewById(R.id.rowWithWindowFrameCheckBox)).setVisibility(partIndex == 0 ? View.VISIBLE : View.GONE);
    	((SeekBar)findViewById(R.id.seekBarBrightness)).setMax(510);
    	((SeekBar)findViewById(R.id.seekBarContrast)).setMax(300);
    	((SeekBar)findViewById(R.id.seekBarSaturation)).setMax(300);
    	((SeekBar)findViewById(R.id.seekBarHue)).setMax(360);
    	((SeekBar)findViewById(R.id.seekBarRed)).setMax(partIndex == 0 ? 510 : 255);
		((SeekBar)findViewById(R.id.seekBarGreen)).setMax(partIndex == 0 ? 510 : 255);
		((SeekBar)findViewById(R.id.seekBarBlue)).setMax(partIndex == 0 ? 510 : 255);
		((SeekBar)findViewById(R.id.seekBarAlpha)).setMax(255);
		((SeekBar)findViewById(R.id.seekBarRed2)).setMax(255);
		((SeekBar)findViewById(R.id.seekBarGreen2)).setMax(255);
		((SeekBar)findViewById(R.id.seekBarBlue2)).setMax(255);
		((SeekBar)findViewById(R.id.seekBarAlpha2)).setMax(255);
		// Element 0 comes from the filter and elements 1 to 9 from the part colours, in the same
		// order as the switch cases in onProgressChanged and partNameIds. For example, partIndex 6
		// reads arcColor. The maxima are set above, before these progress values, because
		// setProgress clamps to the current maximum.
		final int[] redValues = new int[]{settings.red, extractRed(backColor1), extractRed(graduationColor),
			extractRed(graduationValueColor), extractRed(infoColor), extractRed(unitColor),
			extractRed(arcColor), extractRed(numberColor), extractRed(handColor), extractRed(axisColor)};
		// Same part order as redValues.
		final int[] greenValues = new int[]{settings.green, extractGreen(backColor1), extractGreen(graduationColor),
			extractGreen(graduationValueColor), extractGreen(infoColor), extractGreen(unitColor),
			extractGreen(arcColor), extractGreen(numberColor), extractGreen(handColor), extractGreen(axisColor)};
		// Same part order as redValues.
		final int[] blueValues = new int[]{settings.blue, extractBlue(backColor1), extractBlue(graduationColor),
			extractBlue(graduationValueColor), extractBlue(infoColor), extractBlue(unitColor),
			extractBlue(arcColor), extractBlue(numberColor), extractBlue(handColor), extractBlue(axisColor)};
		// Same part order as redValues.
		final int[] alphaValues = new int[]{settings.alpha, extractAlpha(backColor1), extractAlpha(graduationColor),
			extractAlpha(graduationValueColor), extractAlpha(infoColor), extractAlpha(unitColor),
			extractAlpha(arcColor), extractAlpha(numberColor), extractAlpha(handColor), extractAlpha(axisColor)};
		((SeekBar)findViewById(R.id.seekBarBrightness)).setProgress(settings.brightness + 255);
		((SeekBar)findViewById(R.id.seekBarContrast)).setProgress(settings.contrast + 100);
		((SeekBar)findViewById(R.id.seekBarSaturation)).setProgress(settings.saturation + 100);
		((SeekBar)findViewById(R.id.seekBarHue)).setProgress(settings.hue);
		((SeekBar)findViewById(R.id.seekBarRed)).setProgress(redValues[partIndex]
			+ (partIndex == 0 ? 255 : 0));
		((SeekBar)findViewById(R.id.seekBarGreen)).setProgress(greenValues[partIndex]
			+ (partIndex == 0 ? 255 : 0));
		((SeekBar)findViewById(R.id.seekBarBlue)).setProgress(blueValues[partIndex]
			+ (partIndex == 0 ? 255 : 0));
		((SeekBar)findViewById(R.id.seekBarAlpha)).setProgress(alphaValues[partIndex]);
		((SeekBar)findViewById(R.id.seekBarRed2)).setProgress(extractRed(backColor2));
		((SeekBar)findViewById(R.id.seekBarGreen2)).setProgress(extractGreen(backColor2));
		((SeekBar)findViewById(R.id.seekBarBlue2)).setProgress(extractBlue(backColor2));
		((SeekBar)findViewById(R.id.seekBarAlpha2)).setProgress(extractAlpha(backColor2));
		((TextView)findViewById(R.id.valueBrightness)).setText(""+settings.brightness);
    	((TextView)findViewById(R.id.valueContrast)).setText(""+settings.contrast);
    	((TextView)findViewById(R.id.valueSaturation)).setText(""+settings.saturation);
    	((TextView)findViewById(R.id.valueHue)).setText(""+settings.hue);
    	((TextView)findViewById(R.id.valueRed)).setText(""+redValues[partIndex]);
    	((TextView)findViewById(R.id.valueGreen)).setText(""+greenValues[partIndex]);
    	((TextView)findViewById(R.id.valueBlue)).setText(""+blueValues[partIndex]);
    	((TextView)findViewById(R.id.valueAlpha)).setText(""+alphaValues[partIndex]);
    	((TextView)findViewById(R.id.valueRed2)).setText(""+extractRed(backColor2));
    	((TextView)findViewById(R.id.valueGreen2)).setText(""+extractGreen(backColor2));
    	((TextView)findViewById(R.id.valueBlue2)).setText(""+extractBlue(backColor2));
    	((TextView)findViewById(R.id.valueAlpha2)).setText(""+extractAlpha(backColor2));
    }

    /**
     * Dispatches on which of the four buttons was pressed; the button fields are assigned in
     * onResume before the listeners are attached.
     */
    @Override
    public void onClick (View v)
    {
    	// Save writes the edited values to every listed style, then closes whether or not anything
    	// was written.
    	if (v == saveButton)
    	{
    		// Without a list of targets nothing is stored, and the screen just closes below.
    		if (infoNums != null && !infoNums.equals("") && infoNums.length() > 0)
    		{
        		// One editor gathers every write for all styles and the frame settings, so they
        		// are applied together at the end.
        		SharedPreferences.Editor editor = getSharedPreferences ("nenpi", MODE_PRIVATE).edit();
        		// Each entry must be a plain decimal integer with no spaces around it, for example
        		// "3,12,49".
        		for (final String s : infoNums.split(","))
        		{
        			final int info = Integer.valueOf(s);
            		// Only indices 0 to 55 are applied; any other entry is skipped without effect.
            		if (info >= 0 && info < 56){
            	    	// The shared in-memory style objects are updated first, then the same
            	    	// values are written to preferences below.
            	    	DialTheme.styles[info].handColor = handColor;
            	    	DialTheme.styles[info].graduationColor = graduationColor;
            	    	DialTheme.styles[info].graduationValueColor = graduationValueColor;
            	    	DialTheme.styles[info].infoColor = infoColor;
            	    	DialTheme.styles[info].numberColor = numberColor;
            	    	DialTheme.styles[info].unitColor = unitColor;
            	    	DialTheme.styles[info].backColor1 = backColor1;
            	    	DialTheme.styles[info].backColor2 = backColor2;
            	    	DialTheme.styles[info].arcColor = arcColor;
            	    	DialTheme.styles[info].axisColor = axisColor;
            	    	// Copied field by field into the style's own filterSettings object, so
            	    	// settings stays separate from every style.
            	    	DialTheme.styles[info].filterSettings.brightness = settings.brightness;
        	 			DialTheme.styles[info].filterSettings.contrast = settings.contrast;
        	 			DialTheme.styles[info].filterSettings.saturation = settings.saturation;
        	 			DialTheme.styles[info].filterSettings.hue = settings.hue;
        	 			DialTheme.styles[info].filterSettings.red = settings.red;
        	 			DialTheme.styles[info].filterSettings.green = settings.green;
        	 			DialTheme.styles[info].filterSettings.blue = settings.blue;
        	 			DialTheme.styles[info].filterSettings.alpha = settings.alpha;
        	 			// Each style gets its own filter built from the saved values.
        	 			DialTheme.styles[info].colorFilter = ColorMatrixFactory.createColorFilter(settings.brightness,
        	 				settings.contrast, settings.saturation, settings.hue, settings.red,
        	 				settings.green, settings.blue, settings.alpha);
        		    	// Keys carry the style index as a suffix, so index 12 is stored as
        		    	// "DIAL_METER_HAND_COLOR_12".
        		    	editor.putInt("DIAL_METER_HAND_COLOR_" + info, handColor);
        		    	editor.putInt("DIAL_METER_GRADUATION_COLOR_" + info, graduationColor);
        		    	editor.putInt("DIAL_METER_GRADUATION_VALUE_FONT_COLOR_" + info, graduationValueColor);
        		    	editor.putInt("DIAL_METER_INFO_FONT_COLOR_" + info, infoColor);
        		    	editor.putInt("DIAL_METER_NUMBER_FONT_COLOR_" + info, numberColor);
        		    	editor.putInt("DIAL_METER_UNIT_FONT_COLOR_" + info, unitColor);
        		    	editor.putInt("DIAL_METER_BACK_COLOR1_" + info, backColor1);
        		    	editor.putInt("DIAL_METER_BACK_COLOR2_" + info, backColor2);
        		    	editor.putInt("DIAL_METER_ARC_COLOR_" + info, arcColor);
        		    	editor.putInt("DIAL_METER_AXIS_COLOR_" + info, axisColor);
        		    	editor.putInt("DIAL_METER_BRIGHTNESS_" + info, settings.brightness);
            	    	editor.putInt("DIAL_METER_CONTRAST_" + info, settings.contrast);
            	    	editor.putInt("DIAL_METER_SATURATION_" + info, settings.saturation);
            	    	editor.putInt("DIAL_METER_HUE_" + info, settings.hue);
            	    	editor.putInt("DIAL_METER_RED_" + info, settings.red);
            	    	editor.putInt("DIAL_METER_GREEN_" + info, settings.green);
            	    	editor.putInt("DIAL_METER_BLUE_" + info, settings.blue);
            	    	editor.putInt("DIAL_METER_ALPHA_" + info, settings.alpha);
            		}
        		}
    			// The checkbox is only visible on part 0, but it is read here whatever part is
    			// current, and only when a target list exists.
    			if (((CheckBox)findViewById(R.id.withWindowFrame)).isChecked())
    			{
    				// Copies the same filter values into the window frame configuration held by
    				// Service_Pack.
    				Service_Pack.displayConfig.brightness = settings.brightness;
    				Service_Pack.displayConfig.contrast = settings.contrast;
    				Service_Pack.displayConfig.saturation = settings.saturation;
    				Service_Pack.displayConfig.hue = settings.hue;
    				Service_Pack.displayConfig.red = settings.red;
    				Service_Pack.displayConfig.green = settings.green;
    				Service_Pack.displayConfig.blue = settings.blue;
    				Service_Pack.displayConfig.alpha = settings.alpha;
    				// Builds a separate filter for Service_Pack from the same values.
    				Service_Pack.colorFilter = ColorMatrixFactory.createColorFilter(settings.brightness,
        	 			settings.contrast, settings.saturation, settings.hue, settings.red,
        	 			settings.green, settings.blue, settings.alpha);
    		    	// These keys carry no index suffix, since there is a single set of window
    		    	// frame settings.
    		    	editor.putInt("WINDOW_FRAME_BRIGHTNESS", settings.brightness);
    		    	editor.putInt("WINDOW_FRAME_CONTRAST", settings.contrast);
    		    	editor.putInt("WINDOW_FRAME_SATURATION", settings.saturation);
    		    	editor.putInt("WINDOW_FRAME_HUE", settings.hue);
    		    	editor.putInt("WINDOW_FRAME_RED", settings.red);
    		    	editor.putInt("WINDOW_FRAME_GREEN", settings.green);
    		    	editor.putInt("WINDOW_FRAME_BLUE", settings.blue);
    		    	editor.putInt("WINDOW_FRAME_ALPHA", settings.alpha);
    			}
        		// apply commits the batch asynchronously; the in-memory changes above are already
        		// in effect.
        		editor.apply();
    		}
    		// Closes the screen after save, whether or not anything was stored.
    		finish();
    	} else if(v == closeButton)
    	{
    		// Closes without writing the field copies anywhere, so unsaved edits are lost.
    		finish();
    		return;
    	} else if(v == nextButton)
    	{
    		// 9 is the last index of partNameIds; at that bound the press only refreshes the
    		// buttons.
    		if (partIndex < 9)
    		{
    			partIndex += 1;
    			((TextView)findViewById(R.id.partsName)).setText(partNameIds[partIndex]);
    			// Reloads the sliders with the newly selected part's values.
    			updatePartViews();
    		}
    		// Disables whichever button would step past either end of 0 to 9.
    		nextButton.setEnabled(partIndex < 9);
    		previousButton.setEnabled(partIndex > 0);
    		return;
    	} else if(v == previousButton)
    	{
    		// Lower bound is 0, the filter part.
    		if (partIndex > 0)
    		{
    			partIndex -= 1;
    			((TextView)findViewById(R.id.partsName)).setText(partNameIds[partIndex]);
    			// Reloads the sliders for the part now selected.
    			updatePartViews();
    		}
    		nextButton.setEnabled(partIndex < 9);
    		previousButton.setEnabled(partIndex > 0);
    		return;
    	} else
    	{
    		return;
    	}
    }

    /**
     * Required by the listener interface; all handling happens in onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

	@Override public void onStart() {super.onStart();}
    
    @Override public void onStop() {super.onStop();}
    
    @Override public void onDestroy() {super.onDestroy();}

    @Override
    public void onRestart() {super.onRestart();}
    
    /**
     * All screen setup runs here, so each resume rebuilds the layout and adds a new preview view,
     * while the edited fields stay as they were.
     */
    @Override public void onResume ()
    {
        super.onResume ();
        Service_Pack.currentScreenId = 36;
    	// Without the running service the screen is replaced by Screen_0; the return skips all
    	// setup.
    	if (!Service_Pack.isRunning()){
        	startActivity(new Intent(getApplicationContext(), Screen_0.class));
        	finish();
        	return;
        }

        // The extras may change infoNum and infoNums; without extras both keep their field values.
        Bundle options = getIntent().getExtras ();
        if (options != null)
        {
        	// Without extras the dial shown is 49; infoNum selects DialTheme.styles and
        	// GaugeTable.gauges and must be a valid index for both.
        	infoNum = options.getInt("info_num", 49);
        	// infoNums stays null when the extra is missing, and save then writes nothing.
        	infoNums = options.getString("info_nums", null);
        }
        // Loads from the style only the first time; later resumes keep the unsaved edits, because
        // settings is no longer null.
        if (settings == null)
        {
        handColor = DialTheme.styles[infoNum].handColor;
	   	graduationColor = DialTheme.styles[infoNum].graduationColor;
	   	graduationValueColor = DialTheme.styles[infoNum].graduationValueColor;
	    infoColor = DialTheme.styles[infoNum].infoColor;
	    numberColor = DialTheme.styles[infoNum].numberColor;
	    unitColor = DialTheme.styles[infoNum].unitColor;
	    backColor1 = DialTheme.styles[infoNum].backColor1;
	    backColor2 = DialTheme.styles[infoNum].backColor2;
	    arcColor = DialTheme.styles[infoNum].arcColor;
	    axisColor = DialTheme.styles[infoNum].axisColor;
	   	// A new ColorRange built from the style's numbers, so editing settings leaves the style's
	   	// own filterSettings unchanged until save.
	   	settings = new DialTheme.ColorRange(
	   		DialTheme.styles[infoNum].filterSettings.brightness, DialTheme.styles[infoNum].filterSettings.contrast,
	   		DialTheme.styles[infoNum].filterSettings.saturation, DialTheme.styles[infoNum].filterSettings.hue,
	   		DialTheme.styles[infoNum].filterSettings.red, DialTheme.styles[infoNum].filterSettings.green,
	   		DialTheme.styles[infoNum].filterSettings.blue, DialTheme.styles[infoNum].filterSettings.alpha);
    	// The filter must exist before the preview thread starts drawing with it.
    	updateColorFilter();
        }
    	
        // Installs fresh views, so the listeners, button fields and preview below must all be
        // attached again on every resume.
        setContentView (R.layout.menu_change_color);
	    ((TextView)findViewById(R.id.topAreaText)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.partsName)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.textBrightness)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.valueBrightness)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.textContrast)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.valueContrast)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.textSaturation)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.valueSaturation)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.textHue)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.valueHue)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.textRed)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.valueRed)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.textGreen)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.valueGreen)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.textBlue)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.valueBlue)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.textAlpha)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.valueAlpha)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.textRed2)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.valueRed2)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.textGreen2)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.valueGreen2)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.textBlue2)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.valueBlue2)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.textAlpha2)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((TextView)findViewById(R.id.valueAlpha2)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((Button)findViewById(R.id.previousButton)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((Button)findViewById(R.id.nextButton)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((Button)findViewById(R.id.bottomAreaButton1)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((Button)findViewById(R.id.bottomAreaButton2)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
	    ((CheckBox)findViewById(R.id.withWindowFrame)).setTextSize(ObdConfig.textSizes[Service_Pack.fontSize]);
        
        ((SeekBar)findViewById(R.id.seekBarBrightness)).setOnSeekBarChangeListener(this);
        ((SeekBar)findViewById(R.id.seekBarContrast)).setOnSeekBarChangeListener(this);
        ((SeekBar)findViewById(R.id.seekBarSaturation)).setOnSeekBarChangeListener(this);
        ((SeekBar)findViewById(R.id.seekBarHue)).setOnSeekBarChangeListener(this);
        ((SeekBar)findViewById(R.id.seekBarRed)).setOnSeekBarChangeListener(this);
		((SeekBar)findViewById(R.id.seekBarGreen)).setOnSeekBarChangeListener(this);
		((SeekBar)findViewById(R.id.seekBarBlue)).setOnSeekBarChangeListener(this);
		((SeekBar)findViewById(R.id.seekBarAlpha)).setOnSeekBarChangeListener(this);
		((SeekBar)findViewById(R.id.seekBarRed2)).setOnSeekBarChangeListener(this);
		((SeekBar)findViewById(R.id.seekBarGreen2)).setOnSeekBarChangeListener(this);
		((SeekBar)findViewById(R.id.seekBarBlue2)).setOnSeekBarChangeListener(this);
		((SeekBar)findViewById(R.id.seekBarAlpha2)).setOnSeekBarChangeListener(this);
        // Needs both the loaded settings and the new layout; the programmatic progress changes it
        // makes arrive with fromUser false and are ignored.
        updatePartViews();
        
        // Bottom button 1 saves and button 2 closes.
        saveButton = (Button)findViewById(R.id.bottomAreaButton1);
        closeButton = (Button)findViewById(R.id.bottomAreaButton2);
        nextButton = (Button)findViewById(R.id.nextButton);
        previousButton = (Button)findViewById(R.id.previousButton);
        saveButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        // Restores the enabled state for the partIndex kept from an earlier resume.
        nextButton.setEnabled(partIndex < 9);
        previousButton.setEnabled(partIndex > 0);
		((TextView)findViewById(R.id.partsName)).setText(partNameIds[partIndex]);

    	// Container that holds the preview surface.
    	FrameLayout meter = (FrameLayout)findViewById(R.id.meter_id_meter);
        // With mode 1, onMeasure replaces the size given here with a square as wide as the parent,
        // so the width passed in is only an initial value.
        SurfaceView surfaceView = new MeterSurfaceView(getApplicationContext(), infoNum, 0, 0,
        	meter.getWidth(), meter.getWidth(), 1);
        // Draws the surface above the window; with its translucent format, pixels cleared to 0
        // show what lies beneath.
        surfaceView.setZOrderOnTop(true);
        // Both -1 values are MATCH_PARENT for width and height.
        meter.addView(surfaceView, -1, -1);
    }

    @Override
    public void onPause ()
    {
        super.onPause ();
    }
    
    /**
     * Turns each user slider move into a stored value and label; each branch finds its slider by
     * id, so it depends on the layout installed in onResume.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Changes made in code (fromUser false), such as those from updatePartViews, are skipped
        // so that loading a part never writes values back.
        if (fromUser)
        {
        	if (seekBar.equals((SeekBar)findViewById(R.id.seekBarBrightness)))
        	{
        		((TextView)findViewById(R.id.valueBrightness)).setText(""+(progress-255));
        		// Progress 300 becomes brightness 45; progress 0 becomes -255.
        		settings.brightness = progress-255; updateColorFilter();
        	} else if (seekBar.equals((SeekBar)findViewById(R.id.seekBarContrast)))
        	{
        		((TextView)findViewById(R.id.valueContrast)).setText(""+(progress-100));
        		// Progress 0 to 300 maps to contrast -100 to 200.
        		settings.contrast = progress-100; updateColorFilter();
        	} else if (seekBar.equals((SeekBar)findViewById(R.id.seekBarSaturation)))
        	{
        		((TextView)findViewById(R.id.valueSaturation)).setText(""+(progress-100));
        		// Progress 0 to 300 maps to saturation -100 to 200.
        		settings.saturation = progress-100; updateColorFilter();
        	} else if (seekBar.equals((SeekBar)findViewById(R.id.seekBarHue)))
        	{
        		((TextView)findViewById(R.id.valueHue)).setText(""+(progress));
        		// Hue is stored as is, 0 to 360.
        		settings.hue = progress; updateColorFilter();
        	} else if (seekBar.equals((SeekBar)findViewById(R.id.seekBarRed)))
        	{
        		// The part chosen by partIndex decides whether the value is a filter offset or a
        		// colour channel; the case numbers must match the arrays in updatePartViews.
        		switch (partIndex)
        		{
        			case 0:
        				// progress is reassigned so the label below shows the signed offset:
        				// progress 200 shows -55.
        				progress -= 255;
        				settings.red = progress;
        				updateColorFilter();
        				break;
        			case 1:
        				// On part 1 these sliders edit only backColor1; backColor2 has its own row
        				// of sliders.
        				backColor1 = withRed(backColor1, progress);
        				break;
            	case 2:
            		graduationColor = withRed(graduationColor, progress);
        	    	break;
            	case 3:
            		graduationValueColor = withRed(graduationValueColor, progress);
        	    	break;
            	case 4:
            		infoColor = withRed(infoColor, progress);
        	    	break;
            	case 5:
            		unitColor = withRed(unitColor, progress);
        	    	break;
            	case 6:
            		arcColor = withRed(arcColor, progress);
        	    	break;
            	case 7:
            		numberColor = withRed(numberColor, progress);
        	    	break;
            	case 8:
            		handColor = withRed(handColor, progress);
        	    	break;
            	case 9:
            		axisColor = withRed(axisColor, progress);
        	    	break;
        		}
        		((TextView)findViewById(R.id.valueRed)).setText(""+progress);
        	} else if (seekBar.equals((SeekBar)findViewById(R.id.seekBarGreen)))
        	{
				// Same part mapping as the red slider; on part 0 progress 0 to 510 becomes -255 to
				// 255.
				switch (partIndex)
        		{
        			case 0:
        				progress -= 255;
        				settings.green = progress;
        				updateColorFilter();
        				break;
        			case 1:
        				backColor1 = withGreen(backColor1, progress);
        				break;
            	case 2:
            		graduationColor = withGreen(graduationColor, progress);
        	    	break;
            	case 3:
            		graduationValueColor = withGreen(graduationValueColor, progress);
        	    	break;
            	case 4:
            		infoColor = withGreen(infoColor, progress);
        	    	break;
            	case 5:
            		unitColor = withGreen(unitColor, progress);
        	    	break;
            	case 6:
            		arcColor = withGreen(arcColor, progress);
        	    	break;
            	case 7:
            		numberColor = withGreen(numberColor, progress);
        	    	break;
            	case 8:
            		handColor = withGreen(handColor, progress);
        	    	break;
            	case 9:
            		axisColor = withGreen(axisColor, progress);
        	    	break;
        		}
        		((TextView)findViewById(R.id.valueGreen)).setText(""+progress);
        	} else if (seekBar.equals((SeekBar)findViewById(R.id.seekBarBlue)))
        	{
				// Same part mapping as the red slider.
				switch (partIndex)
        		{
        			case 0:
        				progress -= 255;
        				settings.blue = progress;
        				updateColorFilter();
        				break;
        			case 1:
        				backColor1 = withBlue(backColor1, progress);
        				break;
            	case 2:
            		graduationColor = withBlue(graduationColor, progress);
        	    	break;
            	case 3:
            		graduationValueColor = withBlue(graduationValueColor, progress);
        	    	break;
            	case 4:
            		infoColor = withBlue(infoColor, progress);
        	    	break;
            	case 5:
            		unitColor = withBlue(unitColor, progress);
        	    	break;
            	case 6:
            		arcColor = withBlue(arcColor, progress);
        	    	break;
            	case 7:
            		numberColor = withBlue(numberColor, progress);
        	    	break;
            	case 8:
            		handColor = withBlue(handColor, progress);
        	    	break;
            	case 9:
            		axisColor = withBlue(axisColor, progress);
        	    	break;
        		}
        		((TextView)findViewById(R.id.valueBlue)).setText(""+progress);
        	} else if (seekBar.equals((SeekBar)findViewById(R.id.seekBarAlpha)))
        	{
        		// Alpha has no offset on any part; filter alpha is stored as 0 to 255.
        		switch (partIndex)
        		{
        			case 0:
        				settings.alpha = progress;
        				updateColorFilter();
        				break;
        			case 1:
        				backColor1 = withAlpha(backColor1, progress);
        				break;
            	case 2:
            		graduationColor = withAlpha(graduationColor, progress);
        	    	break;
            	case 3:
            		graduationValueColor = withAlpha(graduationValueColor, progress);
        	    	break;
            	case 4:
            		infoColor = withAlpha(infoColor, progress);
        	    	break;
            	case 5:
            		unitColor = withAlpha(unitColor, progress);
        	    	break;
            	case 6:
            		arcColor = withAlpha(arcColor, progress);
        	    	break;
            	case 7:
            		numberColor = withAlpha(numberColor, progress);
        	    	break;
            	case 8:
            		handColor = withAlpha(handColor, progress);
        	    	break;
            	case 9:
            		axisColor = withAlpha(axisColor, progress);
        	    	break;
        		}
        		((TextView)findViewById(R.id.valueAlpha)).setText(""+progress);
        	} else if (seekBar.equals((SeekBar)findViewById(R.id.seekBarRed2)))
        	{
        		((TextView)findViewById(R.id.valueRed2)).setText(""+progress);
        		// The second row always edits backColor2, whatever partIndex is; it is visible
        		// only on part 1.
        		backColor2 = withRed(backColor2, progress);
        	} else if (seekBar.equals((SeekBar)findViewById(R.id.seekBarGreen2)))
        	{
        		((TextView)findViewById(R.id.valueGreen2)).setText(""+progress);
        		backColor2 = withGreen(backColor2, progress);
        	} else if (seekBar.equals((SeekBar)findViewById(R.id.seekBarBlue2)))
        	{
        		((TextView)findViewById(R.id.valueBlue2)).setText(""+progress);
				backColor2 = withBlue(backColor2, progress);
        	} else if (seekBar.equals((SeekBar)findViewById(R.id.seekBarAlpha2)))
        	{
        		((TextView)findViewById(R.id.valueAlpha2)).setText(""+progress);
				backColor2 = withAlpha(backColor2, progress);
        	}
        }
    }
	
	/**
	 * Preview surface that draws the dial of style infoNum on its own thread, using the activity's
	 * working colours and filter and the live readings in GaugeTable.
	 */
	private class MeterSurfaceView extends SurfaceView
	{
    	/**
    	 * Used for the timed wait between frames; notifying it wakes the thread at once.
    	 */
    	private volatile Object drawLock = new Object();
    	/**
    	 * Guards reading the width and height as a pair in the draw thread.
    	 */
    	private volatile Object sizeLock = new Object();
        private Context context = null;
        private SurfaceHolder holder = null;
    	private GaugeCanvas canvas = null;
    	/**
    	 * Cleared in surfaceDestroyed to end the draw loop.
    	 */
    	private volatile boolean running = false;
    	private Thread drawThread = null;
    	private DialAnimator animator = null;
    	/**
    	 * Dial bitmap scaled to the view, drawn with the filter; recycled when the surface goes
    	 * away.
    	 */
    	private volatile Bitmap background = null;
    	/**
    	 * Set at thread start to force the first size computation; drawing steps check it so that
    	 * a pending request ends the current frame early.
    	 */
    	private volatile boolean redrawRequested = false;
    	private final int infoNum;
    	/**
    	 * Geometry set by the constructor and overwritten by onMeasure for modes 1 and 2.
    	 */
    	private volatile float left, top, width, height;
    	/**
    	 * 1 gives a square as wide as the parent, 2 gives 1×1, and any other value keeps the
    	 * constructor's size.
    	 */
    	private int mode;
    	/**
    	 * Starts the draw thread when the surface exists and stops it and frees resources when the
    	 * surface is destroyed.
    	 */
    	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
		{
	    	@Override
			public void surfaceChanged (SurfaceHolder holder, int format, int width, int height) {}
	
	    	@Override
	    	public void surfaceCreated (SurfaceHolder holder)
	        {
	    		// The draw thread locks and draws through this wrapper, so it is created before
	    		// the thread starts.
	    		canvas = new GaugeCanvas(MeterSurfaceView.this.holder);
	        	MeterSurfaceView.this.running = true;
	        	drawThread = new MeterDrawThread();
	        	// A daemon thread does not keep the process alive by itself.
	        	drawThread.setDaemon(true);
	        	drawThread.start();
	    	}
	
	    	@Override
			public void surfaceDestroyed(SurfaceHolder holder)
	        {
				// Stops the loop, wakes the thread from its wait and spins until it exits, so the
				// canvas and bitmap below are freed only after the last frame.
				running = false;
	        	synchronized(drawLock){drawLock.notify();}
				while (drawThread != null && drawThread.isAlive())
					try{Thread.sleep(10);}catch (Exception e){}
	        	// Releases drawing resources once the thread has finished.
	        	if (canvas != null){canvas.clearCanvasRef(); canvas = null;}
	        	if (background != null){background.recycle(); background = null;}
	        	// Detaches this callback and drops the holder; the view draws nothing after this.
	        	MeterSurfaceView.this.holder.removeCallback(this);
	        	MeterSurfaceView.this.holder = null;
	        	animator = null;
	        }
		};
    	
    	/**
    	 * Works out the dial geometry once from the gauge range, then loops: recompute the layout
    	 * when requested, draw one frame, wait out the rest of 100 ms.
    	 */
    	private class MeterDrawThread extends Thread
    	{
			@Override
    		public void run()
    		{
    			Bootstrap.delayOnSdk18();
    			// Range values for this gauge: the minimum, maximum and origin, the minor, major
    			// and label steps, and the divisor applied to label values.
    			final PidRange obdRange = new PidRange(infoNum);
            	final int dividedRenderRange = obdRange.majorStep;
            	final int minorStep = obdRange.minorStep;
            	final int labelTickCount = obdRange.stepCount;
            	final int startValue = obdRange.minValue;
            	final int endValue = obdRange.maxValue;
            	final int originValue = obdRange.originValue;
            	final int displayPullDownScale = obdRange.precision;

            	// Absolute span of the scale: a minimum of 0 and maximum of 8000 give 8000,
            	// whichever order they come in.
            	double scaleDisplay = (startValue < endValue)?  (double)(endValue-startValue) : (double)(startValue-endValue);
            	// Angles are measured clockwise from 12 o'clock, because points are placed at x =
            	// sin and y = -cos from the axis.
            	double convexScaleRadian = 2.0*Math.PI* ((double)DialTheme.styles[infoNum].minValueDeg)/360.0;
            	double concaveScaleRadian = 2.0*Math.PI* ((double)DialTheme.styles[infoNum].maxValueDeg)/360.0;
            	// angle covered by the scale; wraps through zero when the end angle lies before the start angle
            	double sweepRadian = (convexScaleRadian < concaveScaleRadian)?
            			concaveScaleRadian-convexScaleRadian : 2.0*Math.PI-convexScaleRadian+concaveScaleRadian;
            	// Angle of the origin value. Example: min -20, max 80, origin 0 and a 270° sweep
            	// starting at 225° give 20/100 × 270 + 225 = 279°.
            	double zerolineEffectiveDisplayRadian = ((double)(originValue-startValue))/scaleDisplay*sweepRadian + convexScaleRadian;
            	// Brings angles past a full turn back into 0 to 2π.
            	final double zerolineRadian = (zerolineEffectiveDisplayRadian < 2.0*Math.PI)? zerolineEffectiveDisplayRadian : zerolineEffectiveDisplayRadian-2.0*Math.PI;

    			animator = new DialAnimator();
	    		// Forces the layout to be computed on the first pass of the loop.
	    		redrawRequested = true;
	    		// The hand starts at the origin value, so with smoothing it sweeps out from there
	    		// to the first reading.
	    		int handValue = originValue;
	    		int drawWidth = 0, drawHeight = 0;
	    		int marginX = 0, marginY = 0;
	    		int originAxisX = 0, originAxisY = 0;
	    		int radius = 0;
            	float scale = 1.0f;
            	int textOriginX = 0, textOriginY = 0;
            	while (running)
            	{
            		long startTime = System.nanoTime();
            		// Recomputes layout and the scaled bitmap only when requested, not on every
            		// frame.
            		if (redrawRequested)
            		{
                		redrawRequested = false;
                		int width, height;
            			// Copies both sizes under one lock so they belong to the same measurement.
            			synchronized (sizeLock)
                		{
                    		width = (int)MeterSurfaceView.this.width;
                    		height = (int)MeterSurfaceView.this.height;
                		}
            			// With a zero size the earlier values are kept (zeros on the first pass),
            			// so nothing visible is drawn until a real size arrives.
            			if (width > 0 && height > 0)
            			{
                    		// The dial uses 90% of the box with 5% margins on each side. For
                    		// 400×400: rw 360, margin 20, radius 180, centre (200, 200).
                    		final int rw = width*90/100;
                    		final int rh = height*90/100;
                    		marginX = width*10/200;
                    		marginY = height*10/200;
                    		radius = rw/2;
                    		originAxisX = radius+marginX;
                    		final int half_height = rh/2;
                    		originAxisY = half_height+marginY;
                    		// On wide boxes the radius follows the height so the dial fits; the
                    		// centre stays in the middle of the width.
                    		if (rw > rh){radius = half_height;}
                    		textOriginX = originAxisX - radius;
                    		textOriginY = originAxisY - radius;
                    		// Line width factor from the shorter side: 400 gives 400/160 + 1 =
                    		// 3.5.
                    		scale = ((width > height)? ((float)height)/160.0f : ((float)width)/160.0f) + 1.0f;
                    		try{
                    	    	// Skips the costly scaling if another request arrived meanwhile;
                    	    	// that later pass will scale it.
                    	    	if (!redrawRequested){
                    	    		// If scaling runs out of memory or fails, the dial is drawn
                    	    		// without a bitmap.
                    	    		background = Bitmap.createScaledBitmap(DialTheme.dialBitmap, width, height, true);
                    	    	} else {background = null;}
                    		} catch (OutOfMemoryError e) {background = null;}
                    		catch (Exception e) {background = null;}
                    		drawWidth = width;
                    		drawHeight = height;
            			}
            		}
            		// Records whether the canvas was locked, so finally unlocks only in that case.
            		boolean locked = false;
            		// Wait used when no canvas could be locked.
            		int waitMillis = 100;
            		try{
            			// No frame is drawn while the surface cannot be locked.
            			if (locked = canvas.lockCanvas())
            			{
            				if (Service_Pack.hudMode){
    	        				// The whole frame is mirrored left to right when
    	        				// Service_Pack.hudMode is set.
    	        				canvas.scaleCanvas(-1.0f, 1.0f, (float)(drawWidth/2), 0.0f);
            				}
            				// Clears to fully transparent before drawing, so the window shows
            				// around the dial.
            				canvas.clearCanvas(0x0);
	    	        		canvas.setPaintColor(Color.BLACK);
	    	        		// Background gradient from backColor1 to backColor2, inset by half the
	    	        		// margin on each side.
	    	        		canvas.fillGradientRect(marginX/2, marginY/2, drawWidth-(marginX/2), drawHeight-(marginY/2),
	    	        			Menu_Change_Color.this.backColor1, Menu_Change_Color.this.backColor2);
	    	    	    	if (!redrawRequested){
		    	    			if (background != null)
	    	    				{
	    	    	    			// The colour filter is applied only to the dial bitmap; ticks,
	    	    	    			// text, arc and hand use the part colours as set.
	    	    	    			canvas.drawBitmapWithFilter(background, 0, 0, colorFilter);
	    	    				}
	    	    			}
	    	    			// ticks from the origin value down to the minimum
	    	    			int minorStepcount = dividedRenderRange;int gestureParamAddition = originValue;int text_size = labelTickCount;
        	        		// A tick goes on every minorStep, and every dividedRenderRange units
        	        		// is long (major); the counter starts full so the origin tick is
        	        		// major. With steps 500 and 1000: origin major, origin-500 minor,
        	        		// origin-1000 major.
        	        		while (gestureParamAddition >= startValue)
        	    	        {
        	        			if (redrawRequested){break;}
        	        			double deg_increase = ((double)(gestureParamAddition-startValue))/scaleDisplay*sweepRadian + convexScaleRadian;
        	        			if (deg_increase >= Math.PI*2.0){deg_increase -= Math.PI*2.0;}
        	        			int linePullDownScale;
        	        			if (minorStepcount >= dividedRenderRange)
        	        			{
        	        				minorStepcount = minorStep;
        	        				linePullDownScale = 90;
        	                    }
        	        			else
        	        			{
        	        				minorStepcount += minorStep;
        	        				linePullDownScale = 94;
        	        			}
        	        			// Ticks run from 98% of the radius inward, to 90% for major ones
        	        			// and 94% for minor ones.
        	        			int tg_start_x = (int)(originAxisX + Math.sin(deg_increase)*radius*98.0/100.0);
        	        			int tg_start_y = (int)(originAxisY - Math.cos(deg_increase)*radius*98.0/100.0);
        	        			int tg_end_x = (int)(originAxisX + Math.sin(deg_increase)*radius*linePullDownScale/100.0);
        	        			int tg_end_y = (int)(originAxisY - Math.cos(deg_increase)*radius*linePullDownScale/100.0);
        	        			canvas.drawLine(tg_start_x, tg_start_y, tg_end_x, tg_end_y, scale, Menu_Change_Color.this.graduationColor);
        	        			// Labels follow the same counter scheme every labelTickCount
        	        			// units: with 2000 and a minor step of 500, labels fall at the
        	        			// origin and at origin-2000.
        	        			if (text_size >= labelTickCount)
        	        			{
                		    		// The value is divided by the range's precision divisor: 3000
                		    		// with 1000 gives "3", padded to " 3 " so short labels get a
                		    		// wider box.
                		    		String label = ""+gestureParamAddition/displayPullDownScale;
                		    		if (label.length() <= 2){label = " "+label+" ";}
                		    		float label_x = (float)(originAxisX + Math.sin(deg_increase)*radius*80.0/100.0);
                		    		float label_y = (float)(originAxisY - Math.cos(deg_increase)*radius*80.0/100.0);
                	    			// The label box is labelSize percent of the diameter wide, and
                	    			// its height shrinks as the text gets longer.
                	    			float fs = radius*2*DialTheme.styles[infoNum].labelSize/100;
                	    			float fh = fs/label.length();
                		    		canvas.setPaintColor(Menu_Change_Color.this.graduationValueColor);
                			    	// Centres the box on the point at 80% of the radius.
                			    	canvas.drawText(label, (int)(label_x-fs/2.0f), (int)(label_y-fh/2.0f), fs, fh);
                		    		text_size = minorStep;
        	        			} else {text_size += minorStep;}
        	        			// The loop ends only because minorStep is positive and moves the
        	        			// value below startValue.
        	        			gestureParamAddition -= minorStep;
        	                }
	    	    			// ticks from the origin value up to the maximum
        	        		minorStepcount = dividedRenderRange; gestureParamAddition = originValue; text_size = labelTickCount;
        	        		// The origin tick and label are drawn by both loops, at the same
        	        		// place.
        	        		while (gestureParamAddition <= endValue)
        	    	        {
        	        			if (redrawRequested){break;}
        	        			// Same angle mapping as the loop above.
        	        			double deg_increase = convexScaleRadian + ((double)(gestureParamAddition-startValue))/scaleDisplay*sweepRadian;
        	        			if (deg_increase >= Math.PI*2.0){deg_increase -= Math.PI*2.0;}
        	        			int linePullDownScale;
        	        			if (minorStepcount >= dividedRenderRange)
        	        			{
        	        				minorStepcount = minorStep;
        	        				linePullDownScale = 90;
        	                    }
        	        			else
        	        			{
        	        				minorStepcount += minorStep;
        	        				linePullDownScale = 94;
        	        			}
        	        			int tg_start_x = (int)(Math.sin(deg_increase)*radius*98.0/100.0 + originAxisX);
        	        			int tg_start_y = (int)(originAxisY - Math.cos(deg_increase)*radius*98.0/100.0);
        	        			int tg_end_x = (int)(originAxisX + Math.sin(deg_increase)*radius*linePullDownScale/100.0);
        	        			int tg_end_y = (int)(originAxisY - Math.cos(deg_increase)*radius*linePullDownScale/100.0);
        	        			canvas.drawLine(tg_start_x, tg_start_y, tg_end_x, tg_end_y, scale, Menu_Change_Color.this.graduationColor);
        	        			if (text_size >= labelTickCount)
        	        			{
                		    		String label = ""+gestureParamAddition/displayPullDownScale;
                		    		if (label.length() <= 2){label = " "+label+" ";}
                		    		float label_x = (float)(originAxisX + Math.sin(deg_increase)*radius*80.0/100.0);
                		    		float label_y = (float)(originAxisY - Math.cos(deg_increase)*radius*80.0/100.0);
                	    			float fs = radius*2*DialTheme.styles[infoNum].labelSize/100;
                	    			float fh = fs/label.length();
                		    		canvas.setPaintColor(Menu_Change_Color.this.graduationValueColor);
                			    	canvas.drawText(label, (int)(label_x-fs/2.0f), (int)(label_y-fh/2.0f), fs, fh);
                		    		text_size = minorStep;
        	        			} else {text_size += minorStep;}
        	        			// Walks up until the value passes endValue.
        	        			gestureParamAddition += minorStep;
        	                }
        	        		// Text boxes are placed in style units where 50 equals the radius,
        	        		// measured from the top-left of the dial's square; infoX 50 puts the
        	        		// box's left edge at the centre.
        	        		if (!redrawRequested)
        	        		{
        	        			canvas.setPaintColor(Menu_Change_Color.this.infoColor);
        	        			canvas.drawText(MeterSurfaceView.this.context.getString(GaugeTable.gauges[infoNum].nameResId),
        	        				DialTheme.styles[infoNum].infoX*radius/50 + textOriginX,
        	        				DialTheme.styles[infoNum].infoY*radius/50 + textOriginY,
        	        				DialTheme.styles[infoNum].infoWidth*radius/50,
        	        				DialTheme.styles[infoNum].infoHeight*radius/50);
        	        			canvas.setPaintColor(Menu_Change_Color.this.unitColor);
        	        			canvas.drawText(MeterSurfaceView.this.context.getString(GaugeTable.gauges[infoNum].unitResId),
        	        				DialTheme.styles[infoNum].unitX*radius/50 + textOriginX,
        	        				DialTheme.styles[infoNum].unitY*radius/50 + textOriginY,
        	        				DialTheme.styles[infoNum].unitWidth*radius/50,
        	        				DialTheme.styles[infoNum].unitHeight*radius/50);
        	        		}
        	        		if (!redrawRequested)
        	        		{
        	        			// The animator is updated for this gauge before its reading is
        	        			// taken.
        	        			if (animator != null){animator.update(infoNum);}
        	        			// Live reading for this gauge, clamped below before drawing.
        	        			int target = GaugeTable.gauges[infoNum].rawValue;
        	        			switch (infoNum)
        	        			{
        	        				case 16:
        	        				case 17:
        	        				case 18:
        	        				case 19:
        	        				case 20:
        	        				case 21:
        	        				case 22:
        	        					// negative readings of these items are shown at the maximum
        	        					if (target < 0){target = endValue;}
        	        					break;
        	        				default:
        	        					break;
        	        			}
        	        			// Keeps the hand and arc inside the scale.
        	        			if (target > endValue){target = endValue;}
        	        			if (target < startValue){target = startValue;}
        	        			if (DialTheme.styles[infoNum].smoothHand)
        	        			{
        	        				// move halfway towards the target while it is far away
        	        				int diff = target - handValue;
        	        				// Halves the gap while it exceeds 5% of the span. Span 8000
        	        				// (limit 400), hand 0, target 3000: 1500, 2250, 2625, then it
        	        				// snaps to 3000.
        	        				if (Math.abs(diff) > 0.05*scaleDisplay){handValue += diff/2;}
        	        				else {handValue = target;}
        	        			} else {handValue = target;}
        	        			// Canvas arcs count degrees clockwise from 3 o'clock, while this
        	        			// code counts from 12, hence the -90: an origin at 279° starts the
        	        			// arc at 189°.
        	        			double arcStart = zerolineRadian/(2.0*Math.PI)*360.0 - 90.0;
        	        			// Negative for readings below the origin, so the arc then runs
        	        			// counterclockwise from the origin.
        	        			double arcSweep = ((double)(handValue-originValue))/scaleDisplay*sweepRadian/(2.0*Math.PI)*360.0;
        	        			// The value arc sits at 90% of the radius, on the inner ends of
        	        			// the major ticks.
        	        			int arcRadius = radius*90/100;
        	        			float lineWidth = scale*2.0f;
        	        			canvas.drawArc(originAxisX-arcRadius, originAxisY-arcRadius, originAxisX+arcRadius, originAxisY+arcRadius,
        	        				(int)arcStart, (int)arcSweep, Menu_Change_Color.this.arcColor, lineWidth);
        	        			// Value text is gray while the gauge is disabled, and takes the
        	        			// gauge's alarm colour while alarmState is not 0.
        	        			if (GaugeTable.gauges[infoNum].enabled)
        	        			{
        	        				if (GaugeTable.gauges[infoNum].alarmState == 0){canvas.setPaintColor(Menu_Change_Color.this.numberColor);}
        	        				else {canvas.setPaintColor(GaugeTable.gauges[infoNum].alarmColor);}
        	        			} else {canvas.setPaintColor(Color.GRAY);}
        	        			canvas.drawText(GaugeTable.gauges[infoNum].text,
        	        				DialTheme.styles[infoNum].valueX*radius/50 + textOriginX,
        	        				DialTheme.styles[infoNum].valueY*radius/50 + textOriginY,
        	        				DialTheme.styles[infoNum].valueWidth*radius/50,
        	        				DialTheme.styles[infoNum].valueHeight*radius/50);
        	        			// Same value-to-angle mapping as the ticks, so the hand lines up
        	        			// with the scale.
        	        			double handRadian = convexScaleRadian + ((double)(handValue-startValue))/scaleDisplay*sweepRadian;
        	        			if (handRadian >= 2.0*Math.PI){handRadian -= 2.0*Math.PI;}
        	        			// hand: a thin triangle from the tip to both sides of the axis
        	        			Path path = new Path();
        	        			// The tip sits at 95% of the radius; the two base points sit 3% of
        	        			// the radius either side of the axis, at right angles to the hand.
        	        			path.moveTo((float)(Math.sin(handRadian)*radius*95.0/100.0 + originAxisX),
        	        				(float)(originAxisY - Math.cos(handRadian)*radius*95.0/100.0));
        	        			double sideRadian = handRadian + Math.PI/2.0;
        	        			if (sideRadian >= 2.0*Math.PI){sideRadian -= 2.0*Math.PI;}
        	        			path.lineTo((float)(Math.sin(sideRadian)*radius*3.0/100.0 + originAxisX),
        	        				(float)(originAxisY - Math.cos(sideRadian)*radius*3.0/100.0));
        	        			double otherSideRadian = sideRadian + Math.PI;
        	        			if (otherSideRadian >= 2.0*Math.PI){otherSideRadian -= 2.0*Math.PI;}
        	        			path.lineTo((float)(originAxisX + Math.sin(otherSideRadian)*radius*3.0/100.0),
        	        				(float)(originAxisY - Math.cos(otherSideRadian)*radius*3.0/100.0));
        	        			path.close();
        	        			canvas.drawOutlinedPath(path, Menu_Change_Color.this.handColor, lineWidth);
        	        			// Axis cap of 5% of the radius, in integer steps: radius 180 gives
        	        			// 9.
        	        			canvas.drawCircle(originAxisX, originAxisY, (float)(radius*5/100), Menu_Change_Color.this.axisColor);
        	        		}
            			}
            		} catch (OutOfMemoryError e) {
            		} catch (Exception e) {
            		} finally {
                		if (locked){
                			canvas.unlockCanvas();
                			// Waits only for what is left of 100 ms: a 30 ms frame leads to a 70
                			// ms wait, and frames over budget get none.
                			waitMillis = 100 - (int)((System.nanoTime()-startTime)/1000000L);
                		}
                	}
            		// No wait after a frame that ran over, or while a redraw is pending.
            		if (running && waitMillis > 0 && !redrawRequested)
            		{
	    	    		synchronized (drawLock)
	    		    	{
	    	    			// The wait also ends early when surfaceDestroyed notifies the lock.
	    	    			try{drawLock.wait(waitMillis);}
	    	    			catch (Exception e){}
	    		    	}
            		}
            	}
    		}
    	}
    	
    	/**
    	 * Stores the geometry and registers the callback; drawing begins only once the surface is
    	 * created.
    	 */
    	private MeterSurfaceView(Context context, final int infoNum, int left, int top, int width, int height, int mode){
    		super(context);
    		this.context = context;
    		this.infoNum = infoNum;
        	this.left = left;
        	this.top = top;
        	this.width = width;
        	this.height = height;
        	this.mode = mode;
    		running = false;
    		holder = getHolder();
    		// Translucent format, so the transparent clear in each frame lets the window show
    		// through.
    		holder.setFormat(PixelFormat.TRANSLUCENT);
        	holder.addCallback(surfaceCallback);
    	}
    	
    	/**
    	 * Places the view at its stored rectangle whenever the layout changes.
    	 */
    	@Override
    	public void onLayout (boolean changed, int l, int t, int r, int b){
    		if (changed){
    			layout((int)(left), (int)top, (int)(left+width), (int)(top+height));
    		}
    	}
    	
    	/**
    	 * Sets the geometry from the mode before measuring: with mode 1 and a parent 720 wide the
    	 * view asks for 720×720. These are the fields the draw thread reads for its size.
    	 */
    	@Override
    	public void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    	{
    		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
    		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
    		switch (mode){
    			case 1:
    				left = 0; top = 0;
    	        	width = parentWidth; height = width;
    				break;
    			case 2:
    	        	left = 0; top = 0;
    	        	width = 1; height = 1;
    				break;
    		}
    		// resolveSize keeps the request within the parent's limits: an exact spec gives the
    		// spec size, and an at-most spec gives the smaller of the two.
    		int w = resolveSize((int)width, widthMeasureSpec);
    		int h = resolveSize((int)height,  heightMeasureSpec);
        	setMeasuredDimension(w, h);
    	}
	}
}
