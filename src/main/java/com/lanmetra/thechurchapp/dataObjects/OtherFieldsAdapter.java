/*
 * Renders a list of contact-style fields as rows of one layout and wires each row's tap to the
 * matching action. getView reuses or inflates a row, picks a setup method by the field's runtime
 * type, and shows a separator under every row but the last. Telephone rows call the number, email
 * rows open a send chooser, and directions rows view the field's URI. Handler rows open an in-app
 * navigation target, and plain fields are not clickable.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.ViewUtil;

import java.util.List;

public class OtherFieldsAdapter extends ArrayAdapter<Field> {
	private static final String TAG = "OtherFieldsAdapter";
	private static final int LAYOUT = R.layout.otherfields_row;
	private static final int ROW_SEPARATOR = R.id.row_separator;
	private static final int DIRECTIONS_FIELD_TEXT = R.string.directions_field_text;
	private static final int DIRECTIONS_FIELD_TEXT_COLOR = R.color.directions_field_text;

	/**
	 * Taken from the list at construction, so later changes to the list do not move the last-row
	 * separator.
	 */
	private int numberOfItems = 0;

	public OtherFieldsAdapter(Context context, List<Field> items) {
		super(context, LAYOUT, items);
		numberOfItems = items.size();
	}

	/**
	 * Starts whatever activity handles ACTION_VIEW for the field's URI, using the adapter's own
	 * context.
	 */
	private View.OnClickListener getDirectionsClickListener(final DirectionsField field) {
		final OtherFieldsAdapter adapter = this;
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, field.getUri());
				adapter.getContext().startActivity(intent);
			}
		};
	}

	private View.OnClickListener getEmailClickListener(final EmailField field) {
		final OtherFieldsAdapter adapter = this;
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chooser lets the user pick a mail app. The address goes in as a one-element
				// array, which is the form EXTRA_EMAIL takes.
				final Intent mailto = new Intent(android.content.Intent.ACTION_SEND);
				mailto.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { field.address });
				mailto.putExtra(android.content.Intent.EXTRA_SUBJECT, field.subject);
				mailto.putExtra(android.content.Intent.EXTRA_TEXT, field.body);
				mailto.setType("plain/text");
				String title = adapter.getContext().getString(R.string.email_chooser);
				adapter.getContext().startActivity(android.content.Intent.createChooser(mailto, title));
			}
		};
	}

	private View.OnClickListener getHandlerClickListener(final HandlerField field) {
		final OtherFieldsAdapter adapter = this;
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NavigationItem navItem = field.getNavigationItem();
				// No item exists until both the handler name and the link are non-empty, so a tap
				// does nothing before then.
				if (navItem != null) {
					NavigationHandler.loadHandler(TAG, navItem.getNavigationHandler(), adapter.getContext());
				}
			}
		};
	}

	private View.OnClickListener getTelephoneClickListener(final TelephoneField field) {
		final OtherFieldsAdapter adapter = this;
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppInfo.callNumber(adapter.getContext(), field.number);
			}
		};
	}

	private void hideDisclosureIndicator(View row) {
		ImageView indicator = (ImageView) row.findViewById(R.id.row_indicator);
		indicator.setVisibility(View.GONE);
	}

	private View inflateViewIfViewIsNull(View row) {
		if (row == null) {
			row = ViewUtil.inflateLayout(R.layout.otherfields_row, null, getContext());
		}

		return row;
	}

	private void setKeyValue(View row, String key, String value) {
		TextView keyView = (TextView) row.findViewById(R.id.row_key);
		TextView valueView = (TextView) row.findViewById(R.id.row_value);
		keyView.setText(key.toLowerCase());
		valueView.setText(value);
	}

	private void setValueOnly(View row, String value) {
		TextView keyView = (TextView) row.findViewById(R.id.row_key);
		TextView valueView = (TextView) row.findViewById(R.id.row_value);
		// Hides the key label and the disclosure arrow, leaving only the value.
		keyView.setVisibility(View.GONE);
		valueView.setText(value);
		hideDisclosureIndicator(row);
	}

	/**
	 * Only the first matching instanceof check applies, so a field matching several checks gets
	 * the earliest setup. The plain Field overload is the fallback.
	 */
	private void setupFieldRow(View row, Field field) {
		if (field instanceof TelephoneField) {
			setupRow(row, (TelephoneField) field);
		} else if (field instanceof EmailField) {
			setupRow(row, (EmailField) field);
		} else if (field instanceof DirectionsField) {
			setupRow(row, (DirectionsField) field);
		} else if (field instanceof HandlerField) {
			setupRow(row, (HandlerField) field);
		} else {
			setupRow(row, field);
		}
	}

	private void setupRow(View row, DirectionsField field) {
		Log.d(TAG, "Directions Field: " + field.toString());
		// Shows a fixed label from resources rather than the field's own text, centred and
		// coloured.
		setValueOnly(row, getContext().getString(DIRECTIONS_FIELD_TEXT));
		Context context = TheChurchApp.getAppContext();
		int textColor = ContextCompat.getColor(context, DIRECTIONS_FIELD_TEXT_COLOR);

		TextView valueView = (TextView) row.findViewById(R.id.row_value);

		valueView.setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL);
		valueView.setTextColor(textColor);

		row.setOnClickListener(getDirectionsClickListener(field));
	}

	private void setupRow(View row, EmailField field) {
		Log.d(TAG, "Email Field: " + field.toString());
		setKeyValue(row, field.name, field.address);
		row.setOnClickListener(getEmailClickListener(field));
	}

	private void setupRow(View row, Field field) {
		Log.d(TAG, "Field: " + field.toString());
		// Clearing the listener matters because a reused row may still carry one from a clickable
		// field.
		row.setOnClickListener(null);
		row.setClickable(false);
		// A field with no name shows only its value. A named field shows both but still hides the
		// arrow, since the row does nothing when tapped.
		if (field.name == null || field.name.equals("")) {
			setValueOnly(row, field.value);
		} else {
			setKeyValue(row, field.name, field.value);
			hideDisclosureIndicator(row);
		}
	}

	/**
	 * Unlike a plain field, a named handler row keeps its disclosure arrow, and the row gets a
	 * click listener either way.
	 */
	private void setupRow(View row, HandlerField field) {
		if (field.name == null || field.name.equals("")) {
			setValueOnly(row, field.value);
		} else {
			setKeyValue(row, field.name, field.value);
		}
		row.setOnClickListener(getHandlerClickListener(field));
	}

	private void setupRow(View row, TelephoneField field) {
		Log.d(TAG, "Telephone Field: " + field.toString());
		setKeyValue(row, field.name, field.number);
		row.setOnClickListener(getTelephoneClickListener(field));
	}

	private void showSeparatorIfNotLastRow(View row, int position) {
		// With three items, rows 0 and 1 show the separator and row 2 does not.
		if (position < numberOfItems - 1) {
			row.findViewById(ROW_SEPARATOR).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		Field field = getItem(position);

		row = inflateViewIfViewIsNull(row);
		setupFieldRow(row, field);
		showSeparatorIfNotLastRow(row, position);

		return row;
	}
}
