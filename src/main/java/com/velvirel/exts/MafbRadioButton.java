package com.velvirel.exts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * 带 jsonText 属性的单选按钮
 */
public class MafbRadioButton extends RadioButton {
  private String jsonText;

  public MafbRadioButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Gets the jsonText attribute of the MafbRadioButton object
   *
   * @return The jsonText value
   */
  public String getJsonText() {
    return jsonText;
  }

  /**
   * Sets the jsonText attribute of the MafbRadioButton object
   *
   * @param jsonText The new jsonText value
   */
  public void setJsonText(String jsonText) {
    this.jsonText = jsonText;
  }

  /**
   * Constructor for the MafbRadioButton object
   *
   * @param context The context
   * @param attrs   The attributes of the XML tag that is inflating the view.
   */
  public MafbRadioButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
