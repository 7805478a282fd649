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

import androidx.appcompat.app.d_2;
import androidx.fragment.app.c_2;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.activity.ExplorerActivity;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.remote.FileIntents;
import com.velvatra.esfile.fileexplorer.remote.LocationInfo;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.ui.ClickListener;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.Locale;

/**
 * Guides the user through granting document-tree access for SD card, USB or other storage. Error
 * text and step hints depend on errorCause, the storage kind and the Android version.
 */
@TargetApi(21)
public class DocumentTreeGuideDialog extends c_2 {
    private LocationInfo location;
    private String treePath;

    private int errorCause;
    private boolean showCancel;

    private boolean isSdcard() {
        // A null location counts as SD card, so SD card texts are the fallback.
        if (location == null) return true;
        com.velvatra.esfile.fileexplorer.StorageLocation loc = location.getStorageLocation();
        return com.velvatra.esfile.fileexplorer.StorageLocation.isSdcardLocation(loc);
    }

    private boolean isUsbStorage() {
        // A null location is never USB, which keeps it consistent with isSdcard.
        if (location == null) return false;
        com.velvatra.esfile.fileexplorer.StorageLocation loc = location.getStorageLocation();
        return com.velvatra.esfile.fileexplorer.StorageLocation.isUsbLocation(loc);
    }

