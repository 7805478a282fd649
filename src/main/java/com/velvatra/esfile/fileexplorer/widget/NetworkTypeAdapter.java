/*
 * Offers network protocol choices for a spinner: an automatic entry, then SMB1, then SMB2 when
 * AppSettings reports it available. The closed spinner view uses view_spinner_text and the
 * drop-down rows use the platform one-line layout; both show each entry's text. NetworkType
 * carries a display text and a value, and the automatic entry has a localized text and a null
 * value.
 */
package com.velvatra.esfile.fileexplorer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class NetworkTypeAdapter extends ArrayAdapter<NetworkTypeAdapter.NetworkType> {
    public NetworkTypeAdapter(Context context) {
        super(context, 0, getDefaultItems(context));
    }

    public static List<NetworkType> getDefaultItems(Context context) {
        List<NetworkType> items = new ArrayList<>();

        items.add(NetworkType.fromName("SMB1"));
        if (AppSettings.isSmb2Available()) {
            items.add(NetworkType.fromName("SMB2"));
        }
        // Automatic is inserted at index 0 after the others, so it is always first. With SMB2
        // available, the list is automatic, SMB1, SMB2.
        items.add(0, NetworkType.automatic(context));

        return items;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view;
        if (convertView == null) {
            view = (TextView)LayoutInflater.from(getContext())
                    .inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        } else {
            view = (TextView)convertView;
        }

        NetworkType item = getItem(position);
        view.setText(item.text);

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view;
        if (convertView == null) {
            view = (TextView)LayoutInflater.from(getContext()).inflate(R.layout.view_spinner_text, parent, false);
        } else {
            view = (TextView)convertView;
        }

        NetworkType item = getItem(position);
        view.setText(item.text);

        return view;
    }

    public static class NetworkType {
        String text;
        String value;

        NetworkType(String text) {
            this.text = text;
            this.value = text;
        }

        public static NetworkType fromName(String name) {
            return new NetworkType(name);
        }

        public static NetworkType automatic(Context context) {
            return new NetworkType(context);
        }

        /**
         * Returns null for the automatic entry and the protocol name for the others.
         */
        public String getValue() {
            if (value == null) {
                return null;
            }

            return value;
        }

        /**
         * Compares by value when this entry has one. Otherwise, as for automatic, it compares
         * text, so two automatic entries built from the same string resource are equal.
         */
        @Override
        public final boolean equals(Object obj) {
            if (!(obj instanceof NetworkType)) {
                return false;
            }

            if (this == obj) return true;

            if (value != null) {
                return value.equals(((NetworkType) obj).value);
            }
            return text.equals(((NetworkType) obj).text);
        }

        /**
         * Text comes from the automatic string resource and value stays null, which is what marks
         * this entry in getValue and equals.
         */
        NetworkType(Context context) {
            this.text = context.getString(R.string.automatic);
            this.value = null;
        }
    }
}
