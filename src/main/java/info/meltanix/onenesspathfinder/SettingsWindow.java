/*
 * Builds the settings dialog, which has General, Texts and Audio tabs. Each control is loaded from
 * the shared preferences in MainActivity.pref and writes changes back at once through
 * MainActivity.editor. Most keys get an "_alt" suffix when the "alternateWorkspace" flag is set.
 * onCreateDialog finds the views, fills the adapters, builds the text list, restores the stored
 * state and only then attaches the listeners. The Texts tab lists server texts with open ones
 * first, and dragging an open text rewrites the saved open-text order. The static listener is told
 * of changes after a drop and again when the fragment is destroyed.
 */
package info.meltanix.onenesspathfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TabHost;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import info.meltanix.core.essentials.DataEssentials;
import info.meltanix.core.essentials.LocaleEssentials;
import info.meltanix.core.essentials.StringEssentials;
import info.meltanix.quran.QuranConstants;
import info.meltanix.quran.text.QuranicText;
import info.meltanix.quran.text.QuranicTextIdentifier;
import info.meltanix.quran.text.QuranicTextList;
import info.meltanix.quran.text.QuranicTextManager;
import info.meltanix.quran.text.QuranicTextType;
import info.meltanix.salat.recitation.QuranReciterList;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Dialog fragment whose controls map one-to-one onto preference keys. The mapping from spinner
 * positions to values in initializeListeners must stay the exact inverse of the mapping in
 * initializeState.
 */
public class SettingsWindow extends DialogFragment {
	
	/**
	 * Host callback; receives false after a drop and on destroy, then true on destroy.
	 */
	public interface SettingsListener {
		public void onSettingsChanged(boolean refresh);
	}
	
	/**
	 * Assigned in onAttach by casting the host activity, so any host that does not implement
	 * SettingsListener fails there with a ClassCastException.
	 */
	protected static SettingsListener listener;
	
	private View view;
	
	private Spinner spinnerMushaf;
	private Spinner spinnerMushafFontSize;
	private Spinner spinnerTextFontSize;
	private Spinner spinnerQuranReciter;
	private Spinner spinnerTextReciter;
	private CheckBox checkBoxReciterLoop;
	private CheckBox checkBoxKeepTexts;

	private DragSortListView listView;
	private Spinner spinnerLanguage;
	private Spinner spinnerType;
	private TextSettingsAdapter adapter;
	
	private Spinner spinnerSections;
	private Button buttonDownload;
	private Spinner spinnerReciters;
	
	/**
	 * Fetched once per instance; it supplies both the language choices and every list that
	 * setAdapter builds.
	 */
	private final QuranicTextIdentifier[] textsOnServer = QuranicTextManager.getTextsOnServer();
	
	/**
	 * Reorders open texts by drag and persists the new order as a "/"-joined list of text IDs.
	 */
	private final DragSortListView.DropListener onDrop =
	new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				QuranicText item = adapter.getItem(from);
				// Order -1 marks a text that is not open. Drops from or onto such a text are
				// ignored, so only the leading block of open texts can be rearranged.
				if (item.getOrder() == -1 || adapter.getItem(to).getOrder() == -1) {
					return;
				}
				adapter.remove(item);
				adapter.insert(item, to);
				
