package club.qualatra.callcontrolfree.util;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private TextView valueView;
    private String dialogMessage; // String to display
    private String titleText;
    private int maxValue;
    private int defaultValue; // Default seekbar value
    private int currentValue = 0; // Value when seekbar is changed
    private Context context;

    public SeekBarPreference(Context context, AttributeSet attributeSet) {
	super(context, attributeSet);

	this.context = context;
	
	// All attributes are read from the android namespace.
	dialogMessage = attributeSet.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
	// Get the title text attribute
	int id = attributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", android.R.string.unknownName);
        // Without a "text" attribute the fallback is android.R.string.unknownName.
        titleText = this.context.getString(id) ;
	// Get the default value - set to 3
	defaultValue = attributeSet.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 3);

	// Get the max scale value - default is 5
	maxValue = attributeSet.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 5);

    }

    @Override
    protected View onCreateDialogView() {
	LinearLayout.LayoutParams params;
	LinearLayout layout = new LinearLayout(context);
	layout.setOrientation(LinearLayout.VERTICAL);
	layout.setPadding(6, 6, 6, 6);

	// Top of dialog box area - text is set later
	valueView = new TextView(context);
	valueView.setGravity(Gravity.CENTER_HORIZONTAL);
	valueView.setTextSize(32);
	params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	layout.addView(valueView, params);

	// Add the seekbar for the selection on the dialog
	seekBar = new SeekBar(context);
	seekBar.setOnSeekBarChangeListener(this);
	params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	layout.addView(seekBar, params);

	// If a value was saved, get that value, else use the default value
	if (shouldPersist()) {
	    currentValue = getPersistedInt(defaultValue);
	}
	// Set the max and progress for the seekbar
	seekBar.setMax(maxValue);
	seekBar.setProgress(currentValue);

	return layout;
    }

    // Use already created seekbar if view is popped.
    @Override
    protected void onBindDialogView(View view) {
	super.onBindDialogView(view);
	// Resets the bar to currentValue each time the dialog is shown again.
	seekBar.setMax(maxValue);
	seekBar.setProgress(currentValue);
    }

    // Set the current value used for the seekbar
    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValueObject) {
	super.onSetInitialValue(restore, defaultValueObject);
	// When not restoring, the supplied default must be a non-null Integer.
	if (restore)
	    currentValue = shouldPersist() ? getPersistedInt(defaultValue) : 0;
	else
	    currentValue = (Integer) defaultValueObject;
    }

    // Save the seekbar value if it was changed
    @Override
    protected void onDialogClosed(boolean positiveResult) {
	super.onDialogClosed(positiveResult);
	// Change the preference
	if (positiveResult) {
	    persistInt(currentValue);
	}
    }

    // Update the display valueView and label text with the current seekbar
    // selection.
    public void onProgressChanged(SeekBar seek, int value,
	    boolean fromTouch) {
	String textValue;
	// Set the value to be displayed on the top bar area of the dialog box.
	if (fromTouch) {
	    currentValue = value;
	} else {
	    value = currentValue;
	}

	// For a max scale of 5, show the value as is, after the label.
	// If the max is 20, divide by 5 and show it before the label.
	if (maxValue == 5) {
	    textValue = String.valueOf(value);
	    // Add text label if was in xml
	    if (titleText != null) {
		textValue = titleText.concat(" " ).concat(textValue);
	    }
	    // Set the text TextView to be displayed
	    valueView.setText(textValue);

	} else if (maxValue == 20) {
	    // Divide by 5 to get the displayed value.
	    double floatData = value / 5.0d;
	    textValue = String.valueOf(floatData);
	    // Add text label if was in xml
	    if (titleText != null) {
		textValue = textValue.concat(" " ).concat(titleText);
	    }
	    // Set the text TextView to be displayed
	    valueView.setText(textValue);

	}
	// Notify the change listener of the new value.
	callChangeListener(value);

    }

    // Required override methods
    public void onStartTrackingTouch(SeekBar seek) {}
    public void onStopTrackingTouch(SeekBar seek) {}
}
