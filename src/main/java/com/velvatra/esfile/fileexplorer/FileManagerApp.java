package com.velvatra.esfile.fileexplorer;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.velvatra.esfile.fileexplorer.ads.GdprConsentHelper;
import com.velvatra.esfile.fileexplorer.billing.LicenseManager;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.network.NetworkMonitor;
import com.velvatra.esfile.fileexplorer.user.AdsConfig;
import com.velvatra.esfile.fileexplorer.user.ProStatus;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;
import java.util.logging.Logger;

/**
 * The application: sets up, before any screen runs, what the rest of the code takes for granted
 * (the app context holder, preferences, logging, the error reporter, storage, licences and
 * billing, ads and consent, analytics, the network monitor, the password cipher's provider).
 */
public class FileManagerApp extends Application {
    private static Logger logger;

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getInstance().setContext(this);
        UserPrefs.init(this);
        FileLog.initLogging();
        logger = FileLog.logFor(FileManagerApp.class);
        ApplicationReporter.init(this);
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        LocalManager.initialize(this);
        LicenseManager.init(this);
        LicenseManager.getInstance().connectBilling();
        // night mode is a premium setting: the saved choice applies while premium is active
        if (ProStatus.isPremiumActive()) {
            AppCompatDelegate.setDefaultNightMode(UserPrefs.getNightMode(this));
        }
        AdsConfig.getInstance().init(this);
        GdprConsentHelper.getInstance().init(this);
        Analytics.getInstance().init(this, UserPrefs.isUsageDiagnosticsEnabled(this));
        NetworkMonitor.getInstance().register(this);
    }

    public static void log(String message) {
        if (logger != null) {
            logger.warning(message);
        }
    }
}
