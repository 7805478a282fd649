package com.velvatra.esfile.fileexplorer.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.user.UserPreferences;

/**
 * Ad consent dialog. If E0() is not a ConsentListener, a choice is neither saved nor reported, but
 * the dialog still closes.
 */
public class ConsentDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final FragmentActivity activity = Z();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.s(R.string.dialog_gdpr_consent_title);
        View view = LayoutInflater.from(g0()).inflate(R.layout.dialog_gdpr_consent, null, false);
        view.findViewById(R.id.learn_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PartnersDialogFragment f = new PartnersDialogFragment();
                DisplayUtils.showDialog(l0(), f, "GDPR_PARTNER", true);
            }
        });
        view.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (E0() instanceof ConsentListener) {
                    // Saved before the listener is told, so the stored choice is in place when it
                    // reacts.
                    saveConsentChoice(true);
                    ((ConsentListener) E0()).onConsentChosen(true);
                }

                y2();
            }
        });
        view.findViewById(R.id.disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (E0() instanceof ConsentListener) {
                    saveConsentChoice(false);
                    ((ConsentListener) E0()).onConsentChosen(false);
                }

                y2();
            }
        });
        builder.u(view);

        // The same D2() value controls both outside-touch and back-button cancellation.
        boolean cancelable = D2();
        Dialog dialog = builder.a();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /**
     * With no context nothing is stored and no events are sent. Otherwise both the preference and
     * the consent status are updated.
     */
    private void saveConsentChoice(boolean consent) {
        Context context = g0();
        if (context == null) return;
        UserPreferences.saveConsent(context, consent);
        GdprConsentHelper.getInstance().setPersonalizedAds(consent);
        String result = consent ? "agree" : "disagree";
        // Two events carry the same result value, "agree" or "disagree".
        Analytics.EventBuilder event = Analytics.getTracker().event("ads",
                "gdpr_consent");
        event.param("result", result);
        event.send();
        Analytics.SimpleEvent event2 = Analytics.getTracker().simpleEvent("ads_consent_result");
        event2.param("result", result);
        event2.send();
    }

    public interface ConsentListener {
        void onConsentChosen(boolean agree);
    }
}
