/*
 * Displays remote devices in a RecyclerView, one row each with a name and an icon chosen from the
 * device type. The adapter keeps the list passed to its constructor, so that list's size and
 * contents drive getItemCount and binding directly. Row clicks go through the optional item click
 * listener, which each holder reads at click time. A listener set after rows exist therefore still
 * receives clicks.
 */
package com.velvatra.esfile.fileexplorer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.service.RemoteDevice;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;

import java.util.List;

public class TransferDeviceAdapter extends RecyclerView.Adapter<TransferDeviceAdapter.DeviceViewHolder> {
    private final Context context;
    private final List<RemoteDevice> devices;
    /**
     * May stay null, and clicks are then ignored.
     */
    private OnItemClickListener itemClickListener;

    public TransferDeviceAdapter(Context context, List<RemoteDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        holder.bindDevice(devices.get(position));
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.transfer_device_item, parent, false);
        // Every row uses transfer_device_item; viewType is not consulted.
        return new DeviceViewHolder(view);
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final ImageView iconView;
        public DeviceViewHolder(final View itemView) {
            super(itemView);
            itemView.setOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (itemClickListener != null) {
                        // The position is read when the click happens rather than at bind time, so
                        // it reflects moves since binding. RecyclerView returns NO_POSITION (-1)
                        // for a row no longer in the data.
                        itemClickListener.onItemClick(itemView, getAdapterPosition());
                    }
                }
            });
            nameView = (TextView)itemView.findViewById(R.id.name);
            iconView = (ImageView)itemView.findViewById(R.id.icon);
        }

        public void bindDevice(RemoteDevice device) {
            nameView.setText(device.getName());
            // device type: tablet, computer, tv, otherwise phone
            switch (device.getType()) {
                case RemoteDevice.TYPE_TABLET: {
                    iconView.setImageResource(R.drawable.ic_tablet);
                    break;
                }
                case RemoteDevice.TYPE_COMPUTER: {
                    iconView.setImageResource(R.drawable.ic_laptop);
                    break;
                }
                case RemoteDevice.TYPE_TV: {
                    iconView.setImageResource(R.drawable.ic_television);
                    break;
                }
                default: {
                    iconView.setImageResource(R.drawable.ic_smartphone);
                    break;
                }
            }
        }
    }
}
