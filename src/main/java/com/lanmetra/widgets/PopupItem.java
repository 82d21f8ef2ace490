/*
 * One popup row: an id, text and icon resource ids, and enabled and checked flags. The checked,
 * icon and text setters notify the owning popup only when the value actually changes.
 */
package com.lanmetra.widgets;

public class PopupItem {

	int itemId;
	int textRes;
	int iconRes;


	boolean enabled = true;
	boolean checked = false;

	/**
	 * Set by ItemPopupWindow.addItem; while it is null, changes are not pushed to any list.
	 */
	ItemPopupWindow owner;

	//--- Constructors ---//

	public PopupItem() { }

	public PopupItem(int itemId, int textRes, int iconRes) {
		this.itemId = itemId;
		this.textRes = textRes;
		this.iconRes = iconRes;
	}

	private void notifyOwner() {
		if (owner != null) { owner.notifyItemsChanged(); }
	}


	//--- Public Methods ---//

	public int getIconRes() {
		return iconRes;
	}

	public int getItemId() {
		return itemId;
	}

	public int getTextRes() {
		return textRes;
	}

	public boolean isChecked() {
		return checked;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;

			notifyOwner();
		}
	}

	public void setIconRes(int iconRes) {
		if (this.iconRes != iconRes) {
			this.iconRes = iconRes;
			notifyOwner();
		}
	}

	public void setTextRes(int textRes) {
		if (this.textRes != textRes) {
			this.textRes = textRes;
			notifyOwner();
		}
	}
}
