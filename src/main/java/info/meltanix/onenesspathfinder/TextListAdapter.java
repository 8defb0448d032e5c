/*
 * Builds list rows that each pair a text body (a ShareTextOP) with a source label, reading the
 * row's data from the parallel arrays at its position. When a mushaf name is given, row 0 is drawn
 * as mushaf text with an empty label, and the static Quran mushaf setting is switched to that
 * name. Every other row takes its font size from MainActivity.pref, uses a larger size for
 * right-to-left text and alternates label colours. No row is clickable, and toString joins all
 * rows into labelled plain text.
 */
package info.meltanix.onenesspathfinder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import info.meltanix.core.essentials.UIEssentialsAndroid;
import info.meltanix.quran.Quran;

public class TextListAdapter extends ArrayAdapter< String >
{
	private final String mushaf;
	private final String[] contents,sources;
	private final Boolean[] rtl;
	private final String[] lang;
	/**
	 * Paddings in pixels, converted from dp once in the constructor so getView does no conversion
	 * per row.
	 */
	int contentBottomPadding,sourceTopPadding,sourceBottomPadding,sidePadding;
	
	public TextListAdapter(Context context,String[] contents,String[] sources,Boolean[] rtl,String[] lang,String mushaf)
	{
		// sources is the backing list, so the row count is sources.length; contents, rtl and lang
		// need an entry at every such position or getView throws.
		super(context,R.layout.verse_view,sources);
		
		// Rounded dp-to-pixel conversion; at a density of 2, for example, 6dp becomes 12px.
		this.contentBottomPadding = Math.round(UIEssentialsAndroid.dpToPx(getContext(),6));
		this.sourceTopPadding = Math.round(UIEssentialsAndroid.dpToPx(getContext(),9));
		this.sourceBottomPadding = Math.round(UIEssentialsAndroid.dpToPx(getContext(),3));
		this.sidePadding = Math.round(UIEssentialsAndroid.dpToPx(getContext(),12));
		
		this.mushaf = mushaf;
		this.contents = contents;
		this.sources = sources;
		this.rtl = rtl;
		this.lang = lang;
	}
	
	/**
	 * Caches the row's two views in the row's tag so recycled rows skip findViewById.
	 */
	private static class ViewHolder
	{
		ShareTextOP content;
		TextView source;
	}
	
	@Override
	public View getView(int position,View convertView,ViewGroup parent)
	{
		TextListAdapter.ViewHolder viewHolder;
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.verse_view,null);
			
