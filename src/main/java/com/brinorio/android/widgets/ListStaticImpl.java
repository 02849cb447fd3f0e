/*
 * Renders a query widget's data set either as a table, with an optional bold header row and one
 * cell per column, or as a plain list of text rows, rebuilding the container's children each time
 * setObjects receives data. constructView inflates the matching layout and starts with an empty
 * ListDataSet, so the empty or loading placeholder shows until data arrives. Each row carries its
 * Item as its view tag. Selection lists index rows by item id so setSelection can find a row
 * again, while clickable lists run a single action directly or offer several in a popup menu. The
 * selected row and the loading flag are shared state read by getSelectedItem and
 * updateLoadingText.
 */
package com.brinorio.android.widgets;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.UUID;
import com.brinorio.android.R;
import com.brinorio.android.ViewActivity;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.data.DataSet;
import com.brinorio.data.Item;
import com.brinorio.data.ListDataSet;
import com.brinorio.log.Logger;
import com.brinorio.rhino.FunctionExpression;
import com.brinorio.rhino.ui.InfoItem;
import com.brinorio.rhino.ui.ListItem;
import com.brinorio.rhino.ui.ListItem.Action;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListStaticImpl extends QueryWidget {
  public static final Logger log = Logger.get("ListStaticImpl");

  /**
   * Listen for a selection to be made from the list
   */
  private View.OnClickListener selectionListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The clicked row becomes the selection; setSelectedRow clears the previous row's selected
      // state and triggers validation.
      setSelectedRow(v);
    }
  };

  /**
   * Listen for an action to be taken on a row of the list
   */
  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // Actions are read from the widget's item at click time, so the menu always reflects the
      // current action list.
      List<Action> actions = getItem().getActions();
      final Item item = itemFromRow(view);
      // One action runs straight away, several open a popup, and an empty action list makes the
      // click do nothing.
      if (actions.size() == 1) {
        performAction(actions.get(0), item);
      } else if (actions.size() > 1) {
        // The popup menu is anchored to the row.
        PopupMenu menu = new PopupMenu(ListStaticImpl.this.getContext(), view);
        // Maps each menu entry back to its action so the menu callback can find which action was
        // chosen.
        final Map<MenuItem, Action> menuItems = new HashMap<MenuItem, Action>();
        for (Action action : actions) {
          // Actions without a label get no menu entry and so cannot be chosen from the popup.
          if (action.getLabel() != null) {
            MenuItem menuItem = menu.getMenu().add(action.getLabel().format(environment.getScope()));
            menuItems.put(menuItem, action);
          }
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem menuItem) {
            // The row's item was captured when the popup opened, so the action runs on the row
            // that was pressed.
            performAction(menuItems.get(menuItem), item);
            // Returning true marks the menu click as handled.
            return true;
          }
        });
        menu.show();
      }
    }
  };

  /**
   * The row view currently marked selected, or null when nothing is selected.
   */
  private View selectedRow = null;
  private boolean loading = false;
  /**
   * Set only while the container shows the empty placeholder, so loading-state changes can update
   * its text in place.
   */
  private TextView loadingTextView = null;
  /**
   * Kept so setError can recolour the heading cells; null when the table has no header row.
   */
  private ViewGroup headerView = null;
  /**
   * Item id to row view, filled only for selection lists and cleared on every rebuild.
   */
  private Map<UUID, View> rows = new HashMap<UUID, View>();

  public ListStaticImpl(WidgetEnvironment environment, ListItem item) {
    super(environment, item);
  }

  private void performAction(Action action, Item item) {
    FunctionExpression onPress = action.getOnPress();
    // The cast runs before the onPress check, so the hosting activity must be a ViewActivity even
    // for actions with no handler.
    ViewActivity viewActivity = (ViewActivity)activity;
    if (onPress != null) {
      // The row's item is passed twice to getFunctionCall together with the widget scope, and the
      // resulting call is handed to the activity with false as its second argument.
      viewActivity.performButtonAction(onPress.getFunctionCall(getScope(), item, item), false);
    }
  }

  @Override
  public void constructView(ViewGroup container) {
    super.constructView(container);
    // Both layouts must contain the static_list_container view that getContainer looks up.
    if (item.hasColumns()) {
      setView(inflateFormComponent(container, R.layout.form_static_table));
    } else {
      setView(inflateFormComponent(container, R.layout.form_static_list));
    }
    // An empty data set makes the first build show the placeholder instead of rows.
    setObjects(new ListDataSet(item.getType()));
  }

  @Override
  public void setError(boolean hasError) {
    super.setError(hasError);
    if (headerView != null) {
      for (int i = 0; i < headerView.getChildCount(); i++) {
        View cell = headerView.getChildAt(i);
        if (cell != null) {
          // Header cells turn red while the widget has an error and back to blue once it clears.
          cell.setBackgroundResource(hasError ? R.color.primary_red : R.color.primary_blue);
        }
      }
    }
  }

  @Override
  protected void setLoadingIndicator(boolean loading) {
    this.loading = loading;
    updateLoadingText();
  }

  private void updateLoadingText() {
    // Does nothing unless the placeholder exists; otherwise it shows the loading string or the
    // item's empty text evaluated in the widget scope.
    if (loadingTextView != null) {
      if (loading) {
        loadingTextView.setText(getContext().getText(R.string.loading_data));
      } else {
        loadingTextView.setText(item.getEmptyText(getScope()));
      }
    }
  }

  private void constructTable(DataSet objects) {
    // Clearing first keeps ids from a previous data set from pointing at rows that are about to be
    // detached.
    rows.clear();
    Evaluable scope = getScope();

    // Inflate the table header, adding the column headings
    LayoutInflater inflater = activity.getLayoutInflater();
    LinearLayout container = getContainer();
    container.removeAllViews();
    if (item.hasHeaderRow()) {
      ViewGroup header = (ViewGroup)inflater.inflate(
          R.layout.form_static_table_header_row, container, false);
      for (InfoItem infoItem : item.getColumns()) {
        TextView heading = (TextView)inflater.inflate(
            R.layout.form_static_table_header_cell, header, false);
        // Keeps the cell's existing typeface family and only adds bold.
        heading.setTypeface(heading.getTypeface(), Typeface.BOLD);
        heading.setText(infoItem.getLabel(scope));
        header.addView(heading);
      }
      container.addView(header);
      headerView = header;
    } else {
      headerView = null;
    }

    // Construct each row of the table
    int layout = item.isClickableList()
          ? R.layout.form_static_table_row_clickable
          : R.layout.form_static_table_row;
    if (!objects.isEmpty()) {
      for (Item object : objects) {
        ViewGroup row = (ViewGroup)inflater.inflate(layout, container, false);
        row.setTag(object);
        // Selection takes priority: a list that is both selection and clickable gets the selection
        // listener, though it still uses the clickable row layout.
        if (item.isSelectionList()) {
          row.setOnClickListener(selectionListener);
          rows.put(object.getId(), row);
        } else if (item.isClickableList()) {
          row.setOnClickListener(clickListener);
        }
        for (InfoItem infoItem : item.getColumns()) {
          TextView child = (TextView)inflater.inflate(R.layout.form_static_table_cell, row, false);
          // Each column's InfoItem supplies the cell text for this row's item.
          child.setText(infoItem.getText(object));
          row.addView(child);
        }
        container.addView(row);
      }
      // Dropping the placeholder reference stops later loading changes from writing to a view no
      // longer in the container.
      loadingTextView = null;
    } else {
      // Populate an empty table (with the "no data" or "loading" message)
      loadingTextView = (TextView)inflater.inflate(R.layout.form_static_table_empty, container, false);
      updateLoadingText();
      container.addView(loadingTextView);
    }
  }

  private void constructList(DataSet objects) {
    // Same rebuild order as constructTable: forget old rows, empty the container, then add one
    // view per item.
    rows.clear();
    LayoutInflater inflater = activity.getLayoutInflater();
    LinearLayout container = getContainer();
    container.removeAllViews();
    if (!objects.isEmpty()) {
      int layout =
          item.isClickableList() ? R.layout.form_static_list_item_clickable : R.layout.form_static_list_item;
      for (Item object : objects) {
        TextView text = (TextView)inflater.inflate(layout, container, false);
        // Each list row is a single TextView holding the item's display text.
        text.setText(object.getDisplay());
        text.setTag(object);
        if (item.isSelectionList()) {
          text.setOnClickListener(selectionListener);
          rows.put(object.getId(), text);
        } else if (item.isClickableList()) {
          text.setOnClickListener(clickListener);
        }
        container.addView(text);
      }
    } else {
      // With no items, a single placeholder row shows the loading or empty-data message.
      loadingTextView = (TextView)inflater.inflate(R.layout.form_static_list_item_empty, container, false);
      updateLoadingText();
      container.addView(loadingTextView);
    }
  }

  @Override
  protected void setObjects(DataSet data) {
    // Populate the input with the new set of data
    if (item.hasColumns()) {
      // The same column check as constructView, so rows are built to match the inflated layout.
      constructTable(data);
    } else {
      constructList(data);
    }
  }

  @Override
  protected void setSelection(Item object) {
    // Apply the new selection, whether null or an object
    setSelectedRow(object == null ? null : rows.get(object.getId()));
  }

  public LinearLayout getContainer() {
    return (LinearLayout)view.findViewById(R.id.static_list_container);
  }

  @Override
  protected Item getSelectedItem() {
    // With no selected row, the widget reports no selected item.
    if (selectedRow == null) {
      return null;
    }
    Item item = itemFromRow(selectedRow);
    // A row whose item has been deleted reports no selection, although the row itself stays marked
    // selected.
    return item.isDeleted() ? null : item;
  }

  private Item itemFromRow(View row) {
    // Relies on every row built here having its Item set as its tag.
    return (Item)row.getTag();
  }

  private void setSelectedRow(View row) {
    // Unselecting the old row first means passing the same row again leaves it selected.
    if (selectedRow != null) {
      selectedRow.setSelected(false);
    }
    if (row != null) {
      row.setSelected(true);
    }
    selectedRow = row;
    // Runs after the new row is stored, so validation reads the updated selection through
    // getSelectedItem.
    updateAndValidate();
  }
}
