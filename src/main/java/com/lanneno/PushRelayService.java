package com.lanneno;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanneno.myitems.Utils;

/**
 * Relays the server's pushes (close, reveal request, reveal answers) to the open chat as the
 * local broadcast Utils.VAR_NOTIF_CHAT, with the push's "type".
 */
public class PushRelayService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String type = remoteMessage.getData().get("type");
        if (type != null) {
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent(Utils.VAR_NOTIF_CHAT).putExtra("type", type));
        }
    }
}
