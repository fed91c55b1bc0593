/*
 * Shows a tabbed chooser of share targets. Each ShareType added through addShareType becomes one
 * tab of a FragmentTabHost and one page of a ViewPager, and listeners keep the two in step. Each
 * page is a ShareListFragment listing the activities that accept ACTION_SEND, or
 * ACTION_SEND_MULTIPLE, for the type's MIME types. createDialogBuilder returns null, so the base
 * class uses the platform dialog and builds the content in onCreateView. Tapping a row stores
 * usage ranks in shared preferences, which reorder the targets next time, and passes the current
 * tab tag, the formats and the chosen target to onShareTargetSelected.
 */
package com.alvizo.sharpscan.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvizo.sharpscan.SharpScanApp;
import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.IScanDocExport.ExportFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ShareDialogFragment extends BaseDialogFragment {

    /**
     * Each row shows the target's icon, label and package name. A ViewHolder kept in the row's tag
     * saves the findViewById calls when a row view is reused.
     */
    private static class ResolveInfoAdapter extends ArrayAdapter<ResolveInfo> {

        public ResolveInfoAdapter(Context context, List<ResolveInfo> infos) {
            super(context, R.layout.list_row_share, infos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.list_row_share, null);
                holder = new ViewHolder();
                holder.icon = (ImageView)convertView.findViewById(android.R.id.icon);
                holder.label = (TextView)convertView.findViewById(android.R.id.text1);
                holder.subtitle = (TextView)convertView.findViewById(android.R.id.text2);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            ResolveInfo registered = getItem(position);
            PackageManager pm = getContext().getPackageManager();

            // Icon and label are loaded from the PackageManager each time a row is bound.
            holder.icon.setImageDrawable(registered.loadIcon(pm));
            holder.label.setText(registered.loadLabel(pm));
            holder.subtitle.setText(registered.activityInfo.packageName);

            return convertView;
        }
    }

    private static class ViewHolder {
        public ImageView icon;
        public TextView label;
        public TextView subtitle;
    }

    /**
     * Copies the public fields of a resolved activity into a new object. queryTargets then changes
     * preferredOrder on these copies, not on the objects the PackageManager returned.
     */
    private static class ResolveInfo16 extends ResolveInfo {
        public static final Creator<ResolveInfo16> CREATOR = new Creator<ResolveInfo16>() {
            @Override
            public ResolveInfo16 createFromParcel(Parcel source) {
                return new ResolveInfo16(source);
            }

            @Override
            public ResolveInfo16[] newArray(int size) {
                return new ResolveInfo16[size];
            }
        };

        public ResolveInfo16(ResolveInfo r) {
            this.activityInfo = r.activityInfo;
            this.serviceInfo = r.serviceInfo;
            this.filter = r.filter;
            this.priority = r.priority;
            this.preferredOrder = r.preferredOrder;
            this.match = r.match;
            this.specificIndex = r.specificIndex;
            this.labelRes = r.labelRes;
            this.nonLocalizedLabel = r.nonLocalizedLabel;
            this.icon = r.icon;
            this.resolvePackageName = r.resolvePackageName;
        }

        protected ResolveInfo16(Parcel in) {
            // don't support at this moment
            throw new IllegalStateException("Not implemented");
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // don't support at this moment
            throw new IllegalStateException("Not implemented");
        }
    }

    /**
     * Describes one tab: its tag, title, MIME types and export formats. Only these four are
     * parceled; resolveInfos and usageCounts are rebuilt by queryTargets.
     */
    private static class ShareType implements Parcelable {
        public static final Creator<ShareType> CREATOR = new Creator<ShareType>() {
            @Override
            public ShareType createFromParcel(Parcel source) {
                return new ShareType(source);
            }

            @Override
            public ShareType[] newArray(int size) {
                return new ShareType[size];
            }
        };

        public String title;
        public String[] types;
        public String tag;
        public ExportFormat[] formats;
        private List<ResolveInfo> resolveInfos;
        private HashMap<String, Integer> usageCounts;
        protected final SharpScanApp app = SharpScanApp.getInstance();

        private ShareType(Parcel in) {
            title = in.readString();
            // The count that writeToParcel writes first sizes the array that readStringArray
            // fills, so both methods must keep the same field order.
            int count = in.readInt();
            types = new String[count];
            in.readStringArray(types);
            tag = in.readString();
            formats = in.createTypedArray(ExportFormat.CREATOR);
        }

        public ShareType(String tag, String title, ExportFormat[] formats, String[] types) {
            this.tag = tag;
            this.title = title;
            this.types = types;
            // Stores a copy of the array, so later writes to the caller's array do not reach this
            // tab. Null formats stay null, which makes hasMultipleFormats false.
            if (formats != null) {
                this.formats = Arrays.copyOf(formats, formats.length);
            }
        }

        public boolean hasMultipleFormats() {
            return formats != null && formats.length > 1;
        }

        /**
         * queryTargets must run first, since it creates usageCounts. The key is the same
         * package/class string stored in preferences.
         */
        public void recordUsage(ResolveInfo info) {
            if (this.usageCounts == null) {
                throw new IllegalStateException("Resolve list doesn't ready");
            }

            String key = componentKey(info);
            Integer count = this.usageCounts.get(key);
            if (count == null) {
                count = 0;
            }
            this.usageCounts.put(key, ++count);

            // Compresses ranks. Entries are sorted by ascending count and renumbered, so values
            // stay at most the number of entries and keep their order. Example: a=1, b=5, c=9;
            // choosing b makes b=6, and the result is a=1, b=2, c=3. A rank rises only while it is
            // below the stored count, so zeros stay 0. On a tie the chosen entry ranks higher, so it
            // moves up past the one it has caught up with.
            List<Map.Entry<String, Integer>> list = new LinkedList(this.usageCounts.entrySet());

            Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
                @Override
                public int compare(Map.Entry<String, Integer> lhs, Map.Entry<String, Integer> rhs) {
                    final int order = compareInts(lhs.getValue(), rhs.getValue());
                    return order != 0 ? order : key.equals(lhs.getKey()) ? 1 : key.equals(rhs.getKey()) ? -1 : 0;
                }
            });

            for (int i = 0, pos = 0; i < list.size(); i++) {
                Map.Entry<String, Integer> entry = list.get(i);
                if (pos < entry.getValue()) {
                    ++pos;
                }
                this.usageCounts.put(entry.getKey(), pos);
            }

            for (Iterator<Map.Entry<String, Integer>> itr = this.usageCounts.entrySet().iterator(); itr.hasNext(); ) {
                Map.Entry<String, Integer> entry = itr.next();
                if (entry.getValue() == 0) {
                    itr.remove();
                }
            }

            // The ranks are stored as a JSON object mapping component key to rank. Any exception
            // is swallowed, so a failed save leaves the earlier value and the click still goes
            // through.
            SharedPreferences.Editor edit = app.editPrefs();
            try {
                JSONObject json = new JSONObject(this.usageCounts);
                String str = json.toString();
                edit.remove("shares-preferred").commit();
                edit.putString("shares-preferred", str);
                edit.apply();
            }
            catch (Exception e) {
            }
        }

        /**
         * The first call resolves and caches the list, and later calls return the same list
         * unchanged. The first MIME type fills the list, and each later type keeps only the
         * components that also resolve for it. For example, with image/jpeg and application/pdf,
         * an app that only handles JPEG is dropped. Saved ranks are then merged in, copied to
         * preferredOrder, and the list is sorted.
         */
        public List<ResolveInfo> queryTargets(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("context is null");
            }

            if (this.resolveInfos != null) {
                return this.resolveInfos;
            }

            for (String type : this.types) {
                // A tab offering more than one format shares several files, so it queries with
                // ACTION_SEND_MULTIPLE.
                Intent shareIntent = new Intent(hasMultipleFormats() ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
                shareIntent.setType(type);

                // MATCH_DEFAULT_ONLY limits the results to activities that accept
                // CATEGORY_DEFAULT, as startActivity requires.
                List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

                if (this.resolveInfos == null) {
                    this.resolveInfos = new ArrayList<ResolveInfo>(infos.size());
                    this.usageCounts = new HashMap<String, Integer>();

                    for (ResolveInfo info : infos) {
                        this.resolveInfos.add(new ResolveInfo16(info));
                    }
                }
                else {
                    // i advances only when an entry is kept, because remove(i) shifts the next
                    // entry into slot i.
                    for (int i = 0; i < this.resolveInfos.size();) {
                        String key = componentKey(this.resolveInfos.get(i));
                        boolean exists = false;
                        for (int j = 0; j < infos.size(); j++) {
                            if (key.equals(componentKey(infos.get(j)))) {
                                exists = true;
                                break;
                            }
                        }

                        if (!exists) {
                            this.resolveInfos.remove(i);
                            this.usageCounts.remove(key);
                        }
                        else {
                            ++i;
                        }
                    }
                }
            }

            // If the stored value is missing or cannot be parsed, the catch leaves usageCounts as
            // it is. A value that is not an Integer ends the merge at that key.
            SharedPreferences prefs = app.getPrefs();
            try {
                String json = prefs.getString("shares-preferred", null);
                JSONObject object = new JSONObject(json);
                Iterator<String> itr = object.keys();

                while (itr.hasNext()) {
                    String key = itr.next();
                    Integer pos = (Integer)object.get(key);
                    this.usageCounts.put(key, pos);
                }
            }
            catch (Exception e) {
            }

            // Only a positive rank overrides preferredOrder. Targets never chosen keep the value
            // the PackageManager gave them.
            for (ResolveInfo info : this.resolveInfos) {
                String key = componentKey(info);
                Integer count = this.usageCounts.get(key);
                if (count != null && count > 0) {
                    info.preferredOrder = count;
                }
            }

            // Sorts by preferredOrder in descending order, so the highest rank comes first; with
            // a=1 and b=2, b is listed before a. Collections.sort is stable, so ties keep their
            // query order.
            Collections.sort(this.resolveInfos, new Comparator<ResolveInfo>() {
                @Override
                public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                    return compareInts(rhs.preferredOrder, lhs.preferredOrder);
                }
            });

            return this.resolveInfos;
        }

        /**
         * Flattened as package/class, which is also the key format stored under
         * "shares-preferred".
         */
        private static String componentKey(ResolveInfo info) {
            return new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name).flattenToString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeInt(types.length);
            dest.writeStringArray(types);
            dest.writeString(tag);
            dest.writeTypedArray(formats, 0);
        }

        /**
         * Returns -1, 0 or 1 by direct comparison, so no subtraction can overflow.
         */
        private static int compareInts(int x, int y) {
            return (x < y) ? -1 : ((x == y) ? 0 : 1);
        }
    };

    /**
     * One pager page listing the targets of the ShareType passed in its arguments under "items".
     */
    public static class ShareListFragment extends ListFragment {

        protected final SharpScanApp sharpScanApp = SharpScanApp.getInstance();
        private ShareType shareType;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Context context = null;
            // Inside a BaseDialogFragment, the list uses the dialog's context, so rows inflate
            // with the dialog theme; otherwise it uses the activity.
            Fragment fragment = getParentFragment();
            if (fragment instanceof BaseDialogFragment) {
                context = ((BaseDialogFragment)fragment).getDialogContext();
            }
            else {
                context = getActivity();
            }

            this.shareType = getArguments().getParcelable("items");

            // infos stays null when no ShareType argument was given.
            List<ResolveInfo> infos = null;
            if (this.shareType != null) {
                infos = this.shareType.queryTargets(context);
            }

            setListAdapter(new ResolveInfoAdapter(context, infos));
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            ResolveInfo registered = (ResolveInfo)getListAdapter().getItem(position);
            if (this.shareType != null) {
                // Records the choice before forwarding it, so the ranks are saved even if the
                // handler leaves the dialog.
                this.shareType.recordUsage(registered);
            }

            Fragment fragment = getParentFragment();
            // Climbs at most one extra level, to cover a page whose direct parent is some other
            // fragment.
            if (fragment != null && !(fragment instanceof ShareDialogFragment)) {
                fragment = fragment.getParentFragment();
            }

            if (fragment == null) {
                throw new IllegalStateException("Cannot find ShareDialogFragment in a parent stack");
            }

            ShareDialogFragment shareDialog = (ShareDialogFragment)fragment;
            // The tag comes from the tab host, which the pager keeps on the same position as the
            // visible page.
            String tag = shareDialog.tabHost.getCurrentTabTag();
            ExportFormat[] formats = null;
            if (this.shareType != null) {
                formats = this.shareType.formats;
            }
            // With the export-source box checked, every format gets sizeBytes 1, on copies, so the
            // ShareType and the caller keep their formats for the next share.
            if (formats != null && shareDialog.exportSource) {
                ExportFormat[] fmt = formats = formats.clone();
                for (int i = 0, cnt = fmt.length; i < cnt; i++) {
                    fmt[i] = new ExportFormat(fmt[i]);
                    fmt[i].sizeBytes = 1;
                }
            }

            shareDialog.onShareTargetSelected(tag, formats, registered);
        }
    }

    /**
     * Creates one ShareListFragment per ShareType only when first requested, and caches it by
     * position.
     */
    private class ShareTabsAdapter extends FragmentPagerAdapter {
        private final ArrayList<ShareListFragment> fragments;
        private Fragment parentFragment;
        private List<ShareType> shareTypes;

        public ShareTabsAdapter(Fragment parentFragment, FragmentManager fm, List<ShareType> shareTypes) {
            super(fm);
            this.parentFragment = parentFragment;
            this.shareTypes = shareTypes;
            this.fragments = new ArrayList<ShareListFragment>(shareTypes.size());
            // The list is filled with nulls so that get and set by index work before any page has
            // been created.
            for (int i = 0; i < shareTypes.size(); i++) {
                this.fragments.add(i, null);
            }
        }

        @Override
        public Fragment getItem(int position) {
            ShareListFragment fragment = this.fragments.get(position);
            if (fragment == null) {
                fragment = new ShareListFragment();
                ShareType type = this.shareTypes.get(position);
                Bundle args = new Bundle();
                args.putParcelable("items", type);
                fragment.setArguments(args);
                this.fragments.set(position, fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return this.shareTypes.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.shareTypes.get(position).title;
        }
    }

    /**
     * Must be filled through addShareType before the dialog builds its content, because
     * setupContent creates one tab and one page per entry.
     */
    private ArrayList<ShareType> shareTypes = new ArrayList<ShareType>();
    private ViewPager pager;
    private ShareTabsAdapter tabsAdapter;
    /**
     * Mirrors the checkbox, and is read by ShareListFragment when a target is tapped.
     */
    private boolean exportSource;
    private CheckBox exportSourceCheckBox;
    private FragmentTabHost tabHost;

    public void addShareType(String tag, String title, ExportFormat[] formats, String[] types) {
        this.shareTypes.add(new ShareType(tag, title, formats, types));
    }

    public boolean hasShareTypes() {
        return !this.shareTypes.isEmpty();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.dialog_share, container, false);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState, View content, AlertDialog.Builder builder) {
        // After recreation, the saved list replaces the field, so tabs and pages are rebuilt from
        // the saved configuration.
        if (savedInstanceState != null) {
            this.shareTypes = savedInstanceState.getParcelableArrayList("share");
        }

        this.exportSourceCheckBox = (CheckBox)content.findViewById(R.id.share_export_source);
        this.exportSourceCheckBox.setChecked(this.exportSource);
        this.exportSourceCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ShareDialogFragment.this.exportSource = isChecked;
        });

        this.tabHost = (FragmentTabHost)content.findViewById(R.id.share_tabs);
        // getDialogContext needs the dialog to exist, which holds because this method runs from
        // onCreateView on the platform dialog path.
        this.tabHost.setup(getDialogContext(), getChildFragmentManager());
        for (ShareType type : this.shareTypes) {
            // Tabs serve only as indicators and hold a plain Fragment with no arguments. The lists
            // themselves live in the pager.
            this.tabHost.addTab(
                this.tabHost.newTabSpec(type.tag).setIndicator(type.title),
                Fragment.class, null
            );
        }

        this.tabsAdapter = new ShareTabsAdapter(this, getChildFragmentManager(), this.shareTypes);
        this.pager = (ViewPager)content.findViewById(R.id.share_pager);
        this.pager.setAdapter(this.tabsAdapter);
        // Swiping the pager selects the matching tab, and the tab listener below moves the pager
        // when a tab is chosen. Together they keep both at the same index.
        this.pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ShareDialogFragment.this.tabHost.setCurrentTab(position);
            }
        });

        this.tabHost.setOnTabChangedListener(tabId -> {
            int pos = ShareDialogFragment.this.tabHost.getCurrentTab();
            ShareDialogFragment.this.pager.setCurrentItem(pos);

            // Each tab change stores its tag, so the next dialog opens on the last tab used.
            SharedPreferences.Editor editor = app.editPrefs();
            editor.putString("share-page-tag", tabId);
            editor.apply();
        });

        SharedPreferences prefs = this.app.getPrefs();
        String tag = prefs.getString("share-page-tag", "");
        // Restores the last tab used; the tab change listener then moves the pager to match.
        this.tabHost.setCurrentTabByTag(tag);
    }

    /**
     * Hook for subclasses, and empty here. exformats is null when the ShareType had no formats;
     * when export-source is checked it holds copies with sizeBytes set to 1.
     */
    protected void onShareTargetSelected(String shareTag, ExportFormat[] exformats, ResolveInfo resolveInfo) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only each ShareType's parceled configuration. Resolved targets and ranks are
        // queried again after restore.
        outState.putParcelableArrayList("share", this.shareTypes);
    }

    @Override
    protected AlertDialog.Builder createDialogBuilder() {
        return null;
    }
}
