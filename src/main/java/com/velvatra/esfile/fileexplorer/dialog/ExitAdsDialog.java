/*
 * Shows an exit dialog that hosts the activity's ad view and lets the user finish the app.
 * loadArguments reads the minimum display time from AdsConfig, and createDialog picks a
 * full-screen or a windowed ExitAdWindow from the configured style. The window moves the ad view
 * from MainActivity into its container. It ignores back presses until the minimum time has passed
 * and fades in the back hint after that same time. Finishing logs an analytics event and closes
 * the activity; stopping the fragment dismisses it.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.user.AdsConfig;

public class ExitAdsDialog extends WindowDialogFragment {

    /**
     * Style values from AdsConfig. Both allow the full-screen variant; trial additionally hides
     * both buttons.
     */
    public static int TRIAL_TYPE = 1;
    public static int PREMIUM_TYPE = 0;
    /**
     * Replaced by the configured minimum in loadArguments; it gates both the back press and the
     * hint fade-in.
     */
    private long exitDelayMillis = 1000;

    /**
     * Logs the exit event and finishes. Does nothing when getActivity() returns null.
     */
    private void exitApp() {
        Context context = getActivity();
        if (context != null) {
            Analytics.EventBuilder builder = Analytics.getInstance()
                    .newEvent("general", "double_back_exit");

            builder.addParam("from", "ExitAdsDialog");
            builder.send();

            getActivity().finish();
        }
    }

    /**
     * True only for the two known style values; any other style always gets the windowed dialog.
     */
    private boolean isFullScreenType(int type){
        return type == PREMIUM_TYPE || type == TRIAL_TYPE;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        exitDelayMillis = AdsConfig.getInstance().getExitAppAdsMinTime();
    }


    @Override
    public Dialog createDialog(boolean fullscreen) {
        // Full screen needs both the caller's request and a full-screen style. For example, a
        // request with a style of 2 still gets theme 0.
        int dialogType = AdsConfig.getInstance().getExitAppAdsStyle();
        if (fullscreen && isFullScreenType(dialogType)) {
            return new ExitAdWindow(getContext(), R.style.FullScreenDialogTheme, dialogType);
        } else {
            return new ExitAdWindow(getContext(), 0, dialogType);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    /**
     * Dismisses when the fragment stops, so the exit dialog does not reappear when the app
     * returns.
     */
    @Override
    public void onStop(){
        super.onStop();
        dismissAllowingStateLoss();
    }



    private class ExitAdWindow extends Dialog {
        private boolean fullScreen;
        private int dialogType;
        private FrameLayout contentFrame;
        private View backButtonDesc;
        private CoordinatorLayout adContainer;
        private long openedTime;

        /**
         * A non-zero theme is taken to mean full screen, which matches how createDialog passes 0
         * for the windowed case.
         */
        private ExitAdWindow(final Context context, int theme, int type) {
            super(context, theme);
            if (theme != 0) {
                fullScreen = true;
            } else {
                fullScreen = false;
            }
            dialogType = type;
        }


        private void bindViews(final View view) {
            View cancelButton = view.findViewById(R.id.cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });

            View okButton = view.findViewById(R.id.finish);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before exiting so the dialog is gone while the activity finishes.
                    dismissAllowingStateLoss();
                    exitApp();
                }
            });

            // Trial style hides both buttons, leaving back as the only way out. Otherwise the
            // windowed variant hides only cancel.
            if (dialogType == TRIAL_TYPE){
                cancelButton.setVisibility(View.INVISIBLE);
                okButton.setVisibility(View.INVISIBLE);
            } else {
                if (!fullScreen) {
                    cancelButton.setVisibility(View.INVISIBLE);
                }
            }


            backButtonDesc = view.findViewById(R.id.back_button_desc);
            // Starts dimmed; onCreate restores full opacity once back presses are accepted.
            backButtonDesc.setAlpha(0.5f);
            adContainer = view.findViewById(R.id.ad_container);

            // The ad view is borrowed only from MainActivity. A view can have just one parent, so
            // it is detached from its current parent before it is added here.
            Activity activity = getOwnerActivity();
            View adView = null;
            if (activity instanceof MainActivity) {
                adView = ((MainActivity) activity).getAdView();
            }

            if (adView != null) {
                if (adView.getParent() != null) {
                    if (adView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                }

                CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
                adView.setLayoutParams(params);

                adContainer.addView(adView);
            }

        }

        /**
         * Back is ignored until the minimum time has passed. For example, opened at 10000 ms with
         * a 1000 ms delay, a press at 10500 does nothing and a press at 11000 exits.
         */
        @Override
        public void onBackPressed() {

            long currentTime = System.currentTimeMillis();
            if (currentTime < (openedTime + exitDelayMillis)) {
                return;
            }
            super.onBackPressed();
            exitApp();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The window feature must be requested before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The layout is inflated into a FrameLayout so that bindViews and setContentView work
            // on one root for either variant.
            contentFrame = new FrameLayout(getContext());
            if (fullScreen) {
                getLayoutInflater().inflate(R.layout.dialog_exit_ads_full, contentFrame);
            } else {
                getLayoutInflater().inflate(R.layout.dialog_exit_ads, contentFrame);
            }

            bindViews(contentFrame);
            setContentView(contentFrame);
            getWindow().setGravity(Gravity.CENTER);

            if (fullScreen) {
                getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            } else {
                DialogUtils.applyWindowSize(getContext(), getWindow());
            }

            // The open time and the delayed fade-in both start here, so the hint brightens at the
            // moment back begins to work.
            openedTime = System.currentTimeMillis();
            backButtonDesc.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backButtonDesc.setAlpha(1.0f);
                }
            }, exitDelayMillis);
        }
    }

}
