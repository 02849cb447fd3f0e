/*
 * Shows a button as a MenuOption row, and on each refresh sets its label, its subtext or none, and
 * an icon loaded from the application's bitmap cache, filled or not depending on the item.
 */
package com.brinorio.android.widgets;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.brinorio.Evaluable;
import com.brinorio.android.ApplicationBitmapCache;
import com.brinorio.android.MenuOption;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.log.Logger;
import com.brinorio.rhino.ui.ButtonItem;

/**
 * A button shown as a menu option, with a label, optional subtext and an optional icon.
 */
public class MenuButtonImpl extends ButtonImpl {
  public static final Logger log = Logger.get("MenuButtonImpl");

  public MenuButtonImpl(WidgetEnvironment environment, ButtonItem item) {
    super(environment, item);
  }

  @Override
  public void constructView(ViewGroup container) {
    setView(inflateFormComponent(container, R.layout.form_menu_button));
  }

  @Override
  public void refresh(Evaluable scope) {
    super.refresh(scope);
    // The root of form_menu_button must be a MenuOption for this cast to work.
    MenuOption option = (MenuOption)view;
    option.setText(item.getLabel(scope));
    if (item.getSubtext() != null) {
      option.setSubtext(item.getSubtext().format(scope));
    } else {
      // A null subtext clears any text from an earlier refresh.
      option.setSubtext(null);
    }
    // With no icon reference, setIcon is not called and any earlier icon stays.
    if (item.getIconRef() != null) {
      Drawable iconDrawable = null;
      ApplicationBitmapCache cache = ApplicationBitmapCache.cacheFor(environment.getApplicationInstance().
          getApplication());
      String fileName = item.getIconRef(scope);
      Bitmap bitmap = cache.getBitmap(fileName);
      // A bitmap missing from the cache leaves the drawable null, and null is passed to setIcon.
      if (bitmap != null) {
        iconDrawable = new BitmapDrawable(activity.getResources(), bitmap);
      }
      boolean filled = item.fillIcon(scope);
      option.setIcon(iconDrawable, filled);
    }
  }
}
