package br.com.alsavel.gloobplay.support;

import android.os.Build;

import br.com.alsavel.gloobplay.GloobApplication;

import com.selvoro.player.util.DeviceUtils;

/**
 * Facts about the device the app runs on.
 */
public class Devices {

    /**
     * Tablets are screens whose shortest side is at least 600dp (the sw600dp resources).
     */
    public static boolean isTablet() {
        return GloobApplication.application().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Manufacturer and model, e.g. "Samsung SM-T580"; just the model when it already starts with
     * the manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return DeviceUtils.capitalize(model);
        }
        return DeviceUtils.capitalize(manufacturer) + " " + model;
    }
}
