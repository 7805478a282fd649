/*
 * Builds spinner rows for choosing a text encoding. An "automatic" entry without a charset comes
 * first, followed by every name from the fixed list that the running platform supports. Each
 * CharsetItem keeps a display name and the resolved Charset, and the adapter's two view methods
 * show that name in the closed spinner and in its drop-down.
 */
package com.velvatra.esfile.fileexplorer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvatra.esfile.fileexplorer.R;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CharsetAdapter extends ArrayAdapter<CharsetAdapter.CharsetItem> {

    public static class CharsetItem {
         String name;
         Charset charset;

         CharsetItem(String name) {
             this.name = name;
             // Charset.forName throws UnsupportedCharsetException for names the platform lacks;
             // getCharsetItems catches it to skip those entries.
             this.charset = Charset.forName(name);
         }

         public static CharsetItem fromName(String charset) {
             return new CharsetItem(charset);
         }

         public static CharsetItem automatic(Context context) {
             return new CharsetItem(context);
         }

         /**
          * Returns the Charset's canonical name rather than the listed name, and null for the
          * automatic item.
          */
         public String getCharsetName() {
             if (charset == null) {
                 return null;
             } else {
                 return charset.name();
             }
         }

         @Override
         public final boolean equals(Object obj) {
             if (!(obj instanceof CharsetItem)) return false;
             if (this == obj) return true;
             // Named items compare by Charset, so an alias and its canonical name are equal, such
             // as "UTF8" and "UTF-8". The automatic item compares by its label, and a named item
             // is never equal to it, since charset.equals(null) is false.
             if (charset != null) {
                 return charset.equals(((CharsetItem)obj).charset);
             } else {
                 return name.equals(((CharsetItem)obj).name);
             }
         }

         CharsetItem(Context context) {
             this.name = context.getString(R.string.automatic);
             this.charset = null;
         }
    }

    private static List<String> CHARSETS = Arrays.asList(
            "UTF-8",
            "UTF-16",
            "UTF-16BE",
            "UTF-16LE",
            "GBK",
            "EUC-KR",
            "EUC-JP",
            "Shift_JIS",
            "BIG5",
            "ISO-8859-1",
            "ISO-8859-2",
            "ISO-8859-3",
            "ISO-8859-4",
            "ISO-8859-5",
            "ISO-8859-6",
            "ISO-8859-7",
            "ISO-8859-8",
            "ISO-8859-9",
            "ISO-8859-10",
            "ISO-8859-11",
            "ISO-8859-13",
            "ISO-8859-14",
            "ISO-8859-15",
            "WINDOWS-1250",
            "WINDOWS-1251",
            "WINDOWS-1252",
            "WINDOWS-1253",
            "WINDOWS-1254",
            "WINDOWS-1255",
            "WINDOWS-1256",
            "WINDOWS-1257",
            "WINDOWS-1258"
    );

    public CharsetAdapter(Context context) {
        // Resource id 0 is passed because both getView and getDropDownView are overridden and
        // never inflate through ArrayAdapter.
        super(context, 0, getCharsetItems(context));
    }

    public static List<CharsetItem> getCharsetItems(Context context) {
        List<CharsetItem> items = new ArrayList<>();
        for (String cs : CHARSETS) {
            try {
                items.add(CharsetItem.fromName(cs));
            } catch (UnsupportedCharsetException e) {
                // ignore
            }
        }
        // Added after the loop at index 0, so the automatic entry is first no matter how many
        // charsets were skipped.
        items.add(0, CharsetItem.automatic(context));
        return items;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView textView;
            // Recycled rows are reused as they are; only their text is replaced.
            if (convertView == null) {
            textView = (TextView)LayoutInflater
                    .from(getContext())
                    .inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        } else {
            textView = (TextView)convertView;
        }
        textView.setText(getItem(position).name);

        return textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            textView = (TextView)LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.view_charset_encoding, parent, false);
        } else {
            textView = (TextView)convertView;
        }
        textView.setText(getItem(position).name);

        return textView;
    }
}
