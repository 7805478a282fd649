package com.velvatra.esfile.fileexplorer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * A preference row holding a RadioGroup (R.id.radio_group in its layout). The owner is told when
 * the row is bound, since only then does the group exist.
 */
public class RadioGroupPreference extends Preference {

    public interface OnGroupBoundListener {
        void onGroupBound(PreferenceViewHolder holder);
    }

    private RadioGroup radioGroup;
    private OnGroupBoundListener listener;

    public RadioGroupPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnGroupBoundListener(OnGroupBoundListener listener) {
        this.listener = listener;
    }

    public RadioGroup getRadioGroup() {
        return radioGroup;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        radioGroup = (RadioGroup) holder.findViewById(R.id.radio_group);
        if (listener != null) {
            listener.onGroupBound(holder);
        }
    }
}
