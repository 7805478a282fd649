/*
 * Shows the video player preference screen, backed by the player's own shared preferences file,
 * and reacts when the custom codec option is toggled. Turning the option on starts a high-priority
 * background task that loads codecs from the default path. Turning it off resets the codec manager
 * and uninstalls any installed codecs. Both paths ask a hosting VideoPlayerActivity to refresh its
 * player. The change listener is attached only between onResume and onPause, so toggles made while
 * paused are not handled here.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.user.PlayerSettings;
import com.velvatra.esfile.fileexplorer.viewer.CodecManager;
import com.velvatra.esfile.fileexplorer.viewer.VideoPlayerActivity;

import java.util.logging.Logger;

public class SettingsVideoPlayerFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    static Logger logger = Logger.getLogger("FileManager.SettingsVideoPlayerFragment");

    /**
     * Inner (non-static) class, so onPostExecute can reach the fragment's activity and
     * preferences. It keeps the context captured when the toggle fired.
     */
    class CodecLoadTask extends BackgroundTask<Void, Integer, Boolean> {

        private Context context;

        CodecLoadTask(Context context) {
            super(BackgroundTask.TaskPriority.HIGH);
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return CodecManager.loadCodecs(context,
                    CodecManager.getDefaultCodecPath());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure, uncheck the option through the preference if attached, else through the stored setting.
            if (!result && !CodecManager.isCodecAvailable(context)) {
                if (getActivity() != null)
                    ((CheckBoxPreference) findPreference("use_custom_codec"))
                            .setChecked(false);
                else PlayerSettings.setUseCustomCodec(context, false);
                Toast.makeText(context, R.string.error_file_load, Toast.LENGTH_LONG).show();
            } else {
                // A false result still counts as success when a codec is already available, so the
                // option is reverted only when loading fails and nothing is available.
                CodecManager.onCodecLoaded(context);
                if (getActivity() instanceof VideoPlayerActivity)
                    ((VideoPlayerActivity) getActivity()).refreshPlayer();
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run before setPreferencesFromResource, so the XML preferences read and write the
        // player's file rather than the default one.
        getPreferenceManager().setSharedPreferencesName(
                PlayerSettings.getSharedPreferencesName());
        setPreferencesFromResource(R.xml.settings_video_player, rootKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        Context context = getContext();
        // The callback can arrive after the fragment has detached; without a context there is
        // nothing to act on.
        if (context == null) return;

        if ("use_custom_codec".equals(key)) {
            if (PlayerSettings.isCustomCodecEnabled(context)) {
                // When a legacy codec is required, a codec setting is requested with the Android P
                // version code before loading starts.
                if (AppSettings.isLegacyCodecRequired()) {
                    AppSettings.requestCodecSetting(Build.VERSION_CODES.P);
                }
                new CodecLoadTask(context).execute(new Void[0]);
            } else {
                CodecManager.reset();
                if (CodecManager.isCodecInstalled(context))
                    CodecManager.uninstall(context);
                // Disabling is expected only inside the player activity; any other host is
                // reported through AssertHelper.fail.
                if (getActivity() instanceof VideoPlayerActivity)
                    ((VideoPlayerActivity) getActivity()).refreshPlayer();
                else AssertHelper.fail();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
}
