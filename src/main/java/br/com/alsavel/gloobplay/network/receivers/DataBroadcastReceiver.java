/*
 * Adapts a Command to Android's BroadcastReceiver: each received Intent's payload, taken through
 * BroadcastManager.getPayload, goes with the context to the command.
 */
package br.com.alsavel.gloobplay.network.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import br.com.alsavel.gloobplay.network.managers.BroadcastManager;

/**
 * A receiver that hands the DATA payload of each broadcast to a Command.
 */
public class DataBroadcastReceiver<T extends Parcelable> extends BroadcastReceiver {

    private final Command<T> mCommand;

    private DataBroadcastReceiver(Command<T> command) {
        mCommand = command;
    }

    /**
     * This is the only way to build one, since the constructor is private; it returns the base
     * type, so callers register it without naming T.
     */
    public static <T extends Parcelable> BroadcastReceiver newDataBroadcastReceiver(Command<T> command) {
        return new DataBroadcastReceiver<>(command);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mCommand.execute(context, BroadcastManager.<T>getPayload(intent));
    }
}
