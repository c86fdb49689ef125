/*
 * Lets the user choose the app language from a fixed list of two locales, each shown with a radio
 * button. The list lives in a LanguageListFragment placed in the content view. The activity fills
 * it when the fragment calls onListActivityCreated, and marks the entry whose language matches the
 * engine's current locale. Choosing a row marks only that row, saves its language and country as
 * the engine locale, returns RESULT_OK and closes the activity.
 */
package se.selmerex.revival.ui;

import android.app.Activity;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Locale;

import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.core.Engine;

public class Language extends AppCompatActivity implements EventsListFragment.OnEventsListFragmentListener {

	private class LanguageInfo {
		private String name;
		private String language;
		private String country;
		private boolean selected;

		public LanguageInfo(String name, String language, String country, Locale locale) {
			this.name = name;
			this.language = language;
			this.country = country;
			// Only the language code is compared, so a current locale of sv with any country marks
			// Svenska as selected.
			this.selected = locale.getLanguage().equals(language);
		}

		public String getName() {
			return name;
		}

		public String getLanguage() {
			return language;
		}

		public String getCountry() {
			return country;
		}

		public boolean getSelected() {
			return selected;
		}

		/**
		 * Returns the new value; onListItemSelected uses it to find the chosen row.
		 */
		public boolean setSelected(boolean selected) {
			return this.selected = selected;
		}
	}

	private static class LanguageListAdapter extends ArrayAdapter<LanguageInfo> {

		private Activity context;
		private int languageRowId;
		private int selectedButtonId;
		private int labelId;

		public LanguageListAdapter(Activity context) {
			super(context, ResourceLocator.layout.get(context, "languagerow"));
			this.context = context;

			languageRowId = ResourceLocator.layout.get(context, "languagerow");
			selectedButtonId = ResourceLocator.id.get(context, "selectedButton");
			labelId = ResourceLocator.id.get(context, "label");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    View row;
		    LanguageInfo languageInfo = getItem(position);

		    row = convertView;
		    if (row == null) {
		        LayoutInflater inflater = context.getLayoutInflater();
		        row = inflater.inflate(languageRowId, null, false);
		    }

    	    // Both the label and the radio button are set on every call, so a recycled row shows
    	    // the current item.
    	    TextView labelView = (TextView) row.findViewById(labelId);
    	    labelView.setText(languageInfo.getName());

			RadioButton radioButtoListItem = (RadioButton) row.findViewById(selectedButtonId);
			radioButtoListItem.setChecked(languageInfo.getSelected());

			return row;
		}
	}

	/**
	 * The adapter is created in onCreateView, and add drops any item that arrives before then.
	 */
	public static class LanguageListFragment extends EventsListFragment {
		
		private LanguageListAdapter adapter = null;

		@Override   
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			adapter = new LanguageListAdapter(getActivity());
			setListAdapter(adapter);
			return super.onCreateView(inflater, container, savedInstanceState);
		}

		public void add(LanguageInfo languageInfo) {
			if (adapter != null) {
				adapter.add(languageInfo);
			}
		}
	}

	private LanguageListFragment languageListFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(ResourceLocator.getString(this, "language"));
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Reuses a fragment that is already in the content container, for example after the
		// activity is re-created, so a second one is not added on top of it.
		languageListFragment = (LanguageListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (languageListFragment == null) {
			languageListFragment = new LanguageListFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, languageListFragment).commit();
		}
	}

	@Override
	public void onListItemSelected(ListView list, View view, int position, long id) {
		Locale locale = null;

		// Sets the flag of every row, so only the clicked row ends up selected, and the locale is
		// built from that row.
		for (int i = 0; i < list.getCount(); i++) {
			LanguageInfo languageInfo = (LanguageInfo) list.getItemAtPosition(i);
			if (languageInfo != null) {
				if (languageInfo.setSelected(i == position)) {
					locale = new Locale(languageInfo.getLanguage(), languageInfo.getCountry());
				}
			}
		}
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();

		// locale stays null only if the clicked position held no item; the activity still returns
		// RESULT_OK and finishes.
		if (locale != null) {
			Engine.setLocale(this, locale);
		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onListActivityCreated() {
		Locale locale = Engine.getLocale(this);
		// The fragment's adapter must already exist here, or add drops these entries.
		languageListFragment.add(new LanguageInfo("English", "en", "US", locale));
		languageListFragment.add(new LanguageInfo("Svenska", "sv", "SE", locale));
	}

	@Override
	public boolean onListItemLongClick(ListView list, View view, int position, long id) {
		// Returning false leaves long clicks unhandled.
		return false;
	}
}
