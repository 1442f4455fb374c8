/*
 * Runs the launcher's home screen. It shows the configured tiles as ViewPager pages, or a locked
 * view with login and exit buttons. It turns screen, SIM and package events into the app's own
 * lock and unlock broadcasts, and keeps the device in step with a remote server through WSOutDoor
 * requests. onCreate registers five receivers, subscribes to LauncherParameters and then loads it.
 * onSettingsLoaded rebuilds the UI and restarts the blocked-package and licence timers.
 * Preferences holds the state shared by the server calls (server address, registration id,
 * licence, token, locked flag), and onDestroy must undo every registration.
 */
package com.miverel.esafeme.launcher.activity;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.miverel.esafeme.launcher.ExitCodeEntryActivity;
import com.miverel.esafeme.launcher.R;
import com.miverel.esafeme.launcher.app.Preferences;
import com.miverel.esafeme.launcher.fragment.PageFragment;
import com.miverel.esafeme.launcher.model.LauncherParameters;
import com.miverel.esafeme.launcher.model.Tile;
import com.miverel.esafeme.launcher.util.FileUtils;
import com.miverel.esafeme.launcher.util.PackageUtils;
import com.miverel.esafeme.launcher.util.PermissionUtils;
import com.miverel.esafeme.launcher.util.SettingsManageable;
import com.miverel.esafeme.launcher.view.adapter.MyPagerAdapter;
import com.miverel.login.LoginActivity;
import com.miverel.esafeme.launcher.network.WSOutDoor;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends FragmentActivity implements SettingsManageable.ISettingsListener {
    private static final String TAG = "HomeActivity";
    /**
     * Request codes for the two settings screens opened by the permission dialogs.
     * onActivityResult only acts on request code 1, so results coming back with these two codes
     * are ignored and the permissions are checked again on the next onResume.
     */
    private static final int ACCESSIBILITY_SETTINGS_REQUEST_CODE = 0x2;
    private static final int USAGE_STATS_REQUEST_CODE = 0x3;

    /**
     * Polls the foreground package once per second. onSettingsLoaded creates it only when the
     * blocked-package list is non-empty; otherwise it stays null. Each settings reload cancels and
     * replaces it.
     */
    private CountDownTimer timerScanApplication;
    /**
     * Calls getServer once every getCheckLicenceTimeInterval() minutes. For example, a value of 5
     * gives a 300000 ms tick. It stays null when that interval is zero or negative.
     */
    private CountDownTimer timerCheckLicence;
    /**
     * The receiver instances are kept in fields so that onDestroy can unregister the same objects
     * that onCreate registered.
     */
    private ExitReceiver exitReceiver;
    private ScreenOnOffReceiver screenOnOffReceiver;
    private SimStateChangedReceiver simStateChangedReceiver;
    private FirebaseReceiver firebaseReceiver;
    private PackageReceiver packageReceiver;

    /**
     * Public so other components can broadcast them. firebaseReceiver is registered as not
     * exported, so these actions are only accepted from inside the app.
     */
    public static final String ACTION_NEW_REGISTRATION_TOKEN = "com.miverel.esafeme.launcher.NEW_REGISTRATION_TOKEN";
    public static final String ACTION_NEW_CONFIG = "com.miverel.esafeme.launcher.NEW_CONFIG";

    /**
     * Finishes the launcher through exit() when the app broadcasts its EXIT action.
     */
    private class ExitReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is null-checked before equals so that an intent with no action is ignored
            // instead of throwing.
            if(intent.getAction() != null) {
                if(intent.getAction().equals("com.miverel.esafeme.launcher.EXIT"))
                    exit();
            }
        }
    }

    /**
     * Turns the system screen-on and screen-off events into LOCK_SCREEN and UNLOCK_SCREEN
     * broadcasts. Whatever listens for those broadcasts does the actual locking.
     */
    private class ScreenOnOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() != null) {
                if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    // Every screen-off asks for a lock, whatever the keyguard or SIM state is.
                    sendBroadcast(new Intent("com.miverel.esafeme.launcher.LOCK_SCREEN"));
                } else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    //Si le keyguard n'a pas de mot de passe ou si la carte SIM est verrouillée,
                    //le broadcast UNLOCK est envoyé.
                    if(!((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure() || isSimLocked())
                        sendBroadcast(new Intent("com.miverel.esafeme.launcher.UNLOCK_SCREEN"));
                }
            }
        }
    }

    /**
     * Reacts to SIM state strings, in the same way onPause and ScreenOnOffReceiver do: no lock is
     * requested while isSimLocked() reports a PIN or PUK request.
     */
    private class SimStateChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() != null) {
                if(intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED") && intent.getExtras() != null) {
                    // The state comes from the "ss" extra. If that extra is missing, the broadcast
                    // is dropped.
                    final String state = intent.getExtras().getString("ss");
                    if(state != null) {
                        switch(state) {
                            // A locked SIM always asks for UNLOCK_SCREEN, so the launcher's own
                            // lock is released while the SIM needs its code.
                            case "LOCKED":
                                sendBroadcast(new Intent("com.miverel.esafeme.launcher.UNLOCK_SCREEN"));
                                break;
                            // READY and ABSENT share one branch. A lock is requested only if the
                            // keyguard is currently locked and the SIM no longer needs a code. For
                            // example, after the PIN is entered with the keyguard up, READY
                            // arrives, isSimLocked() is false, and LOCK_SCREEN is sent.
                            case "READY":
                            case "ABSENT":
                                if(((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked() && !isSimLocked())
                                    sendBroadcast(new Intent("com.miverel.esafeme.launcher.LOCK_SCREEN"));
                                break;
                            // Every other SIM state is ignored and sends no broadcast.
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a network call as soon as a token or configuration notice arrives. A new token is
     * pushed with sendRegistrationToken, and a new configuration is fetched with getConfig, which
     * reloads the settings.
     */
    private class FirebaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() != null) {
                if(intent.getAction().equals(ACTION_NEW_REGISTRATION_TOKEN)) {
                    sendRegistrationToken();
                } else if(intent.getAction().equals(ACTION_NEW_CONFIG)) {
                    getConfig();
                }
            }
        }
    }

    /**
     * Resends the full list of installed application labels whenever a package is added, removed
     * or replaced.
     */
    private class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() != null) {
                if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    sendAppliAll();
                }
            }
        }
    }

    /**
     * The order inside onCreate matters. Receivers come first, then the settings listener is added
     * before load(), and the first server round is deferred by 30 seconds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // viewpager is only the starting layout. updateUI calls setContentView again and may swap
        // in the locked layout.
        super.setContentView(R.layout.viewpager);

        //RECEIVER
        exitReceiver = new ExitReceiver();
        // The app's own action uses ContextCompat with RECEIVER_NOT_EXPORTED. The system
        // broadcasts for screen, SIM and package events are registered with plain
        // registerReceiver.
        ContextCompat.registerReceiver(this, exitReceiver, new IntentFilter("com.miverel.esafeme.launcher.EXIT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        screenOnOffReceiver = new ScreenOnOffReceiver();
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOnOffReceiver, screenFilter);
        simStateChangedReceiver = new SimStateChangedReceiver();
        registerReceiver(simStateChangedReceiver, new IntentFilter("android.intent.action.SIM_STATE_CHANGED"));
        firebaseReceiver = new FirebaseReceiver();
        final IntentFilter firebaseIntentFilter = new IntentFilter(ACTION_NEW_REGISTRATION_TOKEN);
        firebaseIntentFilter.addAction(ACTION_NEW_CONFIG);
        ContextCompat.registerReceiver(this, firebaseReceiver, firebaseIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        packageReceiver = new PackageReceiver();
        final IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);

        // The listener is added before load(), so a settings notification raised during that load
        // is not missed.
        LauncherParameters.getInstance().addListener(this);
        LauncherParameters.getInstance().load();

        // Interval and duration are equal and onTick is empty, so this timer only fires onFinish
        // once, 30 seconds after creation.
        new CountDownTimer(30000, 30000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // These four calls run independently and asynchronously. Each one reads
                // Preferences at the moment it is called and retries on its own, so their replies
                // can arrive in any order.
                sendVersion();
                sendRegistrationToken();
                getConfig();
                sendAppliAll();
            }
        }.start();
    }

    /*
     * Callback appelé lors de l'affichage de l'activité.
     * Envoie le broadcast de déverrouillage de l'écran et execute
     * checkAccessibilityService (qui à son tour execute checkUsageStats).
     */
    @Override
    protected void onResume() {
        super.onResume();
        sendBroadcast(new Intent("com.miverel.esafeme.launcher.UNLOCK_SCREEN"));
        // The permission check runs on every resume, so the dialogs keep coming back until both
        // the accessibility and usage-stats permissions are granted.
        checkAccessibilityService();
    }

    /*
     * Callback appelé lors de la mise en pause de l'activité.
     * Verrouille l'écran si le keyguard est actif et si la Sim ne vérouille pas l'écran.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // If the keyguard is not locked, nothing is sent. Even when it is locked, a SIM waiting
        // for its PIN or PUK prevents the lock request.
        if(((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked()) {
            if(!isSimLocked())
                sendBroadcast(new Intent("com.miverel.esafeme.launcher.LOCK_SCREEN"));
        }
    }

    /*
     * Callback appelé lors de la destruction de l'activité.
     * Déclenche un broadcast d'arrêt, libère toutes les ressources
     * et supprime la class HomeActivity de l'écoute des changements
     * des paramètres de l'application.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // STOP is broadcast before the receivers are removed. None of the receivers in this class
        // listen for it.
        sendBroadcast(new Intent("com.miverel.esafeme.launcher.STOP"));

        // Every receiver registered in onCreate is unregistered here. A registration left in place
        // would keep the destroyed activity referenced.
        if(exitReceiver != null) unregisterReceiver(exitReceiver);
        if(screenOnOffReceiver != null) unregisterReceiver(screenOnOffReceiver);
        if(simStateChangedReceiver != null) unregisterReceiver(simStateChangedReceiver);
        if (packageReceiver != null) unregisterReceiver(packageReceiver);
        if (firebaseReceiver != null) unregisterReceiver(firebaseReceiver);

        // Both repeating timers are cancelled here, because their Long.MAX_VALUE duration means
        // they would otherwise keep running.
        if(timerScanApplication != null) {
            timerScanApplication.cancel();
            timerScanApplication = null;
        }

        if(timerCheckLicence != null) {
            timerCheckLicence.cancel();
            timerCheckLicence = null;
        }

        // Removing the listener stops settings notifications from reaching a destroyed activity.
        LauncherParameters.getInstance().removeListener(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /*
     * Callback appelé lors d'un clic du bouton retour.
     * Redirige l'utilisateur vers l'activité ExitCodeEntry si un code de sortie
     * est défini dans les paramètres du Launcher. L'utilisateur peut donc activer la 
     * navigation libre des autres applications de l'appareil.
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed() is never called, so Back never closes the home screen. When no
        // exit code is set, the press is simply ignored.
        if(!TextUtils.isEmpty(LauncherParameters.getInstance().getExitCode())) {
            Intent intent = new Intent(HomeActivity.this, ExitCodeEntryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The configured exit code is passed to ExitCodeEntryActivity as the "data" extra.
            intent.putExtra("data", LauncherParameters.getInstance().getExitCode());
            startActivity(intent);
        }
    }

    /*
     * Ajoute le PagerAdapter à la ViewPager de l'activité.
     * Sert à l'affichage des tiles sur le Launcher. Si l'accès
     * à l'application est bloqué, une autre vue est affichée avec
     * un bouton d'authentification et d'arret du Launcher.
     */
    private void updateUI() {
        ArrayList<Tile> tiles;

        // The status-bar broadcast is sent on every refresh, whether or not the app is locked.
        if(!LauncherParameters.getInstance().getStatusBarExpand()) {
            sendBroadcast(new Intent("com.miverel.esafeme.launcher.LOCK_STATUS_BAR"));
        } else {
            sendBroadcast(new Intent("com.miverel.esafeme.launcher.UNLOCK_STATUS_BAR"));
        }

        // One flag is set and the opposite one cleared each time. This way, switching modes across
        // reloads never leaves both fullscreen flags on the window.
        if(LauncherParameters.getInstance().getFullScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if(!Preferences.isAppLocked()) {
            // The layout is set again so that displayTiles finds a fresh R.id.viewpager. This is
            // also needed when coming back from the locked layout, which has no pager.
            setContentView(R.layout.viewpager);

            // sortTiles returns rows × columns entries, with null for empty cells. So the list is
            // empty only when rows or columns is zero, and it is null only through its error path.
            tiles = sortTiles(LauncherParameters.getInstance().getTiles(), LauncherParameters.getInstance().getRowsNumber(), LauncherParameters.getInstance().getColumnsNumber());

            if(tiles != null && !tiles.isEmpty()) {
                displayTiles(tiles);
            } else {
                // Invalid parameters end in a toast followed by exit(). The launcher does not stay
                // up with nothing to show.
                Toast.makeText(this, getResources().getString(R.string.invalid_parameters) + " " + getResources().getString(R.string.contact_administrator), Toast.LENGTH_LONG).show();
                exit();
            }
        } else {
            // The locked layout offers login, which is handled in onActivityResult under request
            // code 1, or the exit-code screen.
            setContentView(R.layout.activity_home_locked);
            Button btnLogin = findViewById(R.id.btn_login);
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                    intent.putExtra("server", Preferences.getServerMiverel());
                    intent.putExtra("alias", "LAUNCHER");
                    // Request code 1 is the only code onActivityResult acts on. The login activity
                    // must return the "id", "server" and "licence" extras read there.
                    startActivityForResult(intent, 1);
                }
            });

            Button btnExit = findViewById(R.id.btn_exit);
            btnExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike onBackPressed, this button opens the exit-code screen even when the
                    // exit code is empty.
                    Intent intent = new Intent(HomeActivity.this, ExitCodeEntryActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("data", LauncherParameters.getInstance().getExitCode());
                    startActivity(intent);
                }
            });
        }
    }

    /*
     * Sort l'application du Stack des Activity en cour en
     * activant temporairement FakeHomeActivity le temps de
     * relancer l'écran d'accueil.
     */
    private void exit() {
        // finish() runs first, so this activity leaves the stack before the HOME intent is sent.
        finish();

        PackageManager packageManager;
        ComponentName componentNameFakeHome;
        Intent fakeHomeIntent;

        packageManager = getPackageManager();
        componentNameFakeHome = new ComponentName(this, FakeHomeActivity.class);

        // FakeHomeActivity is enabled only for the duration of the HOME intent and disabled right
        // after, so it is a home candidate only at that moment. DONT_KILL_APP keeps the app
        // process alive through both component changes.
        packageManager.setComponentEnabledSetting(componentNameFakeHome, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        fakeHomeIntent = new Intent(Intent.ACTION_MAIN);
        fakeHomeIntent.addCategory(Intent.CATEGORY_HOME);
        startActivity(fakeHomeIntent);

        packageManager.setComponentEnabledSetting(componentNameFakeHome, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        // Zero animations suppress the transition for the activity change that was just started.
        overridePendingTransition(0, 0);
    }

    /*
     * Récupère l'url du serveur Miverel et le numéro de série associés
     * à l'appareil, puis execute checkLicense. Verrouille l'application
     * si aucune licence n'existe. Lance un nouveau timer en cas de
     * dépassement du temps de réponse, de réponse invalide ou d'erreur.
     */
    public void getServer() {
        // Sorts the reply into four cases. A reply starting with "TIMEOUT" is retried. The exact
        // string "ERROR : No licence" locks the app. A reply of the form "url,serial" is stored
        // and followed by checkLicense. Anything else without a usable comma is retried.
        HashMap<String, String> args;

        args = new HashMap<String, String>();
        args.put("sIMEI", Preferences.getRegistrationId());
        new WSOutDoor(this, Preferences.getServerMiverel(), "DEVICE_GetServer", args, new WSOutDoor.Receiver() {
            @Override
            public void onDataReceived(String data) {
                if(data.startsWith("TIMEOUT")) {
                    // The fail interval is in seconds, and multiplying by 1000L keeps the product
                    // a long. For example, 30 gives a 30000 ms single-shot delay before getServer
                    // runs again.
                    new CountDownTimer(LauncherParameters.getInstance().getFailTimeInterval() * 1000L, LauncherParameters.getInstance().getFailTimeInterval() * 1000L) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            getServer();
                        }
                    }.start();
                } else
                    if(data.equals("ERROR : No licence")) {
                        Preferences.setAppLocked(HomeActivity.this, true);
                        updateUI();
                    } else {
                        final int indexOfSeparator = data.indexOf(',');

                        // A reply with no comma, or with a comma as its last character, is
                        // malformed. For example, "abc," has the comma at index 3, and since 3+1
                        // >= 4 it is retried.
                        if(indexOfSeparator == -1 || indexOfSeparator+1 >= data.length()) {
                            new CountDownTimer(LauncherParameters.getInstance().getFailTimeInterval() * 1000L, LauncherParameters.getInstance().getFailTimeInterval() * 1000L) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {
                                    getServer();
                                }
                            }.start();
                            return;
                        }

                        // The split happens only at the first comma. For "a,b,c" the URL is "a"
                        // and the serial is "b,c".
                        final String serverURL = data.substring(0, indexOfSeparator);
                        final String serialNumber = data.substring(indexOfSeparator+1);
                        // A pair that fails the domain-suffix or serial-prefix check is dropped
                        // with no retry and no change to the locked flag. checkLicense runs only
                        // after both values are saved, because it reads them back from
                        // Preferences.
                        if(serverURL.endsWith(".miverel.fr") && serialNumber.startsWith("MA")) {
                            Preferences.setServerMiverel(serverURL);
                            Preferences.setLicense(serialNumber);

                            checkLicense();
                        }
                    }
            }

            @Override
            public void onErrorReceived(String error) {
                // A transport error is retried after the same fail interval, with no limit on the
                // number of attempts.
                new CountDownTimer(LauncherParameters.getInstance().getFailTimeInterval() * 1000L, LauncherParameters.getInstance().getFailTimeInterval() * 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        getServer();
                    }
                }.start();
            }
        }).send();
    }

    /*
     * Verifie si le numéro de serie de l'appareil est enregistré
     * sur le serveur. Si la réponse est positive, l'application est
     * déverrouillée, sinon elle est verrouillée. Lance un nouveau timer
     * en cas de réponse inattendue ou d'erreur.
     */
    public void checkLicense() {
        // The licence check sends the registration id, the stored serial and the fixed alias
        // "LAUNCHER".
        HashMap<String, String> args = new HashMap<>();

        args.put("sImei", Preferences.getRegistrationId());
        args.put("sSerial", Preferences.getLicense());
        args.put("sLicence", "LAUNCHER");

        new WSOutDoor(this, Preferences.getServerMiverel(), "DEVICE_GetLicence", args, new WSOutDoor.Receiver() {
            @Override
            public void onDataReceived(String data) {
                // Comparisons are exact and case-sensitive. "Yes" unlocks, while "No" or the
                // no-licence error locks; both call updateUI directly without reloading the
                // settings.
                if (data.equals("Yes")) {
                    Preferences.setAppLocked(HomeActivity.this, false);
                    updateUI();
                } else
                if (data.equals("No") || data.equals("ERROR : No licence")) {
                    Preferences.setAppLocked(HomeActivity.this, true);
                    updateUI();
                } else {
                    // Any other reply, including an empty one, schedules another checkLicense
                    // after the fail interval.
                    new CountDownTimer(LauncherParameters.getInstance().getFailTimeInterval() * 1000L, LauncherParameters.getInstance().getFailTimeInterval() * 1000L) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            checkLicense();
                        }
                    }.start();
                }
            }

            @Override
            public void onErrorReceived(String error) {
                new CountDownTimer(LauncherParameters.getInstance().getFailTimeInterval() * 1000L, LauncherParameters.getInstance().getFailTimeInterval() * 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        checkLicense();
                    }
                }.start();
            }
        }).send();
    }

    /*
     * Recupere le fichier XML de configuration encodé en base64, le décode
     * et l'écrit, puis recharge les parametres de l'application. Lance un
     * nouveau timer si la réponse est vide ou en cas d'erreur.
     */
    private void getConfig() {
        // Fetches the configuration for this registration id. An empty reply is retried; any other
        // reply is treated as Base64 text.
        HashMap<String, String> args = new HashMap<>();

        args.put("sIMEI", Preferences.getRegistrationId());
        new WSOutDoor(this, Preferences.getServerMiverel(), "LAUNCHER_GetConfigFile", args, new WSOutDoor.Receiver() {
            @Override
            public void onDataReceived(String data) {
                if (data.isEmpty()) {
                    new CountDownTimer(LauncherParameters.getInstance().getFailTimeInterval() * 1000L, LauncherParameters.getInstance().getFailTimeInterval() * 1000L) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            getConfig();
                        }
                    }.start();
                } else {
                    // The Base64 text is decoded as a stream straight into launcher.xml in the
                    // files directory. The settings are reloaded only when the write reports
                    // success; a failed write is neither retried nor reported.
                    if(FileUtils.write(getFilesDir() + "/launcher.xml", 
                    		new Base64InputStream(new ByteArrayInputStream(data.getBytes()), Base64.DEFAULT), false)) {
                    	LauncherParameters.getInstance().load();
                    }
                }
            }

            @Override
            public void onErrorReceived(String error) {
                new CountDownTimer(LauncherParameters.getInstance().getFailTimeInterval() * 1000L, LauncherParameters.getInstance().getFailTimeInterval() * 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        getConfig();
                    }
                }.start();
            }
        }).send();
    }

    /*
     * Envoi le nom des applications installées sur l'appareil au serveur.
     */
    private void sendAppliAll() {
        // The installed-application labels are sent as a single string built by PackageUtils. Any
        // reply other than "OK" is retried after the fail interval.
        HashMap<String, String> args = new HashMap<>();

        args.put("sIMEI", Preferences.getRegistrationId());
        args.put("sAppliAll", PackageUtils.getInstalledApplicationLabel(this));
        new WSOutDoor(this, Preferences.getServerMiverel(), "LAUNCHER_SetAppliAll", args, new WSOutDoor.Receiver() {
            @Override
            public void onDataReceived(String data) {
                if (!data.equals("OK")) {
                    new CountDownTimer(LauncherParameters.getInstance().getFailTimeInterval() * 1000L, LauncherParameters.getInstance().getFailTimeInterval() * 1000L) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            sendAppliAll();
                        }
                    }.start();
                }
            }

            @Override
            public void onErrorReceived(String error) {
                new CountDownTimer(LauncherParameters.getInstance().getFailTimeInterval() * 1000L, LauncherParameters.getInstance().getFailTimeInterval() * 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        sendAppliAll();
                    }
                }.start();
            }
        }).send();
    }

    /*
     * Envoi le token firebase au server.
     */
    private void sendRegistrationToken() {
        // Returning here happens before any request is made, so no retry loop starts. A later
        // new-token broadcast triggers another attempt.
        if(Preferences.getToken().isEmpty()) return; //ne pas envoyer de token vide

        HashMap<String, String> args = new HashMap<>();

        // The token is sent under the serial from getLicense(), which getServer or the login
        // result stores.
        args.put("sSerial", Preferences.getLicense());
        args.put("sApp", "LAUNCHER");
        args.put("sToken", Preferences.getToken());
        new WSOutDoor(this, Preferences.getServerMiverel(), "DEVICE_SetToken4App", args, new WSOutDoor.Receiver() {
            @Override
            public void onDataReceived(String data) {
                if (!data.equals("OK")) {
                    new CountDownTimer(LauncherParameters.getInstance().getFailTimeInterval() * 1000L, LauncherParameters.getInstance().getFailTimeInterval() * 1000L) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            sendRegistrationToken();
                        }
                    }.start();
                }
            }
            @Override
            public void onErrorReceived(String error) {
                new CountDownTimer(LauncherParameters.getInstance().getFailTimeInterval() * 1000L, LauncherParameters.getInstance().getFailTimeInterval() * 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        sendRegistrationToken();
                    }
                }.start();
            }
        }).send();
    }

    /*
     * Envoie le numéro de version à l'aide du nom
     * de l'application au serveur.
     */
    private void sendVersion() {
        // Success requires a JSON reply whose "Status" is exactly "OK". Non-JSON text or a missing
        // "Status" key throws JSONException and counts as an error, which is retried.
        HashMap<String, String> args = new HashMap<>();

        args.put("sLicense", Preferences.getLicense());
        args.put("sAlias", "LAUNCHER");
        // The version string is hard-coded here rather than read from the package. It has to be
        // changed by hand with each release.
        args.put("sVersion", "3.4.0");

        new WSOutDoor(this, Preferences.getServerMiverel(), "APPS_SetVersion", args, new WSOutDoor.Receiver() {
            @Override
            public void onDataReceived(String data) {
                boolean error;

                try {
                    JSONObject jsonObject = new JSONObject(data);
                    if(jsonObject.getString("Status").equals("OK")) {
                        error = false;
                    } else {
                        error = true;
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                    error = true;
                }

                if(error) {
                    new CountDownTimer(LauncherParameters.getInstance().getFailTimeInterval() * 1000L, LauncherParameters.getInstance().getFailTimeInterval() * 1000L) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            sendVersion();
                        }
                    }.start();
                }
            }

            @Override
            public void onErrorReceived(String error) {
                new CountDownTimer(LauncherParameters.getInstance().getFailTimeInterval() * 1000L, LauncherParameters.getInstance().getFailTimeInterval() * 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        sendVersion();
                    }
                }.start();
            }
        }).send();
    }

    /*
     * Trie les tiles dans le bonne ordre en utilisant les paramètres de colonnes et
     * lignes afin d'afficher les tiles dans le bon ordre.
     * @return la liste contenant les tiles triées.
     */
    private ArrayList<Tile> sortTiles(ArrayList<Tile> source, int rows, int columns) {
        ArrayList<Tile> tiles = new ArrayList<>();
        Tile tile;

        for(int currentColumns = 1; currentColumns <= columns; currentColumns++) {
            for(int currentRows = 1; currentRows <= rows; currentRows++) {
                tile = null;

                for(int i = 0; i < source.size(); i++) {
                    try {
                        final Tile candidate = source.get(i);
                        if(currentRows == candidate.getRow() && currentColumns == candidate.getColumn()) {
                            tile = candidate;
                            break;
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                        // A null return reaches updateUI's invalid-parameters branch, which shows
                        // a toast and exits.
                        return null; //Invalid XML configuration
                    }
                }

                // Null is added for empty cells, so every position keeps its index for
                // displayTiles.
                tiles.add(tile);
            }
        }

        return tiles;
    }

    /*
     * Ajoute les tiles à la structure du MyPagerAdapter, permettant
     * ainsi leur affichage sur l'écran.
     */
    private void displayTiles(ArrayList<Tile> tilesSources) {
        List<Fragment> fragments = new Vector<Fragment>();
        ArrayList<Tile> tilesByPage;

        for(int i=0 ; i<LauncherParameters.getInstance().getColumnsNumber(); i++) {
            tilesByPage = new ArrayList<>();

            for(int j=0 ; j<LauncherParameters.getInstance().getRowsNumber(); j++) {
                tilesByPage.add(tilesSources.get(i * LauncherParameters.getInstance().getRowsNumber() + j));
            }

            // Every page receives the same configured background along with its column of tiles,
            // which may include nulls.
            fragments.add(PageFragment.newInstance(LauncherParameters.getInstance().getBackground(), tilesByPage));
        }

        final MyPagerAdapter adapter = new MyPagerAdapter(super.getSupportFragmentManager(), fragments);
        // The number of columns visible at once goes to the adapter. The total column count, used
        // above, sets how many pages exist.
        adapter.setPageWidth(LauncherParameters.getInstance().getColumnsNumberDisplayed());

        final ViewPager pager = super.findViewById(R.id.viewpager);
        pager.setAdapter(adapter);
    }

    /**
     * Only PIN-required and PUK-required count as locked. Every other state, including an absent
     * SIM, counts as unlocked.
     */
    private boolean isSimLocked() {
        int simState = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
        return simState == TelephonyManager.SIM_STATE_PIN_REQUIRED ||
                simState == TelephonyManager.SIM_STATE_PUK_REQUIRED;
    }

    @Override
    public void onSettingsLoaded(Class<?> settingsClass) {
        // Every settings class is logged, but only LauncherParameters triggers the UI and timer
        // work below.
        Log.d(TAG, settingsClass.getSimpleName() + " settings are loaded");
        if(settingsClass == LauncherParameters.class) {
            updateUI();

            //Surveillance des applications si la liste noire n'est pas vide
            if(timerScanApplication != null)
                timerScanApplication.cancel();
            if(!LauncherParameters.getInstance().getBlockedPackages().isEmpty()) {
                // A Long.MAX_VALUE duration makes this a repeating one-second poll that runs until
                // it is cancelled.
                timerScanApplication = new CountDownTimer(Long.MAX_VALUE, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // An empty package name means there is nothing to check on this tick.
                        final String packageName = PackageUtils.getForegroundTaskPackageName(getApplicationContext());
                        if(!packageName.isEmpty()) {
                            // A blocked foreground package is answered with a HOME intent, sent as
                            // a new task kept out of recents, plus a short toast. This repeats
                            // every second while the package stays in front.
                            if(LauncherParameters.getInstance().getBlockedPackages().contains(packageName)) {
                                Intent intent = new Intent(Intent.ACTION_MAIN);
                                intent.addCategory(Intent.CATEGORY_HOME);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(intent);
                                Toast.makeText(HomeActivity.this, R.string.application_not_authorized, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFinish() {

                    }
                }.start();
            }

            //Activation de la surveillance de la licence si le paramètre n'est pas à zéro
            if(timerCheckLicence != null)
                timerCheckLicence.cancel();
            if(LauncherParameters.getInstance().getCheckLicenceTimeInterval() > 0) {
                // The interval is in minutes, so 2 gives 120000 ms. CountDownTimer ticks as soon
                // as it starts, so getServer also runs immediately on each settings load.
                timerCheckLicence = new CountDownTimer(Long.MAX_VALUE, 60000L * LauncherParameters.getInstance().getCheckLicenceTimeInterval()) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        getServer();
                    }

                    @Override
                    public void onFinish() {

                    }
                }.start();
            } else {
                // When periodic checks are disabled, the server and licence are still checked once
                // for this settings load.
                getServer();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the login request and RESULT_OK are handled; cancelled or failed logins leave
        // everything unchanged.
        if(requestCode == 1) {
            switch(resultCode) {
                case RESULT_OK:
                    final String login = data.getStringExtra("id");
                    final String server = data.getStringExtra("server");
                    final String license = data.getStringExtra("licence");

                    // The three values are stored before the request, because WSOutDoor is built
                    // from Preferences.getServerMiverel() and getRegistrationId().
                    Preferences.setRegistrationId(login);
                    Preferences.setServerMiverel(server);
                    Preferences.setLicense(license);

                    // The progress dialog is dismissed in both callbacks, so it never outlives the
                    // request.
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage(getResources().getString(R.string.parameters_reading) + "...");
                    progressDialog.show();

                    HashMap<String, String> args = new HashMap<>();

                    args.put("sIMEI", Preferences.getRegistrationId());

                    new WSOutDoor(this, Preferences.getServerMiverel(), "LAUNCHER_GetConfigFile", args, new WSOutDoor.Receiver() {
                        @Override
                        public void onDataReceived(String data) {
                            progressDialog.dismiss();

                            // An empty configuration only shows a toast. There is no retry, and
                            // the app stays locked.
                            if (data.isEmpty()) {
                                Toast.makeText(HomeActivity.this, getResources().getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
                            } else if(FileUtils.write(getFilesDir() + "/launcher.xml",
                                    new Base64InputStream(new ByteArrayInputStream(data.getBytes()), Base64.DEFAULT), false)) {
                                // Unlocking before load() means the UI refresh that follows the
                                // reload sees the unlocked state and shows tiles.
                                Preferences.setAppLocked(HomeActivity.this, false);
                                LauncherParameters.getInstance().load();

                                sendVersion();
                                sendRegistrationToken();

                                // sendAppliAll starts after a one-second delay, unlike the two
                                // calls above, which start at once.
                                new CountDownTimer(1000, 1000) {
                                    @Override
                                    public void onTick(long l) {}
                                    @Override
                                    public void onFinish() {
                                        sendAppliAll();
                                    }
                                }.start();
                            }
                        }

                        @Override
                        public void onErrorReceived(String error) {
                            progressDialog.dismiss();
                            // On a transport error the user gets a toast and must log in again;
                            // nothing is retried.
                            Toast.makeText(HomeActivity.this, getResources().getString(R.string.connection_too_weak_or_server_not_reachable), Toast.LENGTH_SHORT).show();
                        }
                    }).send();
                    break;
            }
        }
    }

    /**
     * Opens the accessibility settings on the positive button. Cancelling shows a toast and runs
     * this check again, so the dialog keeps returning. Usage stats are checked only once
     * accessibility is granted.
     */
    private void checkAccessibilityService() {
        if(!PermissionUtils.isAccessibilityServiceGranted(this)) {
            showAlertDialog(getResources().getString(R.string.enable_accessibility_service), getResources().getString(R.string.accessibility_service_description),
                            getResources().getString(R.string.open_settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            startActivityForResult(intent, ACCESSIBILITY_SETTINGS_REQUEST_CODE);
                        }
                    });
        } else {
            checkUsageStats();
        }
    }

    private void checkUsageStats() {
        // The permission check is evaluated first and the API level second. Below Lollipop, no
        // dialog is shown.
        if(!PermissionUtils.isUsageStatsGranted(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new AlertDialog.Builder(this, R.style.AlertDialog)
                    .setTitle(getResources().getString(R.string.allow_usage_stats))
                    .setMessage(Html.fromHtml(getResources().getString(R.string.allow_usage_stats_message)))
                    .setPositiveButton(getResources().getString(R.string.open_settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            final Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            startActivityForResult(intent, USAGE_STATS_REQUEST_CODE);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancelling re-runs this same check, which reopens the dialog while
                            // access is still missing.
                            checkUsageStats();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Builds a dialog whose cancel handler always re-runs checkAccessibilityService, no matter
     * which caller supplied the title, message and button.
     */
    private void showAlertDialog(String title, String message, String positiveBtnText, DialogInterface.OnClickListener positiveBtnClicked) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveBtnText, positiveBtnClicked)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Toast.makeText(HomeActivity.this, R.string.must_allow_all_permissions, Toast.LENGTH_LONG).show();
                        checkAccessibilityService();
                    }
                })
                .create();

        alertDialog.show();
        // getButton returns the button only after show() has created the dialog's views, so the
        // color is applied afterwards.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
    }
}
