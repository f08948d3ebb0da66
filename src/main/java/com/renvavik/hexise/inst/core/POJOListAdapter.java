/*
 * Backs an Android list view with a typed List. getView reuses a recycled row or inflates the
 * layout given at construction, then hands the row and its item to the subclass's bindView. The
 * list can be swapped through setInput, and counts and lookups read it directly, so a null list
 * fails until one is set.
 */
package com.renvavik.hexise.inst.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * This adapter can exchange the underling list, support more meaningful method
 * to fetch element.
 * 
 */
public abstract class POJOListAdapter<T> extends BaseAdapter {
	protected List<T> items;
	protected Context mContext;
	protected int mLayout;
	protected LayoutInflater mInflater;

	public POJOListAdapter(Context context, int layout) {
		this(context, layout, null);
	}

	public POJOListAdapter(Context context, int layout, List<T> items) {
		this.mContext = context;
		this.items = items;
		this.mLayout = layout;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/*
	 * Clients can change the underling objects
	 */
	public void setInput(List<T> items) {
		// Only the reference is replaced, so the adapter still has to be notified before the view
		// redraws.
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Positions past the end of the list are rejected before any view is built or bound.
		if (position >= getCount()) {
			throw new IllegalStateException("list do not have any element at position " + position);
		}

		View v = convertView;

		// A recycled row is bound again as it is. A fresh row is inflated only when there is none,
		// and it is not attached to the parent.
		if (v == null) {
			v = newView(parent, position);
		}

		T o = getItem(position);
		bindView(v, mContext, o);

		return v;
	}

	protected View newView(ViewGroup parent, int position) {
		return mInflater.inflate(mLayout, parent, false);
	}

	protected abstract void bindView(View view, Context context, T item);

	public List<T> getItems() {
		return items;
	}
}
