/*
 * Shows the ad-consent dialog with agree, disagree and learn-more controls. Learn more stacks the
 * partner list dialog on top. Agree or disagree records the choice through saveConsentChoice,
 * tells the target fragment through ConsentListener, then closes the dialog. When a context is
 * attached, the choice goes to user preferences, then to the shared GdprConsentHelper consent
 * status, then into two analytics events.
 */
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
import com.velvatra.esfile.fileexplorer.user.UserPrefs;

/**
 * Ad consent dialog. If getTargetFragment() is not a ConsentListener, a choice is neither saved nor reported, but
 * the dialog still closes.
 */
public class ConsentDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_gdpr_consent_title);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_gdpr_consent, null, false);
        view.findViewById(R.id.learn_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PartnersDialogFragment f = new PartnersDialogFragment();
                // The partner dialog is shown through the same fragment manager under its own tag,
                // so this consent dialog stays open behind it.
                DisplayUtils.showDialog(getFragmentManager(), f, "GDPR_PARTNER", true);
            }
        });
        view.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving runs before the listener call, so the listener can read the stored
                // choice. Both are skipped together when the target is missing or of another type.
                if (getTargetFragment() instanceof ConsentListener) {
                    saveConsentChoice(true);
                    ((ConsentListener) getTargetFragment()).onConsentChosen(true);
                }

                // dismissAllowingStateLoss closes the dialog even after the activity state was
                // saved, where a plain dismiss would throw.
                dismissAllowingStateLoss();
            }
        });
        view.findViewById(R.id.disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getTargetFragment() instanceof ConsentListener) {
                    saveConsentChoice(false);
                    ((ConsentListener) getTargetFragment()).onConsentChosen(false);
                }

                dismissAllowingStateLoss();
            }
        });
        builder.setView(view);

        // The same isCancelable() value controls both outside-touch and back-button cancellation.
        boolean cancelable = isCancelable();
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /**
     * With no attached context this returns before storing or reporting anything, though the
     * caller still notifies the listener. true maps to PERSONALIZED ads and result "agree"; false
     * maps to NON_PERSONALIZED and "disagree".
     */
    private void saveConsentChoice(boolean consent) {
        Context context = getContext();
        if (context == null) return;
        UserPrefs.saveConsent(context, consent);
        GdprConsentHelper.getInstance().setPersonalizedAds(consent);
        String result = consent ? "agree" : "disagree";
        Analytics.EventBuilder event = Analytics.getInstance().newEvent("ads",
                "gdpr_consent");
        event.addParam("result", result);
        event.send();
        Analytics.EventBuilder event2 = Analytics.getInstance().newEvent("ads", "consent_result");
        event2.addParam("result", result);
        event2.send();
    }

    /**
     * Implemented by the target fragment; agree is true for the agree button and false for
     * disagree.
     */
    public interface ConsentListener {
        void onConsentChosen(boolean agree);
    }
}
