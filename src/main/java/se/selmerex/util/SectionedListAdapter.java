/*
 * Flattens named child adapters into one list in which each section gives a header row followed by
 * its adapter's rows. Each position lookup walks the sections in insertion order, subtracting each
 * section's size (item count plus one header) until the position falls inside one. The header
 * strings are kept in a parallel adapter whose index matches the section order.
 */
package se.selmerex.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

import se.selmerex.revival.ResourceLocator;

public class SectionedListAdapter extends BaseAdapter {
	
	/**
	 * Insertion order matters: the nth key here must match the nth string in headers.
	 */
	private final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();
	private final ArrayAdapter<String> headers; 
	public final static int TYPE_SECTION_HEADER = 0;
	
	public SectionedListAdapter(Context context) { 
		headers = new ArrayAdapter<String>(context,ResourceLocator.layout.get(context, "listviewheader")); 
    }
	
	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.put(section, adapter);
	}
	
	@Override
	public Object getItem(int position) {
		for(Object section: this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			// A section with 2 items spans 3 positions: 0 is the header, 1 and 2 are its items.
			int size = adapter.getCount() + 1;
	
			if(position == 0) return section;
			if(position < size) return adapter.getItem(position - 1);
	
			// otherwise jump into next section
			position -= size;
		}
		return null;
	}

	@Override
	public int getCount() { 
		int total = 0; 
		for(Adapter adapter: this.sections.values()) 
			total += adapter.getCount() + 1;
		return total; 
	}

	@Override
	public int getViewTypeCount() {
		int total = 1; // this is for the header
		for(Adapter adapter: this.sections.values())
			total += adapter.getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Section types are offset: header is 0, the first section's types start at 1, and later
		// sections shift past earlier ones, staying below getViewTypeCount().
		int type = 1;
		for(Object section: this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
		
			if(position == 0) return TYPE_SECTION_HEADER;
			if(position < size) return type + adapter.getItemViewType(position - 1);
			
			// otherwise jump into next section
			position -= size;
			type += adapter.getViewTypeCount();
		}
		// Reached only for a position past the last section.
		return -1;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Header rows are not selectable.
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for(Object section: this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
		
			if(position == 0) return headers.getView(sectionnum, convertView, parent);
			if(position < size) return adapter.getView(position - 1, convertView, parent);

			// otherwise jump into next section
			position -= size;
			sectionnum++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The flattened position doubles as the id.
		return position;
	} 
	
}
