/*
 * Accepts an exit code typed by the user and, on Enter, checks it against either the fixed code
 * from the starting Intent's "data" extra or a time-based code verified by isValidCode. A match
 * sends the launcher EXIT broadcast. Any entry, right or wrong, finishes the activity. While the
 * activity is in front, onResume and onPause broadcast the pause and resume flash screen actions.
 */
package com.miverel.esafeme.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.miverel.esafeme.launcher.util.VernamCipher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ExitCodeEntryActivity extends AppCompatActivity {

	private static final String ACTION_PAUSE_FLASH_SCREEN = "com.miverel.esafemepro.PAUSE_FLASH_SCREEN";
	private static final String ACTION_RESUME_FLASH_SCREEN = "com.miverel.esafemepro.RESUME_FLASH_SCREEN";

	private String code;
	private EditText editTextCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get exit code from Intent
		code = getIntent().getStringExtra("data");

		// if code value is null exit to the launcher
		if (code == null) {
			// A missing extra goes straight to the EXIT broadcast without setting the layout, so
			// editTextCode stays unset; the return keeps the rest of onCreate from running.
			Intent intent = new Intent("com.miverel.esafeme.launcher.EXIT");
			sendBroadcast(intent);
			finish();
			return;
		}

		setContentView(R.layout.activity_exit_code_entry);

		editTextCode = findViewById(R.id.editText);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = new Intent(ACTION_PAUSE_FLASH_SCREEN);
		sendBroadcast(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Intent intent = new Intent(ACTION_RESUME_FLASH_SCREEN);
		sendBroadcast(intent);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down half of Enter is acted on, so one press checks the code once. An empty
		// fixed code never matches, which leaves only the dynamic code.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((!TextUtils.isEmpty(code)
					&& editTextCode.getText().toString().equals(code))
					|| isValidCode(editTextCode.getText().toString())) {
				Intent intent = new Intent("com.miverel.esafeme.launcher.EXIT");
				sendBroadcast(intent);
			} else {
				Toast.makeText(this,
						getResources().getString(R.string.incorrect_code),
						Toast.LENGTH_SHORT).show();
			}
			finish();
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Decrypts the six characters with VernamCipher, keyed by today's GMT date as ddMMyy bytes,
	 * and accepts only a valid HHmmss time less than five minutes before now in local time. Both
	 * times parse onto the same base day: a decoded 101500 accepts 10:17:30 but rejects 10:15:00
	 * and 10:20:00, because both ends are exclusive (300000 ms).
	 */
	static boolean isValidCode(String dynamicCode) {
		if (dynamicCode == null) {
			return false;
		}

		if (dynamicCode.length() != 6) {
			return false;
		}

		// SimpleDateFormat with GMT.
		SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy",
				Locale.getDefault());
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		String key = dateFormat.format(new Date().getTime());

		String time = new String(VernamCipher.decrypt(key.getBytes(),
				dynamicCode.getBytes()));

		if (isValidDate(time)) {
			// SimpleDateFormat in local time.
			dateFormat = new SimpleDateFormat("HHmmss", Locale.getDefault());

			try {
				Date currentDate = dateFormat.parse(dateFormat.format(new Date()
						.getTime()));
				Date dateParam = dateFormat.parse(time);

				if (dateParam != null && currentDate != null) {
					// Add 5 minutes to the date parameter
					Date dateParamUpper = new Date(dateParam.getTime() + 300000);

					if (currentDate.after(dateParam)
							&& currentDate.before(dateParamUpper)) {
						return true;
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private static boolean isValidDate(String strDate) {
		if (strDate == null) {
			return false;
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("HHmmss",
				Locale.getDefault());

		if (strDate.trim().length() != dateFormat.toPattern().length()) {
			return false;
		}

		// Strict parsing rejects out-of-range fields such as 256000.
		dateFormat.setLenient(false);

		try {
			dateFormat.parse(strDate.trim());
		} catch (ParseException pe) {
			pe.printStackTrace();
			return false;
		}
		return true;
	}
}
