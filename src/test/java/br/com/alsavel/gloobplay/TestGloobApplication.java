package br.com.alsavel.gloobplay;

import android.content.SharedPreferences;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.soloader.SoLoader;

/**
 * Robolectric runs this in place of GloobApplication: Fresco without its native libraries, which
 * the JVM host cannot load, and one preferences store for the whole run, emptied as each test's
 * application starts, because the app's singletons keep the store of the first application.
 */
public class TestGloobApplication extends GloobApplication {

    private static final String APP_PREFERENCES = "GloobApplication.SHAREDPREFERENCS_APP";
    private static SharedPreferences sPreferences;

    @Override
    public void onCreate() {
        getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE).edit().clear().commit();
        SoLoader.setInTestMode();
        super.onCreate();
        Fresco.shutDown();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .experiment().setNativeCodeDisabled(true).build());
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        if (!APP_PREFERENCES.equals(name)) {
            return super.getSharedPreferences(name, mode);
        }
        if (sPreferences == null) {
            sPreferences = super.getSharedPreferences(name, mode);
        }
        return sPreferences;
    }
}
