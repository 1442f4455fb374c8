package com.miverel.esafeme.launcher.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to one private SharedPreferences file; the private constructor below keeps the
 * class from being instantiated.
 */
public class Preferences
{
    private static final String PREF_NAME = "Preferences"; // Nom du SharedPreferences

    /**
     * These key strings name the values already stored on the device, so renaming one makes the
     * value saved under the old name unreadable.
     */
    private static final String KEY_TOKEN = "Token";                                        // Cl du jeton d'enregistrement
    private static final String KEY_SERVER_MIVEREL = "ServerMiverel";                       // Cl de l'adresse du serveur
    private static final String KEY_APP_LOCKED = "AppLocked";                               // Cl du verrouillage de l'application
    private static final String KEY_SPLASH_TIMEOUT = "SplashTimeout";                       // Cl du temps d'attente de l'cran de dmarrage
    private static final String KEY_REGISTRATION_ID = "RegistrationId";                     // Cl de l'identifiant de l'enregistrement
    private static final String KEY_LICENSE = "License";                                    // Cl de la licence de l'application
    private static final String KEY_IMEI = "Imei";                                          // Cl de l'IMEI du dispositif mobile

    private Preferences()
    {

    }

    /**
     * The file is looked up again on every call through App.getContext(), so no Context is kept
     * here. That context must exist before any getter or setter runs.
     */
    private static SharedPreferences getSharedPreferences()
    {
        Context context = App.getContext();
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Dfinition du temps d'attente de l'cran de dmarrage.
     * @param timeout Temps d'attente
     */
    public static void setTimeoutSplashScreen(int timeout)
    {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_SPLASH_TIMEOUT, timeout);
        // apply() updates the in-memory copy at once and writes to disk in the background without
        // reporting failure. A read right after this call therefore already sees the new value.
        editor.apply();
    }

    /**
     * Rcupration du temps d'attente de l'cran de dmarrage.
     * @return Le temps d'attente de l'cran de dmarrage
     */
    public static long getTimeoutSplashScreen()
    {
        SharedPreferences preferences = getSharedPreferences();
        // The value is stored as an int and widened to long on return. Until a timeout has been
        // stored, 1000 is returned.
        return preferences.getInt(KEY_SPLASH_TIMEOUT, 1000);
    }

    /**
     * Dfinition l'IMEI du dispositif mobile.
     * @param imei IMEI du dispositif mobile
     */
    public static void setImei(String imei)
    {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_IMEI, imei);
        editor.apply();
    }

    /**
     * Rcupration de l'IMEI du dispositif mobile.
     * @return L'IMEI du dispositif mobile
     */
    public static String getImei()
    {
        SharedPreferences preferences = getSharedPreferences();
        // As in the other string getters, the given default is returned while the key has never
        // been written.
        return preferences.getString(KEY_IMEI, "");
    }

    /**
     * Dfinition de l'adresse du serveur.
     * @param server Adresse du serveur
     */
    public static void setServerMiverel(String server)
    {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_SERVER_MIVEREL, server);
        editor.apply();
    }

    /**
     * Rcupration de l'adresse du serveur.
     * @return L'adresse du serveur
     */
    public static String getServerMiverel()
    {
       SharedPreferences preferences = getSharedPreferences();
       // This default is returned until setServerMiverel stores an address.
       return preferences.getString(KEY_SERVER_MIVEREL, "2.server.example");
    }

    /**
     * Dfinition de la licence de l'application.
     * @param license Licence de l'application
     */
    public static void setLicense(String license)
    {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_LICENSE, license);
        editor.apply();
    }

    /**
     * Rcupration de la licence de l'application.
     * @return La licence de l'application
     */
    public static String getLicense()
    {
        SharedPreferences preferences = getSharedPreferences();
        return preferences.getString(KEY_LICENSE, "");
    }

    /**
     * Dfinition du jeton d'enregistrement de l'application.
     * @param token Jeton d'enregistrement de l'application
     */
    public static void setToken(String token)
    {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_TOKEN, token);
        editor.apply();
    }

    /**
     * Rcupration du jeton d'enregistrement de l'application.
     * @return Le jeton d'enregistrement de l'application.
     */
    public static String getToken()
    {
        SharedPreferences preferences = getSharedPreferences();
        return preferences.getString(KEY_TOKEN, "");
    }

    /**
     * Dfinition de l'identifiant de l'enregistrement.
     * @param registrationId Identifiant de l'enregistrement
     */
    public static void setRegistrationId(String registrationId)
    {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_REGISTRATION_ID, registrationId);
        editor.apply();
    }

    /**
     * Rcupration de l'identifiant de l'enregistrement.
     * @return L'identifiant de l'enregistrement
     */
    public static String getRegistrationId()
    {
        SharedPreferences preferences = getSharedPreferences();
        return preferences.getString(KEY_REGISTRATION_ID, "");
    }

    /**
     * Dfinition du verrouillage de l'application.
     * @param context Context de l'application
     * @param mode    Mode de verrouillage de l'application
     */
    public static void setAppLocked(Context context, boolean mode)
    {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_APP_LOCKED, mode);
        editor.apply();
    }

    /**
     * Retourne true si l'application est verrouille, false sinon.
     * @return  True si l'application est verrouille, false sinon
     */
    public static boolean isAppLocked()
    {
        SharedPreferences preferences = getSharedPreferences();
        // False until a value is stored, so a fresh install starts unlocked.
        return preferences.getBoolean(KEY_APP_LOCKED, false);
    }


}
