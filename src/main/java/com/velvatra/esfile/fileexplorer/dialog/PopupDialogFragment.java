/*
 * Shows a settings screen as a child fragment inside a BottomSheetDialog that expands when shown.
 * Type 1 hosts SelectionSettingsFragment and type 2 hosts LocationSettingsFragment. loadArguments
 * reads the type, createContentView inflates the container, and setupContent adds the matching
 * child with the arguments it needs copied over. Through Refreshable, refresh reports setting
 * changes back to the target BaseFileFragment. newInstance only builds type 2.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.browser.BaseFileFragment;
import com.velvatra.esfile.fileexplorer.browser.LocationSettingsFragment;
import com.velvatra.esfile.fileexplorer.browser.SelectionSettingsFragment;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class PopupDialogFragment extends BaseDialogFragment implements Refreshable {

    /**
     * The argument keys must match those copied in setupContent. The parent becomes the target
     * fragment so that refresh can reach it later.
     */
    public static PopupDialogFragment newInstance(BaseFileFragment parent, String folderPath, boolean showAnalysis) {
        PopupDialogFragment f = new PopupDialogFragment();
        Bundle args = new Bundle();
        args.putInt("DIALOG_TYPE", 2);
        args.putSerializable("location", parent.getLocation());
        args.putInt("locationKey", parent.getLayoutId());
        args.putString("folderPath", folderPath);
        args.putBoolean("show_analysis", showAnalysis);
        f.setTargetFragment(parent, 0);
        f.setArguments(args);
        return f;
    }

    /**
     * Only 1 and 2 are handled by refresh and setupContent.
     */
    int dialogType;

    /**
     * Does nothing unless getTargetFragment() is a BaseFileFragment. Type 1 only notifies the parent; type 2
     * notifies it and then calls dismissAllowingStateLoss.
     */
    @Override
    public void refresh() {
        Fragment fragment = getTargetFragment();
        if (fragment instanceof BaseFileFragment) {
            if (dialogType == 1) {
                ((BaseFileFragment) fragment).onSelectionSettingsChanged();
            } else if (dialogType == 2) {
                ((BaseFileFragment) fragment).onLocationSettingsChanged();
                dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void setupContent() {
        final Fragment fragment;
        // Type 1 passes only the location and locationKey to its child.
        if (dialogType == 1) {
            fragment = new SelectionSettingsFragment();
            Bundle b = new Bundle();
            b.putSerializable("location",
                    (StorageLocation) getArguments().getSerializable(
                            "location"));
            b.putInt("locationKey",
                    getArguments().getInt("locationKey"));

            fragment.setArguments(b);

        } else if (dialogType == 2) {
            fragment = new LocationSettingsFragment();
            Bundle b = new Bundle();
            b.putSerializable("location",
                    (StorageLocation) getArguments().getSerializable(
                            "location"));
            b.putInt("locationKey",
                    getArguments().getInt("locationKey"));
            b.putString("folderPath",
                    getArguments().getString("folderPath"));
            b.putBoolean("show_analysis",
                    getArguments().getBoolean("show_analysis"));
            fragment.setArguments(b);
        } else {
            fragment = null;
        }

        // Runs only on a fresh start, because onActivityCreated skips setupContent when there is saved state. The
        // child goes into R.id.content of fragment_popup_settings.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.content, fragment);
        transaction.commit();
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        dialogType = getArguments().getInt("DIALOG_TYPE");
    }

    @Override
    public Dialog createDialog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(getContext(), getTheme());

        // Expands the sheet fully and focuses it after the dialog appears, instead of leaving it
        // at the default collapsed height.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface di) {
                try {
                    View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                    if (bottomSheet != null) {
                        final BottomSheetBehavior behavior
                                = BottomSheetBehavior.from(bottomSheet);
                        // expand the sheet
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        bottomSheet.requestFocus();
                    }
                } catch (IllegalArgumentException e) {
                    AssertHelper.releaseFail("cannot expand bottom sheet");
                    // The detail stays empty when the fragment has no view or the view has no
                    // parent.
                    String parent = "";
                    if (getView() != null && getView().getParent() != null) {
                        View parentView = (View) getView().getParent();
                        parent = parentView.getId() + "," +  parentView.getClass().getSimpleName();
                    }
                    ErrorReport errorReport = Reporter.newReport();
                    errorReport.setTag("BottomSheetBehavior expand");
                    errorReport.setException(e);
                    errorReport.setDetail(parent);
                    errorReport.send();
                }
            }
        });
        return  dialog;
    }

    /**
     * Inflated with attachToRoot false, and the layout must contain R.id.content, where
     * setupContent adds the child.
     */
    public View createContentView(LayoutInflater layoutInflater, ViewGroup container) {
        return layoutInflater.inflate(R.layout.fragment_popup_settings,
                container, false);
    }

    @Override
    public void onDismiss(DialogInterface di) {
        super.onDismiss(di);
    }
}
