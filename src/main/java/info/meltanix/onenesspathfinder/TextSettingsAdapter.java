/*
 * Lists Quranic texts, each with an add/remove button, where an order of 0 or more marks an open
 * text and -1 a closed one. Open rows are drawn in black with their 1-based order, and closed rows
 * in dark grey. A button click opens or closes that text, sorts the shared list and renumbers the
 * open texts. It then saves their IDs to preferences joined by "/", redraws, and tells
 * SettingsWindow.listener. The loops stop at the first order of -1, so they rely on the sort
 * putting every open text ahead of the closed ones.
 */
package info.meltanix.onenesspathfinder;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import info.meltanix.core.essentials.IOEssentials;
import info.meltanix.core.essentials.LocaleEssentials;
import info.meltanix.core.essentials.StringEssentials;
import info.meltanix.quran.text.QuranicText;
import info.meltanix.quran.text.QuranicTextManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class TextSettingsAdapter extends ArrayAdapter< QuranicText > implements View.OnClickListener
{
	/**
	 * The same list is handed to the superclass, so sorting or changing orders here changes what
	 * the list shows.
	 */
	private final ArrayList< QuranicText > texts;
	
	public TextSettingsAdapter(Context context,ArrayList< QuranicText > texts)
	{
		super(context,R.layout.text_view,texts);
		this.texts = texts;
	}
	
	public class ViewHolder
	{
		TextView author,author_,language,language_,type,type_,
				completeness,completeness_,length,length_,textOrder;
		ImageButton addRemove;
	}
	
	@Override
	public View getView(int position,View convertView,ViewGroup parent)
	{
		TextSettingsAdapter.ViewHolder viewHolder;
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.text_view,null);
			
			viewHolder = new TextSettingsAdapter.ViewHolder();
			viewHolder.author = (TextView)convertView.findViewById(R.id.TextAuthor);
			viewHolder.author_ = (TextView)convertView.findViewById(R.id.TextAuthor_);
			viewHolder.language = (TextView)convertView.findViewById(R.id.TextLanguage);
			viewHolder.language_ = (TextView)convertView.findViewById(R.id.TextLanguage_);
			viewHolder.type = (TextView)convertView.findViewById(R.id.TextType);
			viewHolder.type_ = (TextView)convertView.findViewById(R.id.TextType_);
			viewHolder.completeness = (TextView)convertView.findViewById(R.id.TextCompleteness);
			viewHolder.completeness_ = (TextView)convertView.findViewById(R.id.TextCompleteness_);
			viewHolder.length = (TextView)convertView.findViewById(R.id.TextLength);
			viewHolder.length_ = (TextView)convertView.findViewById(R.id.TextLength_);
			viewHolder.addRemove = (ImageButton)convertView.findViewById(R.id.AddRemove);
			viewHolder.textOrder = (TextView)convertView.findViewById(R.id.TextOrder);
			convertView.setTag(viewHolder);
		}
		else viewHolder = (TextSettingsAdapter.ViewHolder)convertView.getTag();
		
		QuranicText text = texts.get(position);
		
		// Every colour and the order label are set in both branches because a recycled row may
		// have shown the other state.
		if(text.getOrder() >= 0)
		{
			viewHolder.addRemove.setBackgroundResource(R.drawable.remove);
			viewHolder.author.setTextColor(Color.BLACK);
			viewHolder.author_.setTextColor(Color.BLACK);
			viewHolder.type.setTextColor(Color.BLACK);
			viewHolder.type_.setTextColor(Color.BLACK);
			viewHolder.language.setTextColor(Color.BLACK);
			viewHolder.language_.setTextColor(Color.BLACK);
			viewHolder.completeness.setTextColor(Color.BLACK);
			viewHolder.completeness_.setTextColor(Color.BLACK);
			viewHolder.length.setTextColor(Color.BLACK);
			viewHolder.length_.setTextColor(Color.BLACK);
			// Orders are zero-based, so the text with order 0 is labelled "1".
			viewHolder.textOrder.setText("" + (text.getOrder() + 1));
		}
		else
		{
			viewHolder.addRemove.setBackgroundResource(R.drawable.add);
			viewHolder.author.setTextColor(Color.DKGRAY);
			viewHolder.author_.setTextColor(Color.DKGRAY);
			viewHolder.type.setTextColor(Color.DKGRAY);
			viewHolder.type_.setTextColor(Color.DKGRAY);
			viewHolder.language.setTextColor(Color.DKGRAY);
			viewHolder.language_.setTextColor(Color.DKGRAY);
			viewHolder.completeness.setTextColor(Color.DKGRAY);
			viewHolder.completeness_.setTextColor(Color.DKGRAY);
			viewHolder.length.setTextColor(Color.DKGRAY);
			viewHolder.length_.setTextColor(Color.DKGRAY);
			viewHolder.textOrder.setText("");
		}
		
		viewHolder.author.setText(text.getIdentifier().getAuthor());
		viewHolder.language.setText(text.getIdentifier().getLanguageCode());
		
		viewHolder.type.setText(text.getIdentifier().getType().toString());
		
		// Turkish puts the percent sign before the number:
		if(LocaleEssentials.LANGUAGE_DEFAULT.equals("tr"))
			viewHolder.completeness.setText("%" + QuranicTextManager.getCompleteness(
					texts.get(position).getIdentifier().getID()));
		else viewHolder.completeness.setText(QuranicTextManager.getCompleteness(
				texts.get(position).getIdentifier().getID()) + "%");
		
		// File sizes are listed one per line, by text ID:
		String[] lengthEntry = StringEssentials.splitStatement(IOEssentials.fetchLine(
				new File(QuranicTextManager.TEXTS_PATH + File.separator + "FileLengths.txt"),
					text.getIdentifier().getID() + 1),"=");
		// The entry on the line for ID + 1 holds a byte count after "=". It is turned into
		// megabytes, rounded, and never shown below 1: for example, 3,500,000 bytes gives 3.34,
		// shown as 3 MB, while 200,000 bytes rounds to 0 and is shown as 1 MB.
		viewHolder.length.setText(Math.max(1,(int)Math.round(
				Double.parseDouble(lengthEntry[1] + ".0") / 1048576d)) + " MB");
		
		// The row position travels in the button's tag so the one shared onClick can find its
		// text.
		viewHolder.addRemove.setTag(position);
		viewHolder.addRemove.setOnClickListener(this);
		
		return convertView;
	}
	
	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}
	
	@Override
	public int getCount() {return texts.size();}
	
	/**
	 * Counts the open texts before the first closed one, which is the next free order; for orders
	 * {0, 1, -1} it returns 2.
	 */
	private int getNextOrder()
	{
		int k = 0;
		for(int i = 0;i < texts.size();i++)
		{
			if(texts.get(i).getOrder() == -1) break;
			if(texts.get(i).getOrder() >= k) k++;
		}
		return k;
	}
	
	@Override
	public void onClick(View v)
	{
		// The position was stored in the tag by getView.
		int position = (Integer)v.getTag();
		if(texts.get(position).getOrder() >= 0)
		{
			QuranicText qt = texts.get(position);
			// Closing a text shifts each open text after it down by one; for example, closing the
			// first of orders {0, 1, 2} gives {-1, 0, 1}.
			qt.setOrder(-1);
			for(int i = position + 1;i < texts.size();i++)
			{
				if(texts.get(i).getOrder() == -1) break;
				texts.get(i).setOrder(texts.get(i).getOrder() - 1);
			}
			// The text file is removed from the device only when the user has turned off keeping
			// closed texts; the default keeps it.
			if(!MainActivity.pref.getBoolean("keepClosedTextsOnDevice",true))
					QuranicTextManager.getTextFile(qt.getIdentifier().getID()).delete();
		}
		else texts.get(position).setOrder(getNextOrder());
		// After sorting, each open text's order is reset to its index, so orders stay 0, 1, 2 and
		// so on with no gaps.
		Collections.sort(texts);
		
		ArrayList< String > txt = new ArrayList< String >();
		for(int i = 0;i < texts.size();i++)
		{
			if(texts.get(i).getOrder() == -1) break;
			texts.get(i).setOrder(i);
			txt.add(texts.get(i).getIdentifier().getID() + "");
		}
		
		// Each workspace stores its own list of open text IDs, such as "3/0/7".
		MainActivity.editor.putString(MainActivity.pref.getBoolean("alternateWorkspace",false)
				? "openTexts_alt" : "openTexts",StringEssentials.glue(txt,"/"));
		MainActivity.editor.apply();
		// Redraws the rows with the new orders before the settings change is reported.
		notifyDataSetChanged();
		
		SettingsWindow.listener.onSettingsChanged(false);
	}
}
