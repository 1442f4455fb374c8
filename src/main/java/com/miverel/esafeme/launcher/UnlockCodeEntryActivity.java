/*
 * On the release of Enter, checks the typed text with ExitCodeEntryActivity's validator. A valid
 * code sends the UNLOCK broadcast and a wrong one shows the incorrect-code toast; the activity
 * finishes in both cases.
 */
package com.miverel.esafeme.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The lock screen's code entry: a valid dynamic code unlocks, a wrong one is refused.
 */
public class UnlockCodeEntryActivity extends AppCompatActivity {

	private EditText editTextCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exit_code_entry);
		editTextCode = findViewById(R.id.editText);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-up of Enter is acted on, so one press gives one broadcast or one toast.
		// Every event still goes on to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
			if (ExitCodeEntryActivity.isValidCode(editTextCode.getText().toString())) {
				sendBroadcast(new Intent("com.miverel.esafeme.launcher.UNLOCK"));
			} else {
				Toast.makeText(this, R.string.incorrect_code, Toast.LENGTH_SHORT).show();
			}
			finish();
		}
		return super.dispatchKeyEvent(event);
	}
}
