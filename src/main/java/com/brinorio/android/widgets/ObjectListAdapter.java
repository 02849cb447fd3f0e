/*
 * Adapts a DataSet for a spinner-style list, optionally adding a leading "none" entry at position
 * 0 that stands for a null Item. getCount, getItem and getIndex all shift positions by the same
 * offset of one when allowNone is set. objects starts null, so setObjects must be called before
 * the list is counted or searched.
 */
package com.brinorio.android.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinorio.android.R;
import com.brinorio.data.DataSet;
import com.brinorio.data.Item;

public class ObjectListAdapter extends BaseAdapter {
  private DataSet objects;
  private boolean allowNone = true;
  private boolean loading = false;
  private LayoutInflater inflater;

  /**
   * Construct an object list adapter for the user interface
   */
  public ObjectListAdapter(LayoutInflater inflater, boolean allowNone) {
    this.inflater = inflater;
    this.allowNone = allowNone;
  }

  public void setObjects(DataSet objects) {
    this.objects = objects;
    super.notifyDataSetChanged();
  }

  public void setLoadingIndicator(boolean loading) {
    this.loading = loading;
    super.notifyDataSetChanged();
  }

  /**
   * Look for the object in the list of objects or null
   */
  public int getIndex(Item item) {
    // Example with allowNone: a match at data index 2 returns position 3, and no match returns 0,
    // the none entry. Without allowNone, no match also returns 0, which is the first real item.
    int optional = allowNone ? 1 : 0;
    for (int i = 0; i < objects.size(); i++) {
      if (objects.get(i).equals(item)) {
        return i + optional;
      }
    }
    return optional > 0 ? optional - 1 : 0;
  }

  @Override
  public int getCount() {
    return objects.size() + (allowNone ? 1 : 0);
  }

  @Override
  public Item getItem(int i) {
    int optional = allowNone ? 1 : 0;
    // With allowNone, position 0 gives null and position 1 gives data index 0.
    return i < optional ? null : objects.get(i - optional);
  }

  @Override
  public long getItemId(int i) {
    // Ids are simply positions, so they shift when the data changes.
    return i;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    if (view == null) {
      // Only inflates when there is no recycled view to reuse.
      view = inflater.inflate(R.layout.form_spinner_item, viewGroup, false);
    }
    TextView textItem = (TextView)view;
    Item object = getItem(i);
    CharSequence label;
    if (object == null) {
      // The null row says loading only while loading with an empty data set; otherwise it prompts
      // to select one.
      if (loading && objects.size() == 0) {
        label = getContext().getText(R.string.loading_data);
      } else {
        label = getContext().getText(R.string.select_one);
      }
    } else {
      label = object.getDisplay();
    }
    textItem.setText(label);
    return view;
  }

  private Context getContext() {
    return inflater.getContext();
  }
}
