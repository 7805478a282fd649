/*
 * Shows a list dialog of either cloud or local-network locations and passes the picked item's type
 * and extra value to the host activity's location select listener. One of two factories stores
 * CLOUD or REMOTE under "LOCATION" in the arguments. onAttach reads it back into the location
 * field, and onCreateDialog then picks the adapter and the title from it. Any value other than
 * CLOUD gets the local-network adapter and the remote title.
 */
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
     * Filled in onAttach, which the fragment lifecycle runs before onCreateDialog. A null here
     * would also fall to the local-network branch.
     */
    private StorageLocation location;

    /**
     * Keeps the CLOUD choice in the arguments bundle, so it survives when the fragment is
     * re-created.
     */
    public static AddLocationDialog newCloudInstance() {
        AddLocationDialog dialog = new AddLocationDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("LOCATION", StorageLocation.CLOUD);
        dialog.setArguments(bundle);
        return dialog;
    }

    public static AddLocationDialog newRemoteInstance() {
        AddLocationDialog dialog = new AddLocationDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("LOCATION", StorageLocation.REMOTE);
        dialog.setArguments(bundle);
        return dialog;
    }

    public AddLocationDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final LocationListAdapter adapter;
        // Only CLOUD selects the cloud adapter; REMOTE, and any other value, gets the
        // local-network list.
        if (location == StorageLocation.CLOUD) {
            adapter = LocationListAdapter.createCloudAdapter(builder.getContext());
        } else {
            adapter = LocationListAdapter.createLocalNetworkAdapter(builder.getContext());
        }

        builder.setAdapter(adapter, new ConfirmOnceListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                // A click can arrive after the fragment has left its host. Returning early avoids
                // using a null getActivity().
                if (!isAdded()) {
                    return;
                }

                // which is the clicked row's position, so it indexes straight into the adapter
                // that backs the list.
                LocationListAdapter.LocationItem location = adapter.getItem(which);

                // The pick reaches the location manager only when getActivity() is a MainActivity; under any
                // other host a selection adds nothing.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).getLocationSelectListener().onLocationSelected(location.type, location.extra);
                }
            }
        });

        if (location == StorageLocation.CLOUD) {
            builder.setTitle(R.string.dialog_title_add_cloud);
        } else {
            builder.setTitle(R.string.dialog_title_add_remote);
        }
        // The back key and outside touches both close the dialog without making a selection.
        builder.setCancelable(true);

        Dialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reads back the value stored by newCloudInstance or newRemoteInstance; onCreateDialog compares it
        // against CLOUD only.
        location = (StorageLocation) getArguments().getSerializable("LOCATION");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
