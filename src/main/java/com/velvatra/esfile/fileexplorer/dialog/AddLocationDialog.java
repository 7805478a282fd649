package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.widget.LocationListAdapter;

/**
 * A list dialog of cloud or remote locations users can add
 */
public class AddLocationDialog extends DialogFragment {

    /**
     * Read from the "LOCATION" argument in onAttach; any value other than CLOUD, null included,
     * gets the remote adapter and the remote title.
     */
    private StorageLocation location;

    /**
     * Each factory stores its StorageLocation under "LOCATION", the key that onAttach reads back.
     */
    public static AddLocationDialog newCloudInstance() {
        AddLocationDialog dialog = new AddLocationDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("LOCATION", StorageLocation.CLOUD);
        dialog.g2(bundle);
        return dialog;
    }

    public static AddLocationDialog newRemoteInstance() {
        AddLocationDialog dialog = new AddLocationDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("LOCATION", StorageLocation.REMOTE);
        dialog.g2(bundle);
        return dialog;
    }

    public AddLocationDialog() {
    }

    @Override
    public Dialog E2(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Z());

        final LocationListAdapter adapter;
        if (location == StorageLocation.CLOUD) {
            adapter = LocationListAdapter.createCloudAdapter(builder.b());
        } else {
            adapter = LocationListAdapter.createRemoteAdapter(builder.b());
        }

        builder.c(adapter, new ConfirmOnceListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                if (!K0()) {
                    return;
                }

                LocationListAdapter.LocationItem location = adapter.getItem(which);

                // The pick reaches the location manager only when Z() is a MainActivity; under any
                // other host a selection adds nothing.
                if (Z() instanceof MainActivity) {
                    ((MainActivity) Z()).getLocationManager().addLocation(location.type, location.extra);
                }
            }
        });

        if (location == StorageLocation.CLOUD) {
            builder.s(R.string.dialog_title_add_cloud);
        } else {
            builder.s(R.string.dialog_title_add_remote);
        }
        builder.d(true);

        Dialog dialog = builder.a();

        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reads back the value stored by newCloudInstance or newRemoteInstance; E2 compares it
        // against CLOUD only.
        location = (StorageLocation) e0().getSerializable("LOCATION");
    }

    @Override
    public void b1(Bundle savedInstanceState) {
        super.b1(savedInstanceState);
    }
}
