package com.app.free.studio.quick.tool;

import android.content.Context;
import android.content.Intent;

public final class MusicControls {

    private MusicControls() {
    }

    /** Sends "play", "pause", "next" or "previous" to the music player's service-command broadcast. */
    public static void sendAction(Context context, String command) {
        // Sent with no target package, so every receiver registered for this action gets the
        // command.
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", command);
        context.sendBroadcast(intent);
    }
}
