/*
 * Shows one row per running file operation, inflating file_progress_item once per row view and
 * keeping a ProgressViewHolder in the view's tag so recycled rows skip the lookups. getView hands
 * the operation at a position to the holder's bind. bind remembers that operation, rewrites the
 * summary only when the operation or its type changes, and refreshes title, size, percent, count
 * and bar on every call. The row's cancel button aborts whichever operation the holder was last
 * bound to, so it follows the row as it is recycled.
 */
package com.velvatra.esfile.fileexplorer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.task.FileOperation;
import com.velvatra.esfile.fileexplorer.task.OperationStats;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;

import java.util.List;

public class FileProgressAdapter extends ArrayAdapter<FileOperation> {
    private Context mContext;

    public FileProgressAdapter(Context context, List<FileOperation> objects) {
        super(context, 0, objects);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileOperation item = getItem(position);
        ProgressViewHolder view;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.file_progress_item,
                    parent, false);
            view = new ProgressViewHolder(convertView);
            convertView.setTag(view);
        } else {
            view = (ProgressViewHolder)convertView.getTag();
        }
        view.bind(item, position);
        return convertView;
    }

    /**
     * This is an inner class, so it reads the adapter's mContext and getContext directly.
     */
    public class ProgressViewHolder {
        private TextView progressType;
        private TextView fileName;
        private TextView progressSize;
        private TextView percent;
        private TextView count;
        private ProgressBar totalProgress;
        private ImageButton cancelButton;
        private FileOperation task;
        /**
         * Holds the operation type seen at the last bind; it is compared on the next bind to
         * decide whether the summary text is reset.
         */
        private int lastProgress;

        public ProgressViewHolder(View view) {
            initViews(view);
        }

        private void initViews(View view) {
            progressType = (TextView)view.findViewById(R.id.file_progress_item_tv_progress_type);
            fileName = (TextView)view.findViewById(R.id.file_progress_item_tv_file_name);
            progressSize = (TextView)view.findViewById(R.id.file_progress_item_tv_progress_size);
            percent = (TextView)view.findViewById(R.id.file_progress_item_tv_progress_percent);
            count = (TextView)view.findViewById(R.id.file_progress_item_tv_progress_count);
            cancelButton = (ImageButton)view.findViewById(R.id.file_progress_item_ib_cancel);
            cancelButton.setOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View v) {
                    task.abort();
                }
            });
            totalProgress = (ProgressBar)view.findViewById(R.id.file_progress_item_pb_total_progress);
        }

        /**
         * A null operation returns early and leaves the row showing whatever it held before.
         */
        public void bind(FileOperation t, int position) {
            if (t == null)
                return;

            final OperationStats p = t.getProgress();
            // For the same operation as last time, the summary is rewritten only if
            // getOperationType changed, and the bar maximum stays as it was taken when the
            // operation was first bound. A different operation resets summary, type and maximum.
            if (null != task && task == t) {
                if (lastProgress != t.getOperationType()) {
                    lastProgress = t.getOperationType();
                    progressType.setText(t.getSummary());
                }
            } else {
                task = t;
                lastProgress = t.getOperationType();
                progressType.setText(t.getSummary());
                totalProgress.setMax(p.getTotalDisplay());
            }
            fileName.setText(p.getOperationTitle());
            progressSize.setText(p.getSizeText(getContext()));
            percent.setText(p.getPercentText());
            // The count text is placed into the simple_progress_size format string.
            count.setText(mContext.getString(R.string.simple_progress_size,
                    p.getCountText()));
            totalProgress.setProgress(p.getDoneDisplay());
        }
    }
}
