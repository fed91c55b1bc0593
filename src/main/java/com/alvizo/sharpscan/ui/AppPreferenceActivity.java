/*
 * Hosts the app's settings screen. createIntent puts a preferences file name in the launch intent,
 * onCreate passes it to a SettingsFragment as an argument on first creation, and the fragment
 * loads R.xml.preferences into that file. The fragment wires the help entries to the static
 * helpers below: the FAQ web page, the support message, the store page and an about dialog. It
 * also registers a listener with the activity's session that either removes the ads category or
 * makes the remove-ads entry call session.startRemoveAds. The listener is added in
 * onCreatePreferences and removed in onDestroy, and activity results reach the session before the
 * base class.
 */
package com.alvizo.sharpscan.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MenuItem;

import com.alvizo.sharpscan.ResultListener;
import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.util.Utils;
import com.alvizo.sharpscan.widget.AlertDialogFragmentBuilder;
import com.alvizo.sharpscan.widget.preference.StyledPreferenceFragment;

public class AppPreferenceActivity extends BaseActivity {

    @Override
    protected ActivityConfig createConfig() {
        ActivityConfig config = new ActivityConfig();
        // No layout resource is set; the settings fragment is added straight to
        // android.R.id.content instead.
        config.layoutRes = 0;
        return config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation; after recreation the fragment manager
        // brings back the retained one, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            final Bundle args = new Bundle();
            // A missing extra yields null here, which makes the fragment keep the preference
            // manager's default file.
            args.putString("PREFERENCES_NAME", getIntent().getStringExtra("PREFERENCES_NAME"));
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            SettingsFragment fragment = new SettingsFragment();
            fragment.setArguments(args);
            transaction.add(android.R.id.content, fragment);

            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The session gets the first chance at every result; the base class sees only results the
        // session reports as not handled.
        if (!session.onActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The name given here picks the SharedPreferences file that the settings screen reads and
     * writes.
     */
    public static Intent createIntent(Context context, String prefsName) {
        Intent intent = new Intent(context, AppPreferenceActivity.class);
        intent.putExtra("PREFERENCES_NAME", prefsName);
        return intent;
    }

    public static class SettingsFragment extends StyledPreferenceFragment {

        /**
         * Refers to the hosting activity; its session is used to register and unregister
         * removeAdsListener.
         */
        private AppPreferenceActivity activity;
        private PreferenceCategory mainCategory;
        private PreferenceCategory adsCategory;
        private Preference removeAdsPreference;
        private Preference faqPreference;
        private Preference supportPreference;
        private Preference rateUsPreference;
        private Preference aboutPreference;

        /**
         * A retained fragment is attached again to each new activity, so it follows the live one.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The cast fails with ClassCastException if the fragment is attached to any other
            // activity type.
            this.activity = (AppPreferenceActivity) context;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate, so onCreatePreferences can reach activity.session.
            this.activity = (AppPreferenceActivity) getActivity();
            super.onCreate(savedInstanceState);
            // Retaining is switched on only once; a retained instance keeps the flag across
            // recreation.
            if (savedInstanceState == null) {
                setRetainInstance(true);
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            super.onCreatePreferences(savedInstanceState, rootKey);
            final Bundle args = getArguments();
            if (args != null) {
                final String prefsName = args.getString("PREFERENCES_NAME");
                // The file name and MODE_PRIVATE must be set before addPreferencesFromResource so
                // the inflated preferences bind to that file.
                if (prefsName != null) {
                    final PreferenceManager prefManager = getPreferenceManager();
                    prefManager.setSharedPreferencesName(prefsName);
                    prefManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

                }
            }
            addPreferencesFromResource(R.xml.preferences);

            this.mainCategory = (PreferenceCategory) findPreference("Prefs.Category.Main");
            this.adsCategory = (PreferenceCategory) findPreference("Prefs.Category.Ads");
            // The session listener is registered only when the layout has a remove-ads entry;
            // onDestroy removes it either way.
            if ((this.removeAdsPreference = findPreference("Prefs.Ads.RemoveAds")) != null) {
                this.activity.session.addResultListener(this.removeAdsListener);
            }
            if ((this.faqPreference = findPreference("Prefs.Help.FAQ")) != null) {
                this.faqPreference.setOnPreferenceClickListener(preference -> {
                    final Intent intent = new Intent(getContext(), WebViewActivity.class);
                    intent.setData(Uri.parse(getString(R.string.help_faq_url)));
                    startActivity(intent);
                    return true;
                });
            }
            if ((this.supportPreference = findPreference("Prefs.Help.Support")) != null) {
                this.supportPreference.setOnPreferenceClickListener(preference -> {
                    AppPreferenceActivity.sendSupportEmail(getContext());
                    return true;
                });
            }
            if ((this.rateUsPreference = findPreference("Prefs.Help.Rate_Us")) != null) {
                if (AppPreferenceActivity.isMarketAvailable()) {
                    this.rateUsPreference.setOnPreferenceClickListener(preference -> {
                        AppPreferenceActivity.openPlayStore(getActivity());
                        return true;
                    });
                }
                else {
                    // Without a store the entry is disabled, hidden and dropped, so no click
                    // handler is ever attached to it.
                    this.rateUsPreference.setShouldDisableView(true);
                    this.rateUsPreference.setEnabled(false);
                    this.rateUsPreference.setVisible(false);
                    this.rateUsPreference = null;
                }
            }
            if ((this.aboutPreference = findPreference("Prefs.Help.About")) != null) {
                this.aboutPreference.setOnPreferenceClickListener(preference -> {
                    // The listener looks the package up by its own name, so NameNotFoundException
                    // is not expected; if it is thrown, no dialog appears but the click is still
                    // reported as handled.
                    try {
                        final Context context = getActivity();
                        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        ApplicationInfo application = context.getApplicationInfo();
                        // The about text is an HTML format string filled with the version name,
                        // the version code and a fixed string, then turned into a Spanned for the
                        // dialog.
                        final Spanned message = Html.fromHtml(String.format(getContext().getString(R.string.prefs_about_message),
                                info.versionName, info.versionCode, "e0ce6d9"));
                        final AlertDialogFragmentBuilder builder = new AlertDialogFragmentBuilder();
                        builder.setTitleId(R.string.prefs_about_title);
                        builder.setIconId(application.icon);
                        builder.setMessage(message);
                        builder.setButton(0, R.string.button_ok, new AlertDialogFragmentBuilder.DismissListener());
                        // Shown through the activity's fragment manager under the tag "about".
                        builder.show(getActivity().getSupportFragmentManager(), "about");
                    } catch (PackageManager.NameNotFoundException e) {
                        // Ignore
                    }
                    return true;
                });
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Unregistering here keeps the session from calling back into a destroyed fragment.
            this.activity.session.removeResultListener(this.removeAdsListener);
        }

        private final ResultListener removeAdsListener = new ResultListener() {
            @Override
            public void onResult(int purchase) {
                // Values below 2 (for example 0 or 1) remove the whole ads section; 2 or more
                // leave the entry and make a click start the session's remove-ads flow.
                if (purchase < 2) {
                    removeAdsSection();
                }
                else if (removeAdsPreference != null) {
                    removeAdsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            activity.session.startRemoveAds(activity);
                            return true;
                        }
                    });
                }
            }
        };

        private void removeAdsSection() {
            // Both references are nulled after removal, so a later call does nothing and the other
            // code that checks them for null skips the removed entries.
            if (adsCategory != null) {
                if (removeAdsPreference != null) {
                    adsCategory.removePreference(removeAdsPreference);
                    removeAdsPreference = null;
                }
                getPreferenceScreen().removePreference(adsCategory);
                adsCategory = null;
            }
        }
    }

    public static boolean isMarketAvailable() {
        return !TextUtils.isEmpty("market://details?id=") || !TextUtils.isEmpty("http://play.google.com/store/apps/details?id=");
    }

    public static void openPlayStore(Context context) {
        final String appPackage = context.getPackageName();
        try {
            Uri uri = Uri.parse("market://details?id=" + appPackage);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK allows starting from a non-activity context, and NO_HISTORY keeps the store
            // screen off the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // NEW_DOCUMENT exists from Lollipop on; older releases get CLEAR_WHEN_TASK_RESET
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            }
            // If no app handles the market: scheme, the catch opens the web store page for the
            // same package with a plain VIEW intent and no extra flags.
            context.startActivity(intent);
        } catch (final ActivityNotFoundException | NullPointerException exception) {
            // play market not installed
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackage)));
        }
    }

    public static void sendSupportEmail(Context context) {
        final String androidVersion = Utils.androidVersionName();
        // The device line is built from a format resource that takes manufacturer, brand, model,
        // brand again, release name, version name and SDK level, in that order.
        final String device = String.format(context.getString(R.string.help_support_device),
                Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.BRAND,
                Build.VERSION.RELEASE, androidVersion, Build.VERSION.SDK_INT);
        // The target URI comes from a string resource; the message subject and body go in as
        // intent extras.
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(context.getString(R.string.help_support_mail_to)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.help_support_subject));
        // The body is the template followed directly by the device line, so any separator has to
        // be in the template.
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.help_support_template) + device);
        context.startActivity(intent);
    }
}
