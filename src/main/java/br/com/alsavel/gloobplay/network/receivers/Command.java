package br.com.alsavel.gloobplay.network.receivers;

import android.content.Context;

/**
 * What a DataBroadcastReceiver does with the payload of each broadcast it receives.
 */
public interface Command<T> {
    void execute(Context context, T data);
}
