/*
 * Wraps an ArrayList as a List that also extends java.util.Observable, so observers learn of
 * changes made through its mutating methods. Reads go straight to the backing list. Each mutator
 * changes the list, marks the object changed when the change took effect, and calls
 * notifyObservers with no argument. Observers are reached synchronously on the calling thread, and
 * only while the changed flag is set. Iterators, list iterators and sub-lists are views of the
 * backing list, so edits made through them send no notification.
 */
package com.lanmetra.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;

public class ObservableList<E> extends Observable implements List<E>
{
	/**
	 * Package-private backing list; writing to it directly skips notification.
	 */
	List<E> items = new ArrayList<>();

	@Override
	public void add(int index, E object)
	{
		items.add(index, object);
		setChanged();
		notifyObservers();
	}

	@Override
	public boolean add(E object)
	{
		boolean result = items.add(object);
		// When the add reports false, setChanged is skipped and the notifyObservers call that
		// follows reaches no one; the other boolean mutators work the same way.
		if (result)
			setChanged();
		notifyObservers();
		return result;
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> collection)
	{
		boolean result = items.addAll(index, collection);
		if (result)
			setChanged();
		notifyObservers();
		return result;
	}

	@Override
	public boolean addAll(Collection<? extends E> collection)
	{
		boolean result = items.addAll(collection);
		if (result)
			setChanged();
		notifyObservers();
		return result;
	}

	@Override
	public void clear()
	{
		// Notifies even when the list was already empty, because setChanged is called here without
		// a check.
		items.clear();
		setChanged();
		notifyObservers();
	}

	@Override
	public boolean contains(Object object)
	{
		return items.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection)
	{
		return items.containsAll(collection);
	}

	@Override
	public boolean equals(Object object)
	{
		// Compares the backing list with the argument, so this equals any List holding the same
		// elements in the same order.
		return items.equals(object);
	}

	@Override
	public E get(int index)
	{
		return items.get(index);
	}

	@Override
	public int hashCode()
	{
		return items.hashCode();
	}

	@Override
	public int indexOf(Object object)
	{
		return items.indexOf(object);
	}

	@Override
	public boolean isEmpty()
	{
		return items.isEmpty();
	}

	@Override
	public Iterator<E> iterator()
	{
		return items.iterator();
	}

	@Override
	public int lastIndexOf(Object object)
	{
		return items.lastIndexOf(object);
	}

	@Override
	public ListIterator<E> listIterator()
	{
		return items.listIterator();
	}

	@Override
	public ListIterator<E> listIterator(int index)
	{
		return items.listIterator(index);
	}

	@Override
	public E remove(int index)
	{
		// Like set, an indexed remove notifies without a check; an index out of range throws
		// before setChanged, so nothing is sent.
		E object = items.remove(index);
		setChanged();
		notifyObservers();
		return object;
	}

	@Override
	public boolean remove(Object object)
	{
		boolean result = items.remove(object);
		if (result)
			setChanged();
		notifyObservers();
		return result;
	}

	@Override
	public boolean removeAll(Collection<?> collection)
	{
		boolean result = items.removeAll(collection);
		if (result)
			setChanged();
		notifyObservers();
		return result;
	}

	@Override
	public boolean retainAll(Collection<?> collection)
	{
		boolean result = items.retainAll(collection);
		if (result)
			setChanged();
		notifyObservers();
		return result;
	}

	@Override
	public E set(int index, E object)
	{
		E oldObject = items.set(index, object);
		setChanged();
		notifyObservers();
		return oldObject;
	}

	@Override
	public int size()
	{
		return items.size();
	}

	@Override
	public List<E> subList(int start, int end)
	{
		return items.subList(start, end);
	}

	@Override
	public Object[] toArray()
	{
		return items.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array)
	{
		return items.toArray(array);
	}

	@Override
	public String toString()
	{
		return items.toString();
	}
}