    @Override
    public Dialog E2(Bundle savedInstanceState) {
        final Context context = g0();
        final d_2.a_2 builder = new d_2.a_2(Z());
        builder.s(R.string.permission_settings);
        final boolean sdcard = isSdcard();
        final boolean usb = isUsbStorage();

        View v = LayoutInflater.from(Z()).inflate(R.layout.dialog_guide_document_tree, null, false);

        // Cause 1, 2 and 3 pick a message. Any other nonzero value shows the view without setting
        // text.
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
        // Step 0 is shown only while DocumentsUI is disabled. v1 hides it again once it is
        // enabled.
        if (!isDocumentsUiEnabled(Z())) {
            steps0.setVisibility(View.VISIBLE);
        }

        TextView steps1 = v.findViewById(R.id.hint_steps_1);

        TextView steps2 = v.findViewById(R.id.hint_steps_2);

        TextView steps3 = v.findViewById(R.id.hint_steps_3);

        View hintIv = v.findViewById(R.id.guide_document_tree_iv_hint);
        if (AppSettings.isAndroid10OrLater()) {
            String sName = "";
            if (location != null) {
                sName = location.getLabel(g0());
            } else if (!sdcard) {
                sName = B0(R.string.location_usbstorage);
            } else {
                sName = B0(R.string.location_sdcard);
            }

            String sos2;
            // "[]" marks where the highlighted button label is inserted
            String ss2 = C0(R.string.hint_android10_document_tree, "[]");
            int s = ss2.indexOf("[");
            int e = ss2.indexOf("]");
            boolean success = false;
            try {
                // Example: "Tap [] now" gives s=4, e=5. Both brackets become spaces and the label
                // goes between them. For a 5-char label, ee=10, so the span [4, 11) covers both
                // padding spaces.
                if (s != -1 && e != -1 && s < e) {
                    StringBuilder sb = new StringBuilder(ss2);
                    sb.replace(s, s + 1, " ");
                    sb.replace(e, e + 1, " ");

                    int ee;
                    if (AppSettings.isAndroid11OrLater()) {
                        sos2 = B0(R.string.android11_open_tree_button);
                        // ee uses the length before upper-casing, so the span assumes upper-casing
                        // keeps the length.
                        ee = s + 1 + sos2.length();
                    } else {
                        //Android 10
                        sos2 = C0(R.string.android10_open_tree_button, sName);
                        ee = s + 1 + sos2.length();
                    }
                    sb.replace(s + 1, e, sos2.toUpperCase(context.getResources().getConfiguration().locale));

                    Spannable spannable = Spannable.Factory.getInstance().newSpannable(sb);
                    spannable.setSpan(new BackgroundColorSpan(0xff4286de), s, ee + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(Color.WHITE), s, ee + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // TypefaceSpan(Typeface) needs API 28. Older versions keep the color highlight
                    // without bold.
                    if (Build.VERSION.SDK_INT >= 28) {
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

            // Falls back to the raw text, markers included, when the markers are missing or
            // spanning threw.
            if (success != true) {
                steps2.setText(ss2);
            }

            hintIv.setVisibility(View.GONE);
        } else {
            steps1.setText(R.string.hint_document_tree_steps_1);
            // Before Android 10, every non-SD-card location gets the USB step text.
            if (!sdcard) {
                steps2.setText(R.string.hint_document_tree_steps_2_usb);
            } else {
                steps2.setText(R.string.hint_document_tree_steps_2_sdcard);
            }
            steps3.setText(R.string.hint_document_tree_steps_3);
            hintIv.setVisibility(View.VISIBLE);
        }


        builder.u(v);

        if (showCancel) {
            builder.j(android.R.string.cancel, new ConfirmOnceListener() {
                @Override
                public void onConfirm(final DialogInterface dialog, final int which) {
                    // Cancelling is recorded only for SD card locations.
                    if (sdcard) {
                        UserPrefs.setDocumentTreeCancelled(g0());
                    }
                }
            });
        }

        // The real OK handler is attached in onShow. From there it can return without reaching the
        // final y2() call when DocumentsUI is disabled.
        builder.o(android.R.string.ok, null);
        final d_2 dialog = builder.a();

        G2(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final Button ok = dialog.e(d_2.BUTTON_POSITIVE);

                ok.setOnClickListener(new ClickListener() {
                    @Override
                    public void handleClick(View view) {
                        // Without Z() the location is not delivered, but y2() still runs.
                        if (Z() != null) {
                            if (!isDocumentsUiEnabled(Z())) {
                                // Sends the user to the DocumentsUI app details screen to enable
                                // it. The return skips onTreeSelected and y2().
                                openDocumentsUi();
                                return;
                            }
                            ((ExplorerActivity) Z()).onTreeSelected(location, treePath);
                        }
                        y2();
                    }
                });
            }
        });

        return dialog;
    }

    boolean isDocumentsUiEnabled(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo app = manager.getApplicationInfo("com.android.documentsui", 0);
            return app.enabled;
        } catch (Exception e) {
        }

        // Any lookup failure, such as the package being absent, counts as enabled. The hint and
        // redirect are then skipped.
        return true;
    }

    void openDocumentsUi() {
        Intent intent = FileIntents.createAppDetailsIntent("com.android.documentsui");
        try {
            q2(intent);
        } catch (ActivityNotFoundException e) {
            // Shown when no activity can handle the app details intent.
            DisplayUtils.makeSnackbar(Z().findViewById(android.R.id.content), R.string.no_application, 0).show();
        }
    }

    @Override
    public void b1(Bundle savedInstanceState) {
        super.b1(savedInstanceState);

        com.velvatra.esfile.fileexplorer.StorageLocation storage = null;
        int locationKey = 0;
        // Defaults when an argument is absent: error cause 0, cancel shown, location key 0.
        if (e0() != null) {
            errorCause = e0().getInt("ERROR_CAUSE", 0);
            showCancel = e0().getBoolean("SHOW_CANCEL", true);
            storage = (com.velvatra.esfile.fileexplorer.StorageLocation) e0().getSerializable("LOCATION");
            locationKey = e0().getInt("LOCATION_KEY");
            treePath = e0().getString("TREE_PATH");

            if (storage == null) {
                // A missing LOCATION is reported here, and AssertHelper.fail() runs below.
                // location stays null, so isSdcard treats it as SD card.
                ErrorReport report = Reporter.create();
                report.setTitle("INVALID DOCUMENT TREE LOCATION");
                report.addInfo("location:" + storage);
                report.send();
            }
        } else {
            // With no arguments at all, the dialog targets the SD card.
            errorCause = 0;
            storage = com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD;
        }
        if (storage != null) {
            location = LocationInfo.of(storage, locationKey);
        } else {
            AssertHelper.fail();
        }
    }

    @Override
    public void v1() {
        super.v1();
        if (A2() == null) {
            return;
        }
        if (A2().getWindow() == null) {
            return;
        }

        // Re-checks DocumentsUI so step 0 disappears once it has been enabled, for example from
        // the app details screen.
        View steps0 = A2().getWindow().findViewById(R.id.hint_steps_0);
        if (steps0.getVisibility() == View.VISIBLE) {
            if (isDocumentsUiEnabled(Z())) {
                steps0.setVisibility(View.GONE);
            }
        }
    }
}
