/*
 * A modal list popup that shows PopupItem rows through an internal ArrayAdapter and hands taps to
 * an optional listener. addItem sets each item's owner to this popup, so an item's setters can
 * call notifyItemsChanged and redraw the rows. The constructor sets width, gravity, adapter,
 * background and modality, then registers the popup as its own item click listener. showAnchoredTo
 * sets the anchor before show, and a tap closes the popup unless the listener returns true.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.ListPopupWindow;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.ViewUtil;

public class ItemPopupWindow extends ListPopupWindow implements AdapterView.OnItemClickListener {

	//--- Interfaces ---//

	public interface OnPopupItemClickListener {

		public boolean onPopupItemClick(ItemPopupWindow popup, PopupItem item);
	}


	//---  Sub-Classes ---//

	private class ItemAdapter extends ArrayAdapter<PopupItem> {

		public ItemAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View itemView, ViewGroup parent) {
			// A position past the item count yields a null row. Otherwise a passed itemView is
			// reused, so each branch below must reset icon visibility, checked, selected and
			// enabled state instead of relying on layout defaults.
			if( position >= getCount()) {
				itemView = null;
			} else {
				if (itemView == null) {
					itemView = ViewUtil.inflateLayout(R.layout.popuplist_item, null, getContext());
				}

				PopupItem item = getItem(position);

				CheckBox icon = (CheckBox)itemView.findViewById(R.id.icon);
				icon.setChecked(item.isChecked());
				// An icon resource of zero or less hides the checkbox with GONE, though its
				// checked state is still set from the item.
				if (item.getIconRes() > 0) {
					icon.setVisibility(View.VISIBLE);
					icon.setButtonDrawable(item.getIconRes());
				} else {
					icon.setVisibility(View.GONE);
				}

				TextView label = (TextView)itemView.findViewById(R.id.label);
				label.setText(item.getTextRes());
				label.setSelected(item.isChecked());

				itemView.setEnabled(item.isEnabled());
			}

			return itemView;
		}
	}


	//--- Members ---//

	private OnPopupItemClickListener listener = null;

	private ItemAdapter adapter;
    private Context context;

	//--- Constructors ---//

	public ItemPopupWindow(Context context, int popupWidth, int dropDownGravity) {
		super(context);
        // The context must be stored before setAdapter(getItemAdapter()) below, because the
        // adapter is built from this field on first use.
        this.context = context;

		setContentWidth(popupWidth);
		setDropDownGravity(dropDownGravity);
		setAdapter(getItemAdapter());
		setBackgroundDrawable(ContextCompat.getDrawable(TheChurchApp.getAppContext(), R.drawable.background_popuplist));
		setModal(true);

		setOnItemClickListener(this);
	}


	//--- Private Methods ---//

	private ItemAdapter getItemAdapter() {
		// Created once and reused, so every item method works on the same adapter that the popup
		// displays.
		if (adapter == null) {
			adapter = new ItemAdapter(context);
		}

		return adapter;
	}



	//--- Public Methods ---//

	public void addItem(PopupItem item) {
		item.owner = this;
		getItemAdapter().add(item);
	}

	public void clearItems() { getItemAdapter().clear(); }

	public int getItemCount() {
		return getItemAdapter().getCount();
	}

	public PopupItem getItemAt(int position) {
		// Returns null when position is at or past the count; a negative position is not checked
		// here.
		return (getItemAdapter().getCount() > position) ? getItemAdapter().getItem(position) : null;
	}

	public void notifyItemsChanged() {
		getItemAdapter().notifyDataSetChanged();
	}

	public void setOnPopupItemClickListener(OnPopupItemClickListener listener) {
		this.listener = listener;
	}

	public void showAnchoredTo(View anchor) {
		setAnchorView(anchor);
		show();
	}


	//--- OnItemClickListener Methods ---//

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The popup closes for an out-of-range position, a missing listener or a false return;
		// only a true return keeps it open, for example to toggle a checked item in place.
		if (position < 0 ||
			position >= getItemAdapter().getCount() ||
			listener == null ||
			!listener.onPopupItemClick(this, getItemAt(position)) ) {

				dismiss();
		}
	}
}
