/*
 * Configures osmdroid at process start with a base path and tile cache under the app cache
 * directory, then creates a LicenseManager and reads its device id and state summary.
 */
package com.prirerex.loc;

import kotlin.text.StringsKt;

import kotlin.ResultKt;

import android.app.Application;

import com.prirerex.loc.license.LicenseManager;

import java.io.File;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;

public final class App extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        IConfigurationProvider conf = Configuration.getInstance();
        conf.setUserAgentValue(getPackageName());
        File tile = new File(getCacheDir(), "osmdroid");
        tile.mkdirs();
        conf.setOsmdroidBasePath(tile);
        // Built from the base path set just above, giving cache/osmdroid/tiles.
        File file = new File(conf.getOsmdroidBasePath(), "tiles");
        file.mkdirs();
        conf.setOsmdroidTileCache(file);
        if (!StringsKt.isBlank("")) {
            LicenseManager.Companion.setPubKeyOverride("");
        }
        try {
            LicenseManager licenseManager = new LicenseManager(this);
            licenseManager.deviceId();
            licenseManager.state().summary();
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }
}