			viewHolder = new TextListAdapter.ViewHolder();
			viewHolder.content = (ShareTextOP)convertView.findViewById(R.id.TextContent);
			viewHolder.source = (TextView)convertView.findViewById(R.id.TextInfo);
			convertView.setTag(viewHolder);
		}
		else viewHolder = (TextListAdapter.ViewHolder)convertView.getTag();
		
		viewHolder.content.setLanguage(lang[position]);
		
		// Only the first row can be the mushaf row, and only when a mushaf name was passed; an
		// empty name makes row 0 an ordinary text row.
		if(position == 0 && !mushaf.isEmpty())
		{
			// Mushaf text:
			viewHolder.content.setLineSpacing(-6f,1f);
			// The mushaf is switched only when it differs from the current one.
			if(!Quran.getMushaf().equals(mushaf)) Quran.setMushaf(mushaf);
			// The alternate workspace keeps its own font-size key; both default to 28sp.
			int fontSize = MainActivity.pref.getBoolean("alternateWorkspace",false)
					? MainActivity.pref.getInt("mushafFontSize_alt",28)
					: MainActivity.pref.getInt("mushafFontSize",28);
			viewHolder.content.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSize);
			viewHolder.content.setTypeface(MainActivity.getTypeFace_Quran(),Typeface.BOLD);
			viewHolder.content.setTextColor(Color.rgb(0,0,0));
			if(!viewHolder.content.isSupported()) viewHolder.content.setGravity(Gravity.RIGHT);
			viewHolder.content.setPadding(sidePadding,0,sidePadding,sourceBottomPadding);
			// The literal English mushaf is stored as HTML, so only that one is parsed; other
			// mushaf text is shown as is.
			viewHolder.content.setText(mushaf.equals("QuranLiteral_en.txt")
					? Html.fromHtml(contents[position]) : contents[position]);
			// The label is emptied, shrunk to 1sp and unpadded so it takes almost no height, which
			// also clears whatever a recycled view showed before.
			viewHolder.source.setText("");
			viewHolder.source.setTextSize(TypedValue.COMPLEX_UNIT_SP,1f);
			viewHolder.source.setPadding(0,0,0,0);
		}
		else
		{
			// Line spacing, size, colour, padding and gravity are all set again here because a
			// recycled view may last have been the mushaf row with its tighter spacing.
			viewHolder.content.setLineSpacing(0f,1.1f);
			
			int fontSize = MainActivity.pref.getBoolean("alternateWorkspace",false) ? MainActivity.pref.getInt("textFontSize_alt",
					18) : MainActivity.pref.getInt("textFontSize",18);
			viewHolder.content.setText(contents[position]);
			viewHolder.content.setTypeface(MainActivity.getTypeFace_Text(),Typeface.BOLD);
			viewHolder.content.setTextColor(Color.rgb(64,64,64));
			// rtl holds boxed Booleans, so a null entry throws when unboxed.
			if(rtl[position])
			{
				viewHolder.content.setPadding(sidePadding,0,sidePadding,contentBottomPadding);
				viewHolder.source.setPadding(sidePadding,sourceTopPadding,sidePadding,sourceBottomPadding);
				// Gravity is forced only when the content view's isSupported() returns false.
				if(!viewHolder.content.isSupported()) viewHolder.content.setGravity(Gravity.RIGHT);
				viewHolder.source.setGravity(Gravity.RIGHT);
				// Increase the font size for RTL:
				viewHolder.content.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSize + 4);
			}
			else
			{
				viewHolder.content.setPadding(sidePadding,0,sidePadding,contentBottomPadding);
				viewHolder.source.setPadding(sidePadding,sourceTopPadding,sidePadding,sourceBottomPadding);
				if(!viewHolder.content.isSupported()) viewHolder.content.setGravity(Gravity.LEFT);
				viewHolder.source.setGravity(Gravity.LEFT);
				
				viewHolder.content.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSize);
			}
			viewHolder.source.setText(sources[position]);
			viewHolder.source.setTypeface(MainActivity.getTypeFace_Text(),Typeface.BOLD);
			// The label is 2sp above the base size: with the default 18, content is 18sp (or 22sp
			// for RTL) and the label is 20sp.
			viewHolder.source.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSize + 2);
			
			// Label colour alternates by row parity, so rows 0, 2, 4 share one colour.
			if(position % 2 == 0) viewHolder.source.setTextColor(Color.rgb(41,97,90));
			else viewHolder.source.setTextColor(Color.rgb(153,15,27));
		}
		
		// A new listener is set on every bind, replacing the one left on a recycled view.
		viewHolder.content.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(final View v,boolean hasFocus)
			{
				// Take the focus back once it is lost, unless another row's text took it:
				if(!hasFocus) v.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Posted so the check runs after the focus change has finished and
						// findFocus reports the view that now holds focus.
						if(!(v.getRootView().findFocus() instanceof ShareTextOP)) v.requestFocus();
					}
				});
			}
		});
		
		return convertView;
	}
	
	public String getTextSource(int index) {return sources[index];}
	
	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		// Rows cannot be selected or clicked through the list.
		return false;
	}
	
	@Override
	public String toString()
	{
		// With no mushaf, contents {"a","b"} and sources {"X","Y"}, the result is
		// "X:\na\n\nY:\nb".
		StringBuilder s = new StringBuilder();
		for(int i = 0;i < contents.length;i++)
		{
			// The mushaf row has no source label:
			if(mushaf.isEmpty() || i != 0) s.append(sources[i]).append(":\n");
			if(i == 0 && mushaf.equals("QuranLiteral_en.txt")) s.append(Html.fromHtml(contents[i]).toString());
			else s.append(contents[i]);
			// The blank-line separator goes only between rows, never after the last one.
			if(i + 1 < contents.length) s.append("\n\n");
		}
		return s.toString();
	}
}