				// Renumbers orders from list positions and stops at the first closed text. For
				// example, open A, B, C with C dragged to 0 gives C, A, B with orders 0, 1, 2 and
				// saves "idC/idA/idB".
				ArrayList<String> texts = new ArrayList<String>();
				for (int i = 0; i < adapter.getCount(); i++) {
					QuranicText text = adapter.getItem(i);
					if (text.getOrder() == -1) {
						break;
					}
					text.setOrder(i);
					texts.add(text.getIdentifier().getID() + "");
				}
				adapter.notifyDataSetChanged();
				MainActivity.editor.putString(MainActivity.pref.getBoolean("alternateWorkspace", false) ? "openTexts_alt" : "openTexts", StringEssentials.glue(texts, "/"));
				MainActivity.editor.apply();
				// notify the activity
				listener.onSettingsChanged(false);
			}
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (SettingsListener) activity;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	/**
	 * Fires the callback twice, first with false and then with true, so the host sees a final
	 * refreshing notification after the dialog goes away.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		listener.onSettingsChanged(false);
		listener.onSettingsChanged(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment survives configuration changes; onDestroyView depends on this flag.
		setRetainInstance(true);
		// pause Imam playback
		MainActivity.pauseImam();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Any pause closes the dialog, so it never stays open behind another screen.
		dismiss();
	}

	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
		// For a retained fragment, clearing the dismiss message stops the dialog's teardown during
		// view destruction from reporting a dismissal back to this fragment.
		if (dialog != null && getRetainInstance()) {
			dialog.setDismissMessage(null);
		}
		super.onDestroyView();
	}
	
	private void initializeListeners() {
		spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Subtracting 1 turns the "all types" entry at position 0 into -1, which
				// setAdapter treats as no type filter.
				setAdapter((String) spinnerLanguage.getSelectedItem(), spinnerType.getSelectedItemPosition() - 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		
		spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				setAdapter((String) spinnerLanguage.getSelectedItem(), spinnerType.getSelectedItemPosition() - 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		
		spinnerMushaf.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Positions 0 to 3 select a file with diacritics kept; 0 stores an empty file
				// name. Positions 4 and 5 select Simple and Uthmani with diacritics removed.
				// initializeState maps these pairs back to the same positions.
				String mushafFile = "";
				boolean diacriticFree = false;
				if (pos == 0) {
					mushafFile = "";
				} else if (pos == 1) {
					mushafFile = "QuranUthmani.txt";
				} else if (pos == 2) {
					mushafFile = "QuranSimple.txt";
				} else if (pos == 3) {
					mushafFile = "QuranLiteral_en.txt";
				} else {
					if (pos == 4) {
						mushafFile = "QuranSimple.txt";
					} else if (pos == 5) {
						mushafFile = "QuranUthmani.txt";
					}
					diacriticFree = true;
				}
				MainActivity.editor.putString(MainActivity.pref.getBoolean("alternateWorkspace", false) ? "openMushaf_alt" : "openMushaf", mushafFile);
				MainActivity.editor.putBoolean(MainActivity.pref.getBoolean("alternateWorkspace", false) ? "diacriticFree_alt" : "diacriticFree", diacriticFree);
				MainActivity.editor.apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		spinnerMushafFontSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Position n maps to 18 + 4n, giving 18 to 42; position 3 gives 30. An unexpected
				// position keeps 26, which initializeState shows as position 2.
				int size = 26;
				switch (pos) {
					case 0: {
						size = 18;
						break;
					}
					case 1: {
						size = 22;
						break;
					}
					case 2: {
						size = 26;
						break;
					}
					case 3: {
						size = 30;
						break;
					}
					case 4: {
						size = 34;
						break;
					}
					case 5: {
						size = 38;
						break;
					}
					case 6: {
						size = 42;
						break;
					}
				}
				MainActivity.editor.putInt(MainActivity.pref.getBoolean("alternateWorkspace", false) ? "mushafFontSize_alt" : "mushafFontSize", size);
				MainActivity.editor.apply();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spinnerTextFontSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Position n maps to 14 + 2n, giving 14 to 26; any other position keeps 18, the
				// middle entry.
				int size = 18;
				switch (pos) {
					case 0: {
						size = 14;
						break;
					}
					case 1: {
						size = 16;
						break;
					}
					case 2: {
						size = 18;
						break;
					}
					case 3: {
						size = 20;
						break;
					}
					case 4: {
						size = 22;
						break;
					}
					case 5: {
						size = 24;
						break;
					}
					case 6: {
						size = 26;
						break;
					}
				}
				MainActivity.editor.putInt(MainActivity.pref.getBoolean("alternateWorkspace", false) ? "textFontSize_alt" : "textFontSize", size);
				MainActivity.editor.apply();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spinnerQuranReciter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The display string itself is stored, and initializeState restores the selection
				// by exact string match against R.array.QuranReciters.
				String reciter = (String) spinnerQuranReciter.getItemAtPosition(pos);
				MainActivity.editor.putString(MainActivity.pref.getBoolean("alternateWorkspace", false) ? "quranReciter_alt" : "quranReciter", reciter);
				MainActivity.editor.apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		spinnerTextReciter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String reciter = (String) spinnerTextReciter.getItemAtPosition(pos);
				// The "-" entry is stored as an empty string. initializeState then finds no match
				// unless the array has an empty entry, so it stays at position 0.
				if (reciter.equals("-")) {
					MainActivity.editor.putString(MainActivity.pref.getBoolean("alternateWorkspace", false) ? "textReciter_alt" : "textReciter", "");
				} else {
					MainActivity.editor.putString(MainActivity.pref.getBoolean("alternateWorkspace", false) ? "textReciter_alt" : "textReciter", reciter);
				}
				MainActivity.editor.apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		this.checkBoxReciterLoop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean state) {
				MainActivity.editor.putBoolean(MainActivity.pref.getBoolean("alternateWorkspace", false) ? "reciterLoop_alt" : "reciterLoop", state);
				MainActivity.editor.apply();
			}
			
		});
		
		this.checkBoxKeepTexts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean state) {
				// Shared by both workspaces, so no "_alt" key; initializeState reads it with a
				// default of true.
				MainActivity.editor.putBoolean("keepClosedTextsOnDevice", state);
				MainActivity.editor.apply();
			}
			
		});
		
		buttonDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Acts as a toggle: stopService returns true when the service was running and this
				// stops it. Otherwise the service starts with the reciter name and the section
				// position, where 0 is the "all sections" entry.
				Intent intent = new Intent(SettingsWindow.this.getActivity(), OnenessPathfinderAudioDownloadService.class);
				boolean stopped = SettingsWindow.this.getActivity().stopService(intent);
				if (!stopped) {
					intent.putExtra("reciter", (String) spinnerReciters.getSelectedItem());
					intent.putExtra("section", spinnerSections.getSelectedItemPosition());
					SettingsWindow.this.getActivity().startService(intent);
				}
			}
		});
	}
	
	private void initializeState() {
		String mushaf;
		// load mushaf
		if (MainActivity.pref.getBoolean("alternateWorkspace", false)) {
			// With nothing stored, the Uthmani file with diacritics (position 1) is the default.
			mushaf = MainActivity.pref.getString("openMushaf_alt", "QuranUthmani.txt");
		} else {
			mushaf = MainActivity.pref.getString("openMushaf", "QuranUthmani.txt");
		}
		if (mushaf.equals("QuranUthmani.txt")) {
			if (!(MainActivity.pref.getBoolean("alternateWorkspace", false) ? MainActivity.pref.getBoolean("diacriticFree_alt", false) : MainActivity.pref.getBoolean("diacriticFree", false))) {
				this.spinnerMushaf.setSelection(1);
			} else {
				this.spinnerMushaf.setSelection(5);
			}
		} else if (mushaf.equals("QuranSimple.txt")) {
			if (!(MainActivity.pref.getBoolean("alternateWorkspace", false) ? MainActivity.pref.getBoolean("diacriticFree_alt", false) : MainActivity.pref.getBoolean("diacriticFree", false))) {
				this.spinnerMushaf.setSelection(2);
			} else {
				this.spinnerMushaf.setSelection(4);
			}
		} else if (mushaf.equals("QuranLiteral_en.txt")) {
			this.spinnerMushaf.setSelection(3);
		} else {
			// An empty or unknown file name falls back to position 0.
			this.spinnerMushaf.setSelection(0);
		}
		// load mushaf font size
		int size;
		if (MainActivity.pref.getBoolean("alternateWorkspace", false)) {
			size = MainActivity.pref.getInt("mushafFontSize_alt", 26);
		} else {
			size = MainActivity.pref.getInt("mushafFontSize", 26);
		}
		// Inverse of the mushaf font size mapping; 26 and any unlisted size select position 2.
		if (size == 18) {
			this.spinnerMushafFontSize.setSelection(0);
		} else if (size == 22) {
			this.spinnerMushafFontSize.setSelection(1);
		} else if (size == 30) {
			this.spinnerMushafFontSize.setSelection(3);
		} else if (size == 34) {
			this.spinnerMushafFontSize.setSelection(4);
		} else if (size == 38) {
			this.spinnerMushafFontSize.setSelection(5);
		} else if (size == 42) {
			this.spinnerMushafFontSize.setSelection(6);
		} else {
			this.spinnerMushafFontSize.setSelection(2);
		}
		// load text font size
		if (MainActivity.pref.getBoolean("alternateWorkspace", false)) {
			size = MainActivity.pref.getInt("textFontSize_alt", 18);
		} else {
			size = MainActivity.pref.getInt("textFontSize", 18);
		}
		if (size == 14) {
			this.spinnerTextFontSize.setSelection(0);
		} else if (size == 16) {
			this.spinnerTextFontSize.setSelection(1);
		} else if (size == 20) {
			this.spinnerTextFontSize.setSelection(3);
		} else if (size == 22) {
			this.spinnerTextFontSize.setSelection(4);
		} else if (size == 24) {
			this.spinnerTextFontSize.setSelection(5);
		} else if (size == 26) {
			this.spinnerTextFontSize.setSelection(6);
		} else {
			this.spinnerTextFontSize.setSelection(2);
		}
		// load Quran reciter
		String quranReciter;
		if (MainActivity.pref.getBoolean("alternateWorkspace", false)) {
			quranReciter = MainActivity.pref.getString("quranReciter_alt", QuranReciterList.AFASY.getName());
		} else {
			quranReciter = MainActivity.pref.getString("quranReciter", QuranReciterList.AFASY.getName());
		}
		// If the stored name is not in the array, the spinner keeps its current selection.
		String[] reciters = getResources().getStringArray(R.array.QuranReciters);
		for (int i = 0; i < reciters.length; i++) {
			if (reciters[i].equals(quranReciter)) {
				this.spinnerQuranReciter.setSelection(i);
				break;
			}
		}
		// load text reciter
		String textReciter;
		if (MainActivity.pref.getBoolean("alternateWorkspace", false)) {
			textReciter = MainActivity.pref.getString("textReciter_alt", "");
		} else {
			textReciter = MainActivity.pref.getString("textReciter", "");
		}
		reciters = getResources().getStringArray(R.array.TextReciters);
		// Position 0 is preset so that an empty or unknown stored reciter shows the first entry.
		this.spinnerTextReciter.setSelection(0);
		for (int i = 0; i < reciters.length; i++) {
			if (reciters[i].equals(textReciter)) {
				this.spinnerTextReciter.setSelection(i);
				break;
			}
		}
		// load Reciter loop
		this.checkBoxReciterLoop.setChecked(MainActivity.pref.getBoolean("alternateWorkspace", false) ? MainActivity.pref.getBoolean("reciterLoop_alt", false) : MainActivity.pref.getBoolean("reciterLoop", false));
		// load Keep closed texts on device
		this.checkBoxKeepTexts.setChecked(MainActivity.pref.getBoolean("keepClosedTextsOnDevice", true));
	}

	/**
	 * Rebuilds the Texts list from textsOnServer, filtered by language code and type index, and
	 * installs a fresh adapter. A null language or a type of -1 disables that filter.
	 */
	private void setAdapter(final String language, final int type) {
		ArrayList<QuranicText> texts = new ArrayList<QuranicText>();
		
		for (int i = 0; i < this.textsOnServer.length; i++) {
			// Texts by this author are never listed.
			if (this.textsOnServer[i].getAuthor().equals("meltanix")) {
				continue;
			}
			// A non-null result with an order other than -1 is an open text. Open texts bypass
			// both filters, so they stay visible under any language or type selection.
			QuranicText text = QuranicTextList.getTextByIdentifier(this.textsOnServer[i]);
			// open texts are always listed, others only if they match the filters
			if
			(
				(text == null || text.getOrder() == -1)
				&&
				(
					language != null && !language.startsWith("[") && !this.textsOnServer[i].getLanguageCode().equals(language)
					||
					type != -1 && this.textsOnServer[i].getType().index != type
				)
			){
				continue;
			}
			if (text != null) {
				// Wraps the server identifier with the stored order, so the list holds new objects
				// rather than the open texts themselves.
				texts.add(new QuranicText(this.textsOnServer[i], text.getOrder()));
			} else {
				texts.add(new QuranicText(this.textsOnServer[i], -1));
			}
		}
		
		final Collator collator = Collator.getInstance();
		collator.setStrength(Collator.TERTIARY);
		
		// open texts first by their order, the rest alphabetically
		Collections.sort(texts, new Comparator<QuranicText>() {
			@Override
			public int compare(QuranicText first, QuranicText second) {
				if (first.getOrder() == second.getOrder()) {
					return collator.compare(first.getIdentifier().getLanguageCode() + "-" + first.getIdentifier().getAuthor() + "-" + first.getIdentifier().getType(), second.getIdentifier().getLanguageCode() + "-" + second.getIdentifier().getAuthor() + "-" + second.getIdentifier().getType());
				} else if (second.getOrder() != -1 && first.getOrder() != -1) {
					return second.getOrder() < first.getOrder() ? 1 : -1;
				} else {
					return second.getOrder() <= first.getOrder() ? -1 : 1;
				}
			}
		});
		
		// onDrop reads this field, so a drag reorders whatever filtered list is currently shown.
		adapter = new TextSettingsAdapter(MainActivity.getContext(), texts);
		listView.setAdapter(adapter);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated without a parent because AlertDialog.Builder.setView attaches it.
		this.view = inflater.inflate(R.layout.settings_view, null);
		// initialize views
		spinnerMushaf = (Spinner) view.findViewById(R.id.Spinner_Mushaf);
		spinnerMushafFontSize = (Spinner) view.findViewById(R.id.Spinner_MushafFontSize);
		spinnerTextFontSize = (Spinner) view.findViewById(R.id.Spinner_TextFontSize);
		spinnerQuranReciter = (Spinner) view.findViewById(R.id.Spinner_QuranReciter);
		spinnerTextReciter = (Spinner) view.findViewById(R.id.Spinner_TextReciter);
		checkBoxReciterLoop = (CheckBox) view.findViewById(R.id.CheckBox_ReciterLoop);
		checkBoxKeepTexts = (CheckBox) view.findViewById(R.id.CheckBox_KeepClosedTextsOnDevice);
		spinnerLanguage = (Spinner) view.findViewById(R.id.Language);
		spinnerType = (Spinner) view.findViewById(R.id.Type);
		spinnerSections = (Spinner) view.findViewById(R.id.Sections);
		spinnerReciters = (Spinner) view.findViewById(R.id.Reciters);
		buttonDownload = (Button) view.findViewById(R.id.AudioDownload);
		listView = (DragSortListView) view.findViewById(R.id.TextSettingsView);
		listView.setDropListener(onDrop);
		// create the controller
		final DragSortController controller = new DragSortController(listView);
        controller.setDragHandleId(R.id.LL_TextView);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);
        
		// initialize languages list
        String language;
        int languageDefaultIndex = -1;
        // The "all languages" label is sorted together with the language codes, so its final
        // position depends on the sort. languageDefaultIndex keeps the last entry equal to the
        // device default.
        ArrayList<String> languages = new ArrayList<String>();
        languages.add(getResources().getString(R.string.AllLanguages));
        for (int i = 0; i < this.textsOnServer.length; i++) {
			language = this.textsOnServer[i].getLanguageCode();
			if (!languages.contains(language)) {
				languages.add(language);
			}
		}
        String[] languageArray = languages.toArray(new String[0]);
        Arrays.sort(languageArray);
        for (int i = 0; i < languageArray.length; i++) {
        	if (languageArray[i].equals(LocaleEssentials.LANGUAGE_DEFAULT)) {
        		languageDefaultIndex = i;
        	}
        }
        ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_text, languageArray);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinnerLanguage.setAdapter(languageAdapter);

        // "All types" at position 0, followed by types 0 to 4, keeps position minus 1 equal to
        // QuranicTextType.index.
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_text, new String[]{getResources().getString(R.string.AllTypes), QuranicTextType.get(0).toString(), QuranicTextType.get(1).toString(), QuranicTextType.get(2).toString(), QuranicTextType.get(3).toString(), QuranicTextType.get(4).toString()});
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinnerType.setAdapter(typeAdapter);
        
        // The "all sections" entry is inserted first, so the section index sent to the download
        // service is offset by one.
        ArrayAdapter<String> sectionAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_text, DataEssentials.insertAtBeginning(QuranConstants.getSectionNames_Formatted(), getResources().getString(R.string.AllSections)));
        sectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinnerSections.setAdapter(sectionAdapter);
        
        // load texts list
        this.setAdapter(null, -1);
		// initialize states
		this.initializeState();
		// initialize tabs
		TabHost tabs = (TabHost) view.findViewById(R.id.TabHost_Settings);
		tabs.setup();
		TabHost.TabSpec spec = tabs.newTabSpec("tab1");
		spec.setContent(R.id.Tab_General);
		spec.setIndicator(getResources().getString(R.string.General));
		tabs.addTab(spec);
		spec = tabs.newTabSpec("tab2");
		spec.setContent(R.id.Tab_Texts);
		spec.setIndicator(getResources().getString(R.string.Texts));
		tabs.addTab(spec);
		spec = tabs.newTabSpec("tab3");
		spec.setContent(R.id.Tab_Audio);
		spec.setIndicator(getResources().getString(R.string.AudioPackageDownload));
		tabs.addTab(spec);
		// initialize listeners
		this.initializeListeners();
		// set device default language if found
		if (languageDefaultIndex != -1) {
			this.spinnerLanguage.setSelection(languageDefaultIndex);
		}
		// set the layout for the dialog
		builder.setView(this.view);
		// Create the AlertDialog object and return it
		final AlertDialog dialog = builder.create();
		// dismiss this dialog if touched out of its bounds
		dialog.setCanceledOnTouchOutside(true);
		// position at top
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		// Anchors the dialog to the top of the screen instead of the default centre.
		wlp.gravity = Gravity.TOP;
		window.setAttributes(wlp);
		// return the dialog
		return dialog;
	}
	
}
