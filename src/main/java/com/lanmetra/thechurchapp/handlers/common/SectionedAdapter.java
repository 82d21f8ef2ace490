package com.lanmetra.thechurchapp.handlers.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lanmetra.thechurchapp.api.ItemsProvider;
import com.lanmetra.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A subclass of ArrayAdapter which natively supports sections for an array containing many
 * arrays. If a section header is not found at the first element of the array, then it
 * will run as though it were a plain ArrayAdapter.
 */
public abstract class SectionedAdapter<T> extends ArrayAdapter<T> {
	protected int layoutResId = 0;
	private int itemCount;
	private ArrayList<Integer> sectionStarts;
	
	/**
	 * Sections are indexed once, here, so changes made to the list later are not reflected in
	 * getCount. Each section takes one header row plus one row per item. For example, sections
	 * holding 2 and 3 items give starts [0, 3] and a count of 7.
	 */
	public SectionedAdapter(Context context, int textViewResourceId, List<T> objects) {
		super(context, textViewResourceId, objects);
		
		layoutResId = textViewResourceId;
		
		// Build the section index if a section is found at the first element
		if (usesSections() && startsWithSection())
			buildSectionIndex();
		else
			itemCount = super.getCount();
	}
	
	protected void bindItem(int position, View view, T item) { }
	protected void bindSectionHeader(int position, View view, T item) { }
	protected void bindSectionItem(int position, View view, Object item) { }

	@Override
	public int getCount() {
		return itemCount;
	}

	/**
	 * Finds the section start index by checking the specified entry with its
	 * section starts.
	 * 
	 * @param position the position to check
	 * @return the index of the section header
	 */
	protected int findSectionIndex(int position) {
		// Binary search for the last section start at or before the position. With starts [0, 3],
		// position 4 gives 1 and position 3 gives 1.
		int max = sectionStarts.size() - 1;
		int min = 0;
		int mid = 0;
		while (max >= min) {
			mid = (min + max) / 2;
			int start = sectionStarts.get(mid);
			if (start == position)
				return mid;
			else if (start < position)
				min = mid + 1;
			else 
				max = mid - 1;
		}
		return max;
	}
	
	/**
	 * Retrieves the section item for the specified position, using
	 * section start indexes to determine which object corresponds to the position.
	 * 
	 * @param position the position to lookup in the array
	 * @return an object corresponding to the position specified, or null for a section header
	 */
	public Object getEntry(int position) {
		Object object = null;
		
		if (usesSections()) {
			int sectionIdx = findSectionIndex(position);
			
			int entryStart = sectionStarts.get(sectionIdx);
			// A position equal to a section start is that section's header, so null is returned.
			// Otherwise the item index skips the header: position 4 with start 3 gives item 0.
			if (entryStart != position) {
				ItemsProvider sectionWrapper = (ItemsProvider) getItem(sectionIdx);
				
				// Return the section item at that location
				object = sectionWrapper.getItems().get(position - entryStart - 1);
			}
		}
		
		return object;
	}
	
	/**
	 * Whether or not the adapter uses sections
	 * @return true if sections are being used
	 */
	public boolean usesSections() { return false; }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = ViewUtil.inflateLayout(layoutResId, null, getContext());

		if (usesSections()) {
			int sectionIdx = findSectionIndex(position);
			int entryStart = sectionStarts.get(sectionIdx);
			// Header rows get the section object itself; other rows get the nested item, offset by
			// one for the header.
			boolean sectionHeader = (entryStart == position);
			T item = getItem(sectionIdx);
			
			if (sectionHeader) {
				bindSectionHeader(position, row, item);
			} else {
				ItemsProvider sectionWrapper = (ItemsProvider) item;
				
				// Bind a section item instead
				bindSectionItem(position, row, sectionWrapper.getItems().get(position - entryStart - 1));
			}
		} else {
			bindItem(position, row, getItem(position));
		}
		
		return row;
	}
	
	// Build a section index by adding all of the object's starting rows
	// to an indexing list
	private void buildSectionIndex() {
		sectionStarts = new ArrayList<Integer>();
		int size = 0;
		
		for (int i = 0; i < super.getCount(); i++) {
			ItemsProvider sectionWrapper = (ItemsProvider) getItem(i);
			
			// Save the current size as the start location of section
			sectionStarts.add(size);
			size += sectionWrapper.getItems().size();
			
			// Increment the size to account for the section header
			size++;
		}
		
		itemCount = size;
	}
	
	// Check the first section of the array to see if items are sectioned
	private boolean startsWithSection() {
		// Only the first element is checked; a list that starts with an ItemsProvider is assumed
		// to be sectioned throughout.
		return ((super.getCount() > 0) && (getItem(0) instanceof ItemsProvider));
	}
}
