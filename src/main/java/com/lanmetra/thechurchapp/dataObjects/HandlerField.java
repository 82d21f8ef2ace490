/*
 * Models a field whose tap opens an in-app navigation target. A handler name and a link are
 * stored, and once both are non-empty a NavigationItem is built from them, using the handler name
 * as both item name and handler type and the link as handler parameters. The item is built either
 * when the link is set or lazily on first read.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

public class HandlerField extends Field {

	private transient NavigationItem navigationItem;

	private String handlerName;
	private String link;

	/**
	 * The copy shares the same NavigationItem instance rather than building its own.
	 */
	protected void copyTo(HandlerField field) {
		super.copyTo(field);

		field.navigationItem = navigationItem;
		field.handlerName = handlerName;
		field.link = link;
	}

	@Override
	public HandlerField copy() {
		HandlerField newField = new HandlerField();
		copyTo(newField);
		return newField;
	}

	public NavigationItem getNavigationItem() {
		if (navigationItem == null) {
			setNavigationItemIfPossible();
		}
		return navigationItem;
	}
	
	private NavigationItem createNavigationItem(String name, String handlerType, String params) {
		NavigationItem navigationItem = new NavigationItem(false);
		navigationItem.setName(name);
		navigationItem.setNavigationHandler(NavigationHandler.CreateHandler(handlerType, params));
		return navigationItem;
	}

	/**
	 * Builds nothing, so an item that was already built keeps its previous handler.
	 */
	public void setHandler(String handler) {
		this.handlerName = handler;
	}
	
	private void setNavigationItemIfPossible() {
		if (handlerName != null && !handlerName.equals("") && link != null && !link.equals("")) {
			navigationItem = createNavigationItem(handlerName, handlerName, link);
		}
	}

	public void setLink(String link) {
		this.link = link;
		setNavigationItemIfPossible();
	}

	@Override
	public String toString() {
		return String.format("%s Handler: %s Link: %s", super.toString(), handlerName, link);
	}
}
