package br.com.alsavel.gloobplay;

import android.app.Application;
import android.content.Intent;

import br.com.alsavel.gloobplay.services.AppService;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Holds the application instance for the singletons that need a Context, initialises Fresco before
 * any image view exists and starts AppService, which tracks the app being closed.
 */
public class GloobApplication extends Application {

    private static GloobApplication sApplication;

    public static GloobApplication application() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
        Fresco.initialize(this);
        startService(new Intent(this, AppService.class));
    }
}
