package app.web;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over items that make their own rows. Each item class is its own view type, so a
 * row is only ever reused by an item of the kind that made it.
 */
public class CategoryListAdapter extends BaseAdapter {

	/**
	 * One row of the list and the object it stands for.
	 */
	public interface ListItem {

		/**
		 * The row, reusing convertView (made by an item of the same class) when it fits.
		 */
		View getView(View convertView, ViewGroup parent);

		Object getItem();
	}

	private final List<ListItem> items;

	private final List<Class<?>> types = new ArrayList<Class<?>>();

	public CategoryListAdapter(List<ListItem> items) {
		this.items = items;
		for (ListItem item : items) {
			if (!types.contains(item.getClass())) {
				types.add(item.getClass());
			}
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * The object the item at position stands for (a category, a POI, a date).
	 */
	@Override
	public Object getItem(int position) {
		return items.get(position).getItem();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return Math.max(1, types.size());
	}

	@Override
	public int getItemViewType(int position) {
		return types.indexOf(items.get(position).getClass());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position).getView(convertView, parent);
	}
}
