/*
 * Splash entry point that, after a configurable delay, takes the device through setup before
 * handing over to the home screen: permissions first, then registration through LoginActivity,
 * then fetching the launcher configuration, then startHome. The delayed runnable,
 * onRequestPermissionsResult and onActivityResult each repeat the same login, config or home
 * decision. The registration id, server and license are kept in Preferences, and the downloaded
 * configuration is written to launcher.xml in the app's files directory.
 */
package com.miverel.esafeme.launcher.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.miverel.esafeme.launcher.R;
import com.miverel.esafeme.launcher.app.App;
import com.miverel.esafeme.launcher.app.Preferences;
import com.miverel.esafeme.launcher.model.LauncherParameters;
import com.miverel.esafeme.launcher.util.FileUtils;
import com.miverel.esafeme.launcher.util.PackageUtils;
import com.miverel.esafeme.launcher.util.PermissionUtils;
import com.miverel.login.LoginActivity;
import com.miverel.esafeme.launcher.network.WSOutDoor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity {

	/**
	 * Used both for the permission request and for the login activity; the two results are told
	 * apart by which callback receives them.
	 */
	private static final int PERMISSIONS_REQUEST_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		((TextView) findViewById(R.id.tv_version)).setText("3.4.0");

		// Runs the setup decision once after the splash timeout from Preferences; the Handler is
		// created in onCreate on the main thread, so the runnable also runs there.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (PermissionUtils.hasPermissions(MainActivity.this,
						App.getPermissions())) {
					if (isLogged()) {
						if (!LauncherParameters.getInstance().exists()) {
							getConfig();
						} else {
							startHome();
						}
					} else {
						Intent intent = new Intent(MainActivity.this,
								LoginActivity.class);
						intent.putExtra("server",
								Preferences.getServerMiverel());
						intent.putExtra("alias", "LAUNCHER");
						// The login result returns through onActivityResult, which stores the
						// returned values and then continues with config or home.
						startActivityForResult(intent, PERMISSIONS_REQUEST_CODE);
					}
				} else {
					PermissionUtils.requestPermissions(MainActivity.this,
							App.getPermissions(), PERMISSIONS_REQUEST_CODE);
				}
			}
		}, Preferences.getTimeoutSplashScreen());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSIONS_REQUEST_CODE) {
			// Stop at the first denied permission and finish, also when it may not be asked again
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, R.string.must_allow_all_permissions,
							Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			}

			if (isLogged()) {
				if (!LauncherParameters.getInstance().exists()) {
					getConfig();
				} else {
					startHome();
				}
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("server", Preferences.getServerMiverel());
				intent.putExtra("alias", "LAUNCHER");
				startActivityForResult(intent, PERMISSIONS_REQUEST_CODE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PERMISSIONS_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// The login result carries its values under "id", "server" and "licence"; they are
				// saved before the config check so that getConfig uses the new id and server.
				String idReg = data.getStringExtra("id");
				String server = data.getStringExtra("server");
				String license = data.getStringExtra("licence");

				Preferences.setRegistrationId(idReg);
				Preferences.setServerMiverel(server);
				Preferences.setLicense(license);

				if (!LauncherParameters.getInstance().exists()) {
					getConfig();
				} else {
					startHome();
				}
			} else {
				// Any non-OK login result, such as a back press, finishes the splash and ends
				// setup.
				finish();
			}
		}
	}

	private void startHome() {
		Intent intent;

		// Compares the package of the current default home app with this package to choose between
		// prompting the user and going home directly.
		if (!PackageUtils.nameOfHomeApp(this).equals(this.getPackageName())) {
			// this app is not the default home app: briefly enable the fake
			// home activity so that the home intent lets the user pick a launcher
			PackageManager pm = getPackageManager();
			ComponentName componentName = new ComponentName(this, FakeHomeActivity.class);
			pm.setComponentEnabledSetting(componentName,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			// Disabled again right after startActivity, so the fake activity is enabled only for
			// this one request.
			pm.setComponentEnabledSetting(componentName,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
			overridePendingTransition(0,0);
		} else {
			// this app is the default home app: go home
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(0,0);
		}

		// Both branches finish the splash so that it does not remain in the back stack under the
		// home screen.
		finish();
	}

	/**
	 * A stored registration id counts as logged in; otherwise a stored IMEI is adopted and saved
	 * as the registration id, so this check can write to Preferences.
	 */
	private boolean isLogged() {
		if (!TextUtils.isEmpty(Preferences.getRegistrationId())) {
			return true;
		} else if (!TextUtils.isEmpty(Preferences.getImei())) {
			Preferences.setRegistrationId(Preferences.getImei());
			return true;
		}
		return false;
	}

	/**
	 * The dialog's only button finishes the activity; getButton is called after show() because the
	 * button views exist only once the dialog is shown.
	 */
	private void showAlertDialogBeforeFinish(String errorMessage) {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setMessage(errorMessage)
				.setPositiveButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						}).create();

		alertDialog.show();
		Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		button.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
	}

	/**
	 * Requests the configuration for the registration id, sent as sIMEI, from
	 * LAUNCHER_GetConfigFile on the stored server. The reply is Base64 text, decoded as a stream
	 * while FileUtils.write saves it to launcher.xml. On success startHome runs without checking
	 * LauncherParameters again.
	 */
	private void getConfig() {
		HashMap<String, String> params = new HashMap<>();
		params.put("sIMEI", Preferences.getRegistrationId());

		new WSOutDoor(this, Preferences.getServerMiverel(),
				"LAUNCHER_GetConfigFile", params, new WSOutDoor.Receiver() {
					@Override
					public void onDataReceived(String data) {
						// An empty reply gets the invalid-parameters message rather than the
						// connection message.
						if (data.isEmpty()) {
							showAlertDialogBeforeFinish(getResources()
									.getString(R.string.invalid_parameters));
						} else {
							InputStream in = new Base64InputStream(
									new ByteArrayInputStream(data.getBytes()),
									Base64.DEFAULT);

							if (FileUtils.write(getFilesDir() + File.separator
									+ "launcher.xml", in, false)) {
								startHome();
							} else {
								showAlertDialogBeforeFinish(getResources()
										.getString(R.string.invalid_parameters));
							}
						}
					}

					@Override
					public void onErrorReceived(String error) {
						// Transport failures get the connection message with a period appended;
						// closing the dialog finishes the activity.
						showAlertDialogBeforeFinish(getResources()
								.getString(
										R.string.connection_too_weak_or_server_not_reachable)
								+ ".");
					}
				}).send();
	}
}
