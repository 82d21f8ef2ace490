/*
 * Extends the table parser with grid settings and row images. It reads grid-titleposition into the
 * GridHandler's title flags, stores each row's image per screen type and names rows from their
 * title element. When thumbnails are applied, the image URL is used, with the icon URL as a
 * fallback.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import android.sax.Element;
import android.sax.EndTextElementListener;

import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableParser;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.ImageUrlStore;
import com.lanmetra.util.ImageUrlStore.ImageType;
import com.lanmetra.util.ImageUrlStore.ScreenType;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.List;

/**
 * Parses for grid view content, including special parsing specifically for grid tableSettings.
 */
public class GridParser extends TableParser {
	@Override
	protected void resetRowState() {
		super.resetRowState();
		// Cleared together with the base row state so that a value never carries over into the
		// next row.
		rowName = null;
	}

	@Override
	protected void bindTableParsers(final TableHandler handler, final TableRow row, final List<TableRow> items, final ImageUrlStore imageUrls, Element contentElement,
			Element tableElement, final Element rowElement) {
		super.bindTableParsers(handler, row, items, imageUrls, contentElement, tableElement, rowElement);
		Element tableSettingsElement = tableElement.getChild("tablesettings");
		if (tableSettingsElement != null) {
			tableSettingsElement.getChild("grid-titleposition").setEndTextElementListener(new EndTextElementListener() {
				// The title position decides both flags: "overlay" gives below=false and
				// visible=true, "none" makes both false, and an empty or any other value makes
				// both true.
				public void end(String body) {
					// Setting may be "overlay" or "none"
					boolean isBelow = !StringUtils.isNotEmpty(body) || (!body.equals("overlay") && !body.equals("none"));
					((GridHandler)handler).isRowTitleBelow = isBelow;

					boolean isVisible = !StringUtils.isNotEmpty(body) || !body.equals("none");
					((GridHandler)handler).isRowTitleVisible = isVisible;
				}
			});
		}

		// The row's images go into the shared ImageUrlStore, keyed by screen type, in the same way
		// as on the event detail page.
		rowElement.getChild("image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				URL url = StringUtils.parseUrl(TAG, body);
				imageUrls.setUrl(ScreenType.NONE, ImageType.IMAGE, url);
			}
		});

		rowElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				URL url = StringUtils.parseUrl(TAG, body);
				imageUrls.setUrl(ScreenType.DOUBLE, ImageType.IMAGE, url);
			}
		});

		rowElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad/", "image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				URL url = StringUtils.parseUrl(TAG, body);
				imageUrls.setUrl(ScreenType.IPAD, ImageType.IMAGE, url);
			}
		});

		rowElement.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad_double/", "image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				URL url = StringUtils.parseUrl(TAG, body);
				imageUrls.setUrl(ScreenType.IPADDOUBLE, ImageType.IMAGE, url);
			}
		});

		rowElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// The title sets the row name only while rowName is empty, and onRowParsed applies
				// a non-empty rowName over it.
				if (!StringUtils.isNotEmpty(rowName)) {
					row.setName(StringUtils.parseOptionalString(TAG, body));
				}
			}
		});
	}

	@Override
	protected void onRowParsed(TableRow row) {
		if (StringUtils.isNotEmpty(rowName)) {
			row.setName(rowName);
		}
	}

	@Override
	protected void applyThumbnail(TableRow lastRow, ImageUrlStore imageUrls) {
		URL url = imageUrls.getUrl(ImageType.IMAGE);
		// The image URL is preferred and the icon URL is the fallback, so a row with only an icon
		// still gets a thumbnail.
		lastRow.setThumbnailUrl((url == null) ? imageUrls.getUrl(ImageType.ICON) : url);
	}

	private String rowName = null;
	private static final String TAG = "GridParser";
}
