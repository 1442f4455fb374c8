package com.miverel.esafeme.launcher.firebase;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.miverel.esafeme.launcher.app.Preferences;

/**
 * Ce service correspond au service de notification Firebase.
 */
public class FCMService extends FirebaseMessagingService
{
    /**
     * Mise  jour du jeton d'enregistrement.
     * @param token Nouveau jeton d'enregistrement
     */
    @Override
    public void onNewToken(String token)
    {
        // Firebase calls this whenever the device token changes.
        sendRegistrationToServer(token);
    }

    /**
     * Dfinition du jeton d'enregistrement du dispositif.
     * @param token Jeton d'enregistrement du dispositif
     */
    private void sendRegistrationToServer(String token)
    {
        // The token is stored before the broadcast, so receivers that read Preferences.getToken()
        // get the new value.
        Preferences.setToken(token);
        sendBroadcast(new Intent("com.miverel.esafeme.launcher.NEW_REGISTRATION_TOKEN"));
    }

    /**
     * Rception d'un message Firebase.
     * @param message Message reu
     */
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        super.onMessageReceived(message);
        // Only a data entry whose text contains SYNCHRO triggers a configuration refresh. Messages
        // without that key are ignored.
        if(message.getData().get("WX_PROP_MESSAGESECONDAIRE") != null
                && message.getData().get("WX_PROP_MESSAGESECONDAIRE").contains("SYNCHRO"))
        {
            // Signalement d'une nouvelle configuration
            sendBroadcast(new Intent("com.miverel.esafeme.launcher.NEW_CONFIG"));
        }
    }
}
