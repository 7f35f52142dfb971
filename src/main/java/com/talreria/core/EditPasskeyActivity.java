/*
 * Lets the user enter or change a passkey and stores it through PasskeysManager. On save, a
 * passkey passed in the intent is removed first, the new one is stored, both analytics trackers
 * are told to start a new session and the configuration is reloaded, all before the activity
 * closes. The screen is styled and prefilled from the application configuration.
 */
package com.talreria.core;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;

public class EditPasskeyActivity extends BaseAppActivity implements View.OnClickListener {

	public static final String PASSKEY_PARAM ="passkey";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_passkey_view);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		ApplicationConfiguration ap = getApplicationConfiguration();
		// The key field and the prompt are only filled in initUI, so without a configuration both
		// keep their layout defaults.
		if (ap != null) {
			initUI(ap);
		}

	}

	public void onClick(View v) {
		if (v.getId() == R.id.back) {

			String keyText = ((EditText) findViewById(R.id.KeyText)).getText().toString().trim();
			// Trimmed, so a key of only spaces is rejected; the message uses the passkey label in
			// lower case, and the activity stays open.
			if (keyText.length() > 0) {
				PasskeysManager manager = PasskeysManager.getInstance(this);
				Passkey oldPasskey = (Passkey) getIntent().getSerializableExtra(PASSKEY_PARAM);
				// Editing is done as a removal plus a fresh save; with no passkey extra the key is
				// simply added.
				if (oldPasskey != null) {
					manager.removePasskey(oldPasskey);
				}
				Passkey passkey = new Passkey();
				passkey.setKey(keyText);
				manager.savePasskey(passkey);
				
				//a new passkey restarts the analytics sessions of the existing trackers
				if(App.mGaTracker != null){
					App.mGaTracker.setStartSession(true);
				}
				// Each tracker is checked separately because either one may be null.
				if(App.mBallyGaTracker != null){
					App.mBallyGaTracker.setStartSession(true);
				}
				
				//reload the configuration
				getApplicationConfiguration(true);

				Toast.makeText(
						this,
						getString(R.string.passkeySaved, getBaseAppActivityHelper().getPasskeyLabel(), passkey.getKey()),
						Toast.LENGTH_LONG).show();
				finish();
			} else
				Toast.makeText(this,
						getString(R.string.passkeyEmpty, getBaseAppActivityHelper().getPasskeyLabel().toLowerCase()),
						Toast.LENGTH_LONG).show();
		} else if (v.getId() == R.id.cancel) {
			finish();
		}
	}

	/**
	 * init UI with app config
	 */
	public void initUI(ApplicationConfiguration ap) {

		// A failure in any step, for example no "Passkeys" briefcase entry, is logged and the
		// later steps, including the prefill and the prompt text, are skipped.
		try {

			RelativeLayout headerContainer = (RelativeLayout) findViewById(R.id.headerContainer);
			headerContainer.setBackgroundDrawable(getNavigationBarDrawable(ap));

			RelativeLayout actionsContainer = (RelativeLayout) findViewById(R.id.actionsContainer);
			actionsContainer.setBackgroundDrawable(getBottomNavigationBarDrawable(ap));

			findViewById(R.id.container).setBackgroundColor(Utils.getColorValue(ap.getBackgroundColor()));

			((TextView) findViewById(R.id.enterPasskeyText)).setTextColor(Utils.getColorValue(ap.getNavBarTint()));

			((Button) findViewById(R.id.back)).setBackgroundDrawable(getNavigationButtonsDrawable(ap));
			((Button) findViewById(R.id.cancel)).setBackgroundDrawable(getNavigationButtonsDrawable(ap));

			((TextView) findViewById(R.id.toolsTitle))
					.setText(ap.getBriefcaseItems().get("Passkeys").getTitle());

			// Without a passkey extra the key field stays empty.
			Passkey p = (Passkey) getIntent().getSerializableExtra(PASSKEY_PARAM);
			if(p != null){
				((EditText) findViewById(R.id.KeyText)).setText(p.getKey());
			}

			// The prompt is built from the configured passkey label and replaces the text the
			// layout showed.
			String pass = ap.getPasskeyLabelText();
			((TextView) findViewById(R.id.enterPasskeyText)).setText(getString(R.string.enterPasskey, pass));

		} catch (Exception e) {
			Log.e("bug", "init activity", e);
		}

	}
}
