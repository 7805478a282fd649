/*
 * Lists ad partners and their privacy-policy links in an expandable list. buildPartnerList fills
 * two fixed top-level groups and a map from each group's company name to its child partners. The
 * first group's children come from the consent helper's ad providers; the second group holds one
 * fixed entry. PartnerAdapter finds a group's children by looking up that group's company name in
 * the map, and every row carries a button that opens its URL in a viewer activity.
 */
package com.velvatra.esfile.fileexplorer.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.dialog.ConfirmOnceListener;
import com.google.ads.consent.AdProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartnersDialogFragment extends DialogFragment {
    List<Partner> partners;
    Map<String, List<Partner>> partnersByGroup;

    /**
     * The map keys must match the group company strings exactly; a group whose name has no key
     * would make the adapter's children lookup fail on null.
     */
    private void buildPartnerList() {
        partners = new ArrayList<>();
        partners.add(new Partner("Google", "https://www.google.com/about/company/user-consent-policy.html"));
        partners.add(new Partner("MoPub (Twitter)", "https://www.mopub.com/legal/privacy/"));

        List<Partner> googlePartners = new ArrayList<>();
        // The provider list is whatever the consent SDK currently holds, so an empty list leaves
        // the first group with no children to expand.
        List<AdProvider> adProviders = GdprConsentHelper.getInstance().getAdProviders();
        for (AdProvider adProvider : adProviders) {
            googlePartners.add(new Partner(adProvider.getName(), adProvider.getPrivacyPolicyUrlString()));
        }

        partnersByGroup = new HashMap<>();
        partnersByGroup.put("Google", googlePartners);

        List<Partner> mopubPartners = new ArrayList<>();
        mopubPartners.add(new Partner("MoPub Partners", "https://www.mopub.com/legal/partners/"));
        partnersByGroup.put("MoPub (Twitter)", mopubPartners);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        // The lists are rebuilt on every dialog creation, including after recreation, so the
        // adapter reads the provider list as it is at that moment.
        buildPartnerList();

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_gdpr_partners, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_partners_title);
        ExpandableListView list = (ExpandableListView) view.findViewById(R.id.list);
        list.setAdapter(new PartnerAdapter(activity, partners, partnersByGroup));
        // The listener body is empty; pressing OK only closes the dialog, which the AlertDialog
        // button does on its own.
        builder.setPositiveButton(android.R.string.ok, new ConfirmOnceListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
            }
        });
        builder.setView(view);
        // Cancelling with the back button and by touching outside are both enabled, on the
        // fragment and on the dialog.
        setCancelable(true);

        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Adapts the group list and child map to ExpandableListView; group and child ids are plain
     * positions, which is why hasStableIds returns false.
     */
    private static class PartnerAdapter extends BaseExpandableListAdapter {
        Context context;
        List<Partner> groups;
        Map<String, List<Partner>> childrenByGroup;

        PartnerAdapter(Context context, List<Partner> groups, Map<String, List<Partner>> childrenByGroup) {
            this.context = context;
            this.groups = groups;
            this.childrenByGroup = childrenByGroup;
        }

        private Context getContext() {
            return context;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Partner g = (Partner) getGroup(groupPosition);
            // The group's company name selects the child list, e.g. group 1 maps to its one-entry
            // list, so only childPosition 0 is valid there.
            return childrenByGroup.get(g.company).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // A new row is inflated on each call and convertView is not reused.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_gdpr_partner, null, false);
            final Partner p = (Partner) getChild(groupPosition, childPosition);
            ((TextView) view.findViewById(R.id.company)).setText(p.company);
            view.findViewById(R.id.open_url).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(p.url));
                    // Starting the viewer can throw, for example when no activity handles the URL;
                    // any exception is dropped and the tap does nothing.
                    try {
                        getContext().startActivity(intent);
                    } catch (Exception ignored) {
                    }
                }
            });
            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            Partner g = (Partner) getGroup(groupPosition);
            return childrenByGroup.get(g.company).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Group rows also get an open-URL button for the group's own policy link; tapping the
            // rest of the row still expands or collapses it.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_gdpr_group, null, false);
            final Partner p = (Partner) getGroup(groupPosition);
            ((TextView) view.findViewById(R.id.company)).setText(p.company);
            view.findViewById(R.id.open_url).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(p.url));
                    try {
                        getContext().startActivity(intent);
                    } catch (Exception ignored) {
                    }
                }
            });
            return view;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows are not selectable; only their URL button reacts.
            return false;
        }
    }

    /**
     * company is both the display text and, for groups, the key into the children map.
     */
    private static class Partner {
        String company;
        String url;

        private Partner(String company, String url) {
            this.company = company;
            this.url = url;
        }
    }
}
