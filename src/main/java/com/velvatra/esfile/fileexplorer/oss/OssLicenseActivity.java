/*
 * Shows the licenses from OssLicenses.getLicenses() as a list of project names. Tapping a row
 * builds a LicenseDialogFragment for that License and shows it through DisplayUtils.showDialog.
 * The fragment carries the name and URL in its arguments Bundle under "PROJECT" and "URL" and
 * reads them back in loadArguments. createDialog then uses the name as the title and the URL as
 * the text. Tapping that text opens the URL with an ACTION_VIEW intent; if it cannot be started, a
 * toast is shown instead.
 */
package com.velvatra.esfile.fileexplorer.oss;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.velvatra.esfile.fileexplorer.OssLicenses;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.dialog.BaseDialogFragment;

import java.util.List;

public class OssLicenseActivity extends AppCompatActivity {

    private static class LicenseAdapter extends ArrayAdapter<License> {

        /**
         * Resource id 0 is passed because getView below builds every row itself and never uses
         * ArrayAdapter's own row layout.
         */
        LicenseAdapter(Context context, List<License> licenses) {
            super(context, 0, licenses);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on each call and shows only the project name; the URL stays
            // in the License for the dialog.
            View layout = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_oss_license, null, false);
            TextView textView = (TextView) layout.findViewById(R.id.license);
            License license = getItem(position);
            textView.setText(license.projectName);
            return layout;
        }
    }

    public static class LicenseDialogFragment extends BaseDialogFragment {

        private String projectName;
        private String url;

        /**
         * Stores the values as fragment arguments rather than fields, so they survive the system
         * recreating the fragment; loadArguments must read the same two keys.
         */
        static LicenseDialogFragment newInstance(License license) {
            LicenseDialogFragment dialogFragment = new LicenseDialogFragment();
            Bundle args = new Bundle();
            args.putString("PROJECT", license.projectName);
            args.putString("URL", license.url);
            dialogFragment.setArguments(args);
            return dialogFragment;
        }

        @Override
        public void loadArguments() {
            super.loadArguments();
            Bundle args = getArguments();
            // Without arguments the fields keep their previous values, which are null on a new
            // fragment.
            if (args != null) {
                url = args.getString("URL");
                projectName = args.getString("PROJECT");
            }
        }

        @Override
        public Dialog createDialog() {
            final Context context = getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final View layout = inflater.inflate(R.layout.dialog_oss_project, null, false);
            final TextView textView = (TextView) layout.findViewById(R.id.text);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getContext() is null once the fragment is detached, so the click is ignored
                    // then.
                    Context context = getContext();
                    if (context == null) {
                        return;
                    }
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException | SecurityException e) {
                        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.setTitle(projectName);
            // Linkify marks web URLs in the text as link spans; opening the link is done by the
            // click listener set on the whole text view above.
            SpannableString span = new SpannableString(url);
            Linkify.addLinks(span, Linkify.WEB_URLS);
            textView.setText(span);
            builder.setView(layout);
            builder.setCancelable(true);
            // The listener does nothing, because AlertDialog buttons dismiss the dialog on click,
            // so OK just closes it.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return builder.create();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oss_license);
        final ListView listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the License back from the adapter by position: the same object the tapped
                // row was built from.
                License license = (License) parent.getAdapter().getItem(position);
                showLicenseDialog(license);
            }
        });
        listView.setAdapter(new LicenseAdapter(this, OssLicenses.getLicenses()));
    }

    private void showLicenseDialog(License license) {
        LicenseDialogFragment dialogFragment = LicenseDialogFragment.newInstance(license);
        // Shown through the activity's support fragment manager under the tag "OSS".
        DisplayUtils.showDialog(this.getSupportFragmentManager(), dialogFragment, "OSS", true);
    }
}
