/*
 * Logs a "close app" analytics event when the user removes the app's task, labelled with the last
 * tracked page view, then asks for locally queued hits to be sent.
 */
package br.com.alsavel.gloobplay.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import br.com.alsavel.gloobplay.models.TrackManager;

public class AppService extends Service {

    protected final TrackManager.ITrackableEvent closeAppEvent = new TrackManager.ITrackableEvent() {
        @Override
        public String getCategoryForTrack() {
            return "Clique - Fechar  App";
        }

        // Uses the first vararg as the label, or an empty label when none is passed or it is null.
        @Override
        public String getLabelForTrack(String... lastScreen) {
            String screen = "";
            if(lastScreen.length > 0 && lastScreen[0] != null){
                screen = lastScreen[0];
            }
            return screen;
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so this runs only as a started service.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e("ClearFromRecentService", "END");
        String lastScreen = TrackManager.getInstance().getLastPageView();
        TrackManager.getInstance().trackEvent(closeAppEvent, lastScreen);
        TrackManager.getInstance().dispatchLocalHits();
        // Blocks the calling thread for 2000 ms after the dispatch request and before the
        // superclass call.
        SystemClock.sleep(2000);
        super.onTaskRemoved(rootIntent);
    }
}
