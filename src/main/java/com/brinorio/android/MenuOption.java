/*
 * Builds a list row that inflates its own layout of two icon slots, a main text and a subtext. It
 * fills them from XML attributes when these are given and lets callers change them afterwards.
 * Every constructor runs initialize once. The setters skip any view the layout lacks, except
 * setText, which expects the main text view to exist.
 */
package com.brinorio.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A menu option view with an icon, text and subtext
 */
public class MenuOption extends LinearLayout {

  private TextView text;
  private TextView subtext;
  private ImageView iconPadded;
  private ImageView iconFilled;

  private View iconContainer;

  public MenuOption(Context context) {
    this(context, null);
  }

  public MenuOption(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(attrs);
  }

  public MenuOption(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs);
    initialize(attrs);
  }

  /**
   * The context must be an Activity, because its layout inflater is used. The layout is attached
   * to this view, so the lookups below search it.
   */
  private void initialize(AttributeSet attrs) {
    /* Inflate the layout */
    ((Activity) getContext()).getLayoutInflater().inflate(R.layout.menu_option, this, true);

    /* Locate all views of interest */
    iconPadded = (ImageView) findViewById(R.id.menu_option_icon_padded);
    iconFilled = (ImageView) findViewById(R.id.menu_option_icon_filled);
    iconContainer = findViewById(R.id.menu_option_icon_container);
    text = (TextView) findViewById(R.id.menu_option_text);
    subtext = (TextView) findViewById(R.id.menu_option_subtext);

    /* Initialize from attributes */
    if (attrs != null) {
      // Values are read through the ServiceOption styleable. The array is recycled only after all
      // three values are read.
      TypedArray typedArray =
          getContext().obtainStyledAttributes(attrs, R.styleable.ServiceOption, 0, 0);

      // Set drawable icon
      if (iconPadded != null) {
        // A missing drawable attribute yields resource id 0.
        iconPadded.setImageResource(typedArray.getResourceId(R.styleable.ServiceOption_android_drawable,
            0));
      }

      // Set main text
      setText(typedArray.getString(R.styleable.ServiceOption_android_text));

      // Set subtext
      setSubtext(typedArray.getString(R.styleable.ServiceOption_subtext));
      
      typedArray.recycle();
    }
  }

  public void setText(String text) {
    this.text.setText(text);
  }

  public void setSubtext(String text) {
    if (this.subtext != null) {
      // A null subtext sets the second line to GONE so it takes no space; any non-null value makes
      // it visible again.
      if (text == null) {
        this.subtext.setVisibility(GONE);
      } else {
        this.subtext.setText(text);
        this.subtext.setVisibility(VISIBLE);
      }
    }
  }

  public void setIconHidden(boolean hidden) {
    if (iconContainer != null) {
      iconContainer.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }
  }
  
  public void setIcon(Drawable drawable, boolean filled) {
    // Exactly one slot holds the drawable and the other is cleared. With filled true the image
    // goes to the filled view and the padded view is emptied; with false it is the reverse.
    Drawable padded = filled ? null : drawable;
    Drawable nonpadded = filled ? drawable : null;
    if (iconPadded != null) {
      iconPadded.setImageDrawable(padded);
    }
    if (iconFilled != null) {
      iconFilled.setImageDrawable(nonpadded);
    }
  }
}
