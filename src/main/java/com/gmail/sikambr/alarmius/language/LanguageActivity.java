package com.gmail.sikambr.alarmius.language;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.gmail.sikambr.alarmius.CustomActivity;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.Setup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Screen for choosing the app's language. The title shows the current choice, or "by default" when
 * no code is saved.
 */
public class LanguageActivity extends CustomActivity {
    public static final int LOCALE_LOADER_ID = 40;
    static final Locale RUSSIAN = new Locale("ru");
    private Locale currentLocale;

    /**
     * The builder is cleared and reused, so a loop over many locales needs only one. In debug or
     * demo builds the text is the locale code, its 12 or 24 hour setting, the name in Russian and
     * the name in its own language, joined by " - ". Otherwise it is only the name in its own
     * language.
     */
    public static String getLocaleName(Locale locale, StringBuilder stringBuilder) {
        stringBuilder.setLength(0);
        if (Setup.isDebug() || Setup.isDemo()) {
            stringBuilder.append(locale.toString());
            stringBuilder.append(" - ");
            stringBuilder.append(LanguageUtils.getMaxHours(locale));
            stringBuilder.append(" - ");
            stringBuilder.append(locale.getDisplayName(LanguageActivity.RUSSIAN));
            stringBuilder.append(" - ");
            stringBuilder.append(locale.getDisplayName(locale));
        } else {
            stringBuilder.append(locale.getDisplayName(locale));
        }
        return stringBuilder.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayHomeAsUp(R.drawable.action_language);
        currentLocale = LanguageUtils.getCurrentLocale();
        if (currentLocale == null) {
            setTitle(getTitle() + " - " + getString(R.string.by_default));
        } else {
            setTitle(getTitle() + " - " + getLocaleName(currentLocale, new StringBuilder()));
        }


        // The fragment is added only on first creation. After a configuration change the fragment
        // manager restores the existing one, and adding again would stack a second list.
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            LocalFragment list = new LocalFragment();
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, list).commit();
        }
    }

    /**
     * List of selectable languages with a {@link android.widget.SearchView} filter
     * in the action bar.
     */
    public static class LocalFragment extends ListFragment
            implements SearchView.OnQueryTextListener, SearchView.OnCloseListener,
            LoaderManager.LoaderCallbacks<List<LocaleWrapper>> {

        LocalAdapter mAdapter;
        // The SearchView for doing filtering.
        SearchView mSearchView;
        // If non-null, this is the current filter the user has provided.
        String mCurFilter;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Give some text to display if there is no data.  In a real
            // application this would come from a resource.
            setEmptyText("No languages");

            // We have a menu item to show in action bar.
            setHasOptionsMenu(true);

            // Create an empty adapter we will use to display the loaded data.
            mAdapter = new LocalAdapter(getActivity());
            setListAdapter(mAdapter);

            // Start out with a progress indicator.
            setListShown(false);

            // Prepare the loader.  Either re-connect with an existing one,
            // or start a new one.
            getLoaderManager().initLoader(0, null, this);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Place an action bar item for searching.
            MenuItem item = menu.add("Search");
            item.setIcon(android.R.drawable.ic_menu_search);
            // 9 is SHOW_AS_ACTION_IF_ROOM (1) combined with SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
            // (8).
            item.setShowAsAction(9);
            mSearchView = new MySearchView(getActivity());
            mSearchView.setOnQueryTextListener(this);
            mSearchView.setOnCloseListener(this);
            mSearchView.setIconifiedByDefault(true);
            item.setActionView(mSearchView);
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Called when the action bar search text has changed.  Update
            // the search filter of the adapter.
            mCurFilter = !TextUtils.isEmpty(newText) ? newText : null;
            mAdapter.getFilter().filter(mCurFilter);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Don't care about this.
            return true;
        }

        @Override
        public boolean onClose() {
            // Clearing with submit set to true goes through onQueryTextChange, which resets the
            // filter.
            if (!TextUtils.isEmpty(mSearchView.getQuery())) {
                mSearchView.setQuery(null, true);
            }
            return true;
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Picking an entry saves the choice and restarts the process. The "by default" entry
            // passes a null locale, which removes the saved code.
            LocaleWrapper locale=mAdapter.getItem(position);

            LanguageUtils.setCurrentLocaleCode(getActivity(), locale.mLocale);
        }

        @Override
        public Loader<List<LocaleWrapper>> onCreateLoader(int id, Bundle args) {
            return new LocalLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<LocaleWrapper>> loader, List<LocaleWrapper> data) {
            mAdapter.setData(data);
            // The list should now be shown.
            if (isResumed()) {
                // The list animates in only when the fragment is resumed. Before that it appears
                // without animation.
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<LocaleWrapper>> loader) {

            mAdapter.setData(null);
        }

        public static class MySearchView extends SearchView {
            // The normal SearchView doesn't clear its search text when collapsed, so we will do this for it.
            public MySearchView(Context context) {
                super(context);
            }

            @Override
            public void onActionViewCollapsed() {
                // The text is cleared before collapsing, so a reopened search starts empty.
                setQuery("", false);
                super.onActionViewCollapsed();
            }
        }
    }

    /**
     * Loads the locales for which the application has its own resources.
     */
    static class LocalLoader extends AsyncTaskLoader<List<LocaleWrapper>> {

        List<LocaleWrapper> mList;

        public LocalLoader(Context context) {
            super(context);
        }

        /**
         * A locale is listed only when its own R.string.locale_code equals its toString(). A
         * locale whose lookup falls back to another language's resources is left out. The "by
         * default" entry, with a null locale, is always added first.
         */
        @Override
        public List<LocaleWrapper> loadInBackground() {
            Locale[] locales;
            if (Setup.isDemo()) {
                locales = LanguageUtils.getDemoLocales();
            } else {
                locales = Locale.getAvailableLocales();
            }
            if (locales == null) {
                locales = new Locale[0];
            }

            Context ctxt = getContext();
            StringBuilder stringBuilder = new StringBuilder();

            Configuration conf = new Configuration();
            DisplayMetrics dm = new DisplayMetrics();
            AssetManager am = ctxt.getAssets();

            List<LocaleWrapper> entries = new ArrayList<LocaleWrapper>(locales.length);
            entries.add(new LocaleWrapper(null, ctxt.getString(R.string.by_default)));
            for (Locale locale : locales) {
                conf.locale = locale;
                // From API 17 each locale is looked up through a context of its own, so the app's
                // shared AssetManager keeps its configuration.
                Resources resources = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                        ? ctxt.createConfigurationContext(conf).getResources()
                        : new Resources(am, dm, conf);

                if (locale.toString().equals(resources.getString(R.string.locale_code))) {
                    entries.add(new LocaleWrapper(locale, LanguageActivity.getLocaleName(locale, stringBuilder)));
                }
            }
            // Sorting keeps "by default" at the top, because compareTo puts the null-locale entry
            // before all others.
            Collections.sort(entries);
            return entries;
        }

        /**
         * Called when there is new data to deliver to the client.  The
         * super class will take care of delivering it; the implementation
         * here just adds a little more logic.
         */
        @Override
        public void deliverResult(List<LocaleWrapper> entries) {
            if (isReset()) {
                // An async query came in while the loader is reset.  We
                // don't need the result.
                if (entries != null) {
                    onReleaseResources(entries);
                }
            }
            // mList keeps the latest result, so onStartLoading can deliver it again without a new
            // load.
            List<LocaleWrapper> oldEntries = mList;
            mList = entries;

            if (isStarted()) {
                // If the Loader is currently started, we can immediately
                // deliver its results.
                super.deliverResult(entries);
            }

            // At this point we can release the resources associated with
            // 'oldEntries' if needed; now that the new result is delivered we
            // know that it is no longer in use.
            if (oldEntries != null) {
                onReleaseResources(oldEntries);
            }
        }

        /**
         * Handles a request to start the Loader.
         */
        @Override
        protected void onStartLoading() {
            if (mList != null) {
                // If we currently have a result available, deliver it
                // immediately.
                deliverResult(mList);
            }

            if (mList == null) {
                // If the data is not currently available, start a load.
                forceLoad();
            }
        }

        /**
         * Handles a request to stop the Loader.
         */
        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        /**
         * Handles a request to cancel a load.
         */
        @Override
        public void onCanceled(List<LocaleWrapper> entries) {
            super.onCanceled(entries);

            // At this point we can release the resources associated with 'entries'
            // if needed.
            onReleaseResources(entries);
        }

        /**
         * Handles a request to completely reset the Loader.
         */
        @Override
        protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            // At this point we can release the resources associated with 'mList'
            // if needed.
            if (mList != null) {
                onReleaseResources(mList);
                mList = null;
            }

        }

        /**
         * Helper function to take care of releasing resources associated
         * with an actively loaded data set.
         */
        protected void onReleaseResources(List<LocaleWrapper> entries) {
            // For a simple List<> there is nothing to do.  For something
            // like a Cursor, we would close it here.
        }
    }

    /**
     * A custom ArrayAdapter used to display an array of LocaleWrapper objects.
     */
    static class LocalAdapter extends ArrayAdapter<LocaleWrapper> {

        public LocalAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1, android.R.id.text1);
        }

        public void setData(List<LocaleWrapper> data) {
            clear();
            if (data != null) {
                addAll(data);
            }
        }
    }

    /**
     * Pairs a locale with its list text. toString supplies the label shown by the adapter, and a
     * null locale marks the "by default" entry.
     */
    static class LocaleWrapper implements Comparable<LocaleWrapper> {

        final Locale mLocale;
        final String mDisplayText;

        LocaleWrapper(Locale locale, String displayText) {
            this.mLocale = locale;
            this.mDisplayText = displayText;
        }

        @Override
        public final String toString() {
            return mDisplayText;
        }

        @Override
        public int compareTo(LocaleWrapper another) {
            // The null entry sorts first. Release builds order the rest by display text, while
            // debug and demo builds order by locale code, so "en" comes before "zh_CN".
            if (mLocale == null) {//'by default'
                return -1;
            }
            if (another.mLocale == null) {//'by default'
                return 1;
            }
            if (Setup.isDebug() || Setup.isDemo()) {
                return mLocale.toString().compareTo(another.mLocale.toString());
            } else {
                return mDisplayText.compareTo(another.mDisplayText);
            }
        }
    }
}
