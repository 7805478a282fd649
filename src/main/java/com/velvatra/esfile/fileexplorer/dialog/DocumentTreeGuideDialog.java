/*
 * Shows a non-cancellable guide dialog on how to grant the app access to a storage volume's
 * document tree, with wording picked by whether the location is an SD card, USB storage or other
 * storage. onCreate must run first: it reads the fragment arguments into location, treePath,
 * errorCause and showCancel, which onCreateDialog then uses to choose messages and steps. On
 * Android 10 and later, step 2 gets the system picker's button label inserted and highlighted;
 * earlier versions show fixed steps and a hint image. The OK handler, wired in the show listener,
 * either sends the user to enable the DocumentsUI package or passes location and treePath to
 * ExplorerActivity.onTreeSelected. onResume re-checks that package whenever the dialog comes back
 * to the front.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.activity.ExplorerActivity;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.remote.FileIntents;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.google.android.material.snackbar.Snackbar;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.Locale;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DocumentTreeGuideDialog extends DialogFragment {
    /**
     * Built in onCreate from the LOCATION type and LOCATION_KEY; it stays null only when LOCATION
     * is missing from the arguments.
     */
    private StorageLocation location;
    /**
     * Taken from TREE_PATH and handed on unchanged to onTreeSelected.
     */
    private String treePath;

    /**
     * 0 keeps the error message hidden; 1, 2 and 3 each pick one of three strings for the storage
     * kind, and any other value shows the view without setting its text here.
     */
    private int errorCause;
    /**
     * True when arguments exist but lack SHOW_CANCEL; stays false when there are no arguments at
     * all.
     */
    private boolean showCancel;

    /**
     * A null location counts as an SD card, so all SD card texts and the cancel flag apply to it.
     */
    private boolean isSdcard() {
        if (location == null) return true;
        com.velvatra.esfile.fileexplorer.StorageLocation loc = location.getType();
        return com.velvatra.esfile.fileexplorer.StorageLocation.isSdcard(loc);
    }

    private boolean isUsbStorage() {
        if (location == null) return false;
        com.velvatra.esfile.fileexplorer.StorageLocation loc = location.getType();
        return com.velvatra.esfile.fileexplorer.StorageLocation.isUsbType(loc);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.permission_settings);
        // SD card is tested before USB in every branch below, so a type for which both were true
        // would get the SD card texts.
        final boolean sdcard = isSdcard();
        final boolean usb = isUsbStorage();

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_guide_document_tree, null, false);

        if (errorCause != 0) {
            TextView errTv = v.findViewById(R.id.document_tree_error_msg);
            errTv.setVisibility(View.VISIBLE);

            if (sdcard) {
                if (errorCause == 1) {
                    errTv.setText(R.string.document_tree_failed_not_root_sdcard);
                } else if (errorCause == 2) {
                    errTv.setText(R.string.document_tree_failed_not_sdcard);
                } else if (errorCause == 3) {
                    errTv.setText(R.string.document_tree_for_operation_sdcard);
                }
            } else if (usb) {
                if (errorCause == 1) {
                    errTv.setText(R.string.document_tree_failed_not_root_usb);
                } else if (errorCause == 2) {
                    errTv.setText(R.string.document_tree_failed_not_usb);
                } else if (errorCause == 3) {
                    errTv.setText(R.string.document_tree_for_operation_usb);
                }
            } else {
                if (errorCause == 1) {
                    errTv.setText(R.string.document_tree_failed_not_root_storage);
                } else if (errorCause == 2) {
                    errTv.setText(R.string.document_tree_failed_not_storage);
                } else if (errorCause == 3) {
                    errTv.setText(R.string.document_tree_for_operation_storage);
                }
            }
        }

        TextView hintDesc = v.findViewById(R.id.hint_desc);
        if (sdcard) {
            hintDesc.setText(R.string.hint_document_tree_sdcard);
        } else if (usb) {
            hintDesc.setText(R.string.hint_document_tree_usb);
        } else {
            hintDesc.setText(R.string.hint_document_tree_storage);
        }

        TextView steps0 = v.findViewById(R.id.hint_steps_0);
        steps0.setText(R.string.hint_document_tree_steps_0);
        // Step 0 is shown only while DocumentsUI is disabled. onResume hides it again once it is
        // enabled.
        if (!isDocumentsUiEnabled(getActivity())) {
            steps0.setVisibility(View.VISIBLE);
        }

        TextView steps1 = v.findViewById(R.id.hint_steps_1);

        TextView steps2 = v.findViewById(R.id.hint_steps_2);

        TextView steps3 = v.findViewById(R.id.hint_steps_3);

        View hintIv = v.findViewById(R.id.guide_document_tree_iv_hint);
        if (AppSettings.isAndroid10OrLater()) {
            // A null location makes sdcard true, so the SD card label is used then.
            String sName = "";
            if (location != null) {
                sName = location.getLabel(getContext());
            } else if (!sdcard) {
                sName = getString(R.string.location_usbstorage);
            } else {
                sName = getString(R.string.location_sdcard);
            }

            String sos2;
            // "[]" marks where the highlighted button label is inserted
            String ss2 = getString(R.string.hint_android10_document_tree, "[]");
            // The first "[" and first "]" bound the placeholder; if either is missing or they are
            // out of order, success stays false.
            int s = ss2.indexOf("[");
            int e = ss2.indexOf("]");
            boolean success = false;
            try {
                // Example: "Tap [] now" gives s=4, e=5; both brackets become spaces, a 2-char
                // label is inserted at 5, ee=4+1+2=7, and the span 4..8 covers the label plus one
                // space on each side.
                if (s != -1 && e != -1 && s < e) {
                    StringBuilder sb = new StringBuilder(ss2);
                    sb.replace(s, s + 1, " ");
                    sb.replace(e, e + 1, " ");

                    int ee;
                    if (AppSettings.isAndroid11OrLater()) {
                        sos2 = getString(R.string.android11_open_tree_button);
                        ee = s + 1 + sos2.length();
                    } else {
                        //Android 10
                        sos2 = getString(R.string.android10_open_tree_button, sName);
                        ee = s + 1 + sos2.length();
                    }
                    // Replaces only the text between the brackets, which is empty when the format
                    // argument "[]" lands intact; the label is upper-cased in the configured
                    // locale.
                    sb.replace(s + 1, e, sos2.toUpperCase(context.getResources().getConfiguration().locale));

                    Spannable spannable = Spannable.Factory.getInstance().newSpannable(sb);
                    spannable.setSpan(new BackgroundColorSpan(0xff4286de), s, ee + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(Color.WHITE), s, ee + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The TypefaceSpan(Typeface) constructor exists only from API 28, so older
                    // versions get the colours without bold.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        spannable.setSpan(new TypefaceSpan(Typeface.DEFAULT_BOLD), s, ee + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    steps2.setText(spannable);
                    success = true;
                }
            } catch (Exception pe) {
                ErrorReport report = Reporter.create();
                report.begin();
                report.setTitle("GUIDE DOCUMENT TREE ERROR");
                report.setException(pe);
                report.addInfo("lang:" + Locale.getDefault().getLanguage());
                report.send();
            }

            // Falls back to the formatted string with its "[]" placeholder still in it.
            if (success != true) {
                steps2.setText(ss2);
            }

            hintIv.setVisibility(View.GONE);
        } else {
            // Before Android 10 steps 1 to 3 are fixed strings, and any location that is not an SD
            // card gets the USB text for step 2.
            steps1.setText(R.string.hint_document_tree_steps_1);
            if (!sdcard) {
                steps2.setText(R.string.hint_document_tree_steps_2_usb);
            } else {
                steps2.setText(R.string.hint_document_tree_steps_2_sdcard);
            }
            steps3.setText(R.string.hint_document_tree_steps_3);
            hintIv.setVisibility(View.VISIBLE);
        }


        builder.setView(v);

        // Cancel records the cancellation only for SD card locations; for others it just closes
        // the dialog.
        if (showCancel) {
            builder.setNegativeButton(android.R.string.cancel, new ConfirmOnceListener() {
                @Override
                public void onConfirm(final DialogInterface dialog, final int which) {
                    if (sdcard) {
                        UserPrefs.setDocumentTreeCancelled(getContext());
                    }
                }
            });
        }

        // The real OK handler is attached in onShow. From there it can return without reaching the
        // final dismissAllowingStateLoss() call when DocumentsUI is disabled.
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();

        // Back presses and outside touches cannot close the dialog, so only the buttons end it.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // getButton returns null before the dialog is shown, so the OK click handler can only be
        // set here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                ok.setOnClickListener(new ClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        // Without getActivity() the location is not delivered, but dismissAllowingStateLoss() still runs.
                        if (getActivity() != null) {
                            if (!isDocumentsUiEnabled(getActivity())) {
                                // Sends the user to the DocumentsUI app details screen to enable
                                // it. The return skips onTreeSelected and dismissAllowingStateLoss().
                                openDocumentsUi();
                                return;
                            }
                            ((ExplorerActivity) getActivity()).onTreeSelected(location, treePath);
                        }
                        dismissAllowingStateLoss();
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Returns the enabled flag of the DocumentsUI package, and true on any exception, such as the
     * package not being installed, so a missing package never blocks OK.
     */
    boolean isDocumentsUiEnabled(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo app = manager.getApplicationInfo("com.android.documentsui", 0);
            return app.enabled;
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * Opens the app details screen for DocumentsUI; if no activity handles that intent, a snackbar
     * on the activity's content view says so.
     */
    void openDocumentsUi() {
        Intent intent = FileIntents.createAppDetailsIntent("com.android.documentsui");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DisplayUtils.makeSnackbar(getActivity().findViewById(android.R.id.content), R.string.no_application, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Runs before onCreateDialog, so every field used there is set here first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        com.velvatra.esfile.fileexplorer.StorageLocation storage = null;
        int locationKey = 0;
        if (getArguments() != null) {
            errorCause = getArguments().getInt("ERROR_CAUSE", 0);
            showCancel = getArguments().getBoolean("SHOW_CANCEL", true);
            storage = (com.velvatra.esfile.fileexplorer.StorageLocation) getArguments().getSerializable("LOCATION");
            locationKey = getArguments().getInt("LOCATION_KEY");
            treePath = getArguments().getString("TREE_PATH");

            // A missing LOCATION is reported here, and below location stays null and
            // AssertHelper.fail() is called.
            if (storage == null) {
                ErrorReport report = Reporter.create();
                report.setTitle("INVALID DOCUMENT TREE LOCATION");
                report.addInfo("location:" + storage);
                report.send();
            }
        } else {
            // With no arguments the dialog targets the SD card with location key 0 and no error
            // message.
            errorCause = 0;
            storage = com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD;
        }
        if (storage != null) {
            location = StorageLocation.of(storage, locationKey);
        } else {
            AssertHelper.fail();
        }
    }

    /**
     * Runs again when the user returns from the DocumentsUI details screen, so enabling the
     * package there removes step 0 without reopening the dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        // There is no dialog or window to search before the dialog has been created and attached.
        if (getDialog() == null) {
            return;
        }
        if (getDialog().getWindow() == null) {
            return;
        }

        View steps0 = getDialog().getWindow().findViewById(R.id.hint_steps_0);
        // Only a visible step 0 is re-checked; the step is never made visible again here if the
        // package is disabled later.
        if (steps0.getVisibility() == View.VISIBLE) {
            if (isDocumentsUiEnabled(getActivity())) {
                steps0.setVisibility(View.GONE);
            }
        }
    }
}
