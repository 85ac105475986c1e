/*
 * Settings screen that loads the private "pref" store into a seconds box, two checkboxes and a
 * mode spinner, then writes everything back only when Done is pressed. The spinner listener keeps
 * screenID in step with the chosen entry. The Unlimited checkbox listener enables the seconds box
 * only when a time limit applies. The widget provider reads the same "unlimit" and "timelimit"
 * keys.
 */
package com.evbevex.afroid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

public class FlashConfig extends Activity {

	/** Time limit in seconds. **/
	EditText edtSec;
	/** "Done" button. **/
	Button btnDone;
	/** Unlimited time. **/
	CheckBox chkUnlimited;
	/** Default Screen. **/
	Spinner spnDefaultScreen;
	/** Sound Effect. **/
	CheckBox chkSound;

	/**
	 * The spinner position is stored as "default", so indexes 0 to 3 map to these entries in this
	 * order. Reordering them changes what saved values mean.
	 */
	String[] items = { "AF Mode", "Backlight Mode", "Police Mode",
			"Morse Code(SOS)" };

	/**
	 * Spinner position saved under "default". When nothing is stored yet, it falls back to 1,
	 * which is Backlight Mode.
	 */
	int screenID = 1;
	SharedPreferences pref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.afconfig_layout);

		edtSec = (EditText) findViewById(R.id.edtSec);
		btnDone = (Button) findViewById(R.id.btnDone);
		chkUnlimited = (CheckBox) findViewById(R.id.chkUnlimited);
		spnDefaultScreen = (Spinner) findViewById(R.id.spnDefaultScreen);
		chkSound = (CheckBox) findViewById(R.id.chkSound);

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);

		arrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnDefaultScreen.setAdapter(arrayAdapter);

		// Same store name and keys that the widget provider reads when deciding whether to turn
		// the light off.
		pref = getSharedPreferences("pref", MODE_PRIVATE);

		// An empty default leaves the box blank when no limit was ever saved.
		edtSec.setText(pref.getString("timelimit", ""));
		// Defaults to true, so the light stays on with no time limit until the user unchecks this.
		chkUnlimited.setChecked(pref.getBoolean("unlimit", true));
		chkSound.setChecked(pref.getBoolean("soundEnabled", true));
		screenID = pref.getInt("default", 1);
		spnDefaultScreen.setSelection(screenID);

		// Update text box.
		if (chkUnlimited.isChecked()) {
			edtSec.setEnabled(false);
		} else {
			edtSec.setEnabled(true);
		}

		/** Set onClick Listener to a "Done" Button **/
		btnDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Save preference settings.
				SharedPreferences.Editor editor = pref.edit();
				// Saved exactly as typed. The widget parses it as whole seconds.
				editor.putString("timelimit", edtSec.getText().toString());
				editor.putBoolean("unlimit", chkUnlimited.isChecked());
				editor.putBoolean("soundEnabled", chkSound.isChecked());
				editor.putInt("default", screenID);
				// commit writes synchronously, so the values are stored before finish closes the
				// screen.
				editor.commit();
				// Finish the activity.
				finish();
			}
		});

		/** Set onCheckedChangeListener to the "Unlimited" CheckBox **/
		chkUnlimited.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					edtSec.setEnabled(false);
				} else {
					// Turning the limit on with a blank box fills in 3, so a limit never starts
					// out empty.
					if ("".equals(edtSec.getText().toString())) {
						edtSec.setText("3");
					}
					edtSec.setEnabled(true);
				}

			}
		});

		/** Set onItemSelectedListener to a Default Screen Spinner **/
		spnDefaultScreen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				// Position 0 to 3 indexes items. It is saved only when Done is pressed.
				screenID = position;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

}
