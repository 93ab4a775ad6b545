/*
 * Carries a permission request code, a theme value and four optional rationale strings, built
 * either directly or through the nested Builder. The Builder collects values from its setters or
 * from a JSON object, and build creates the request from the code and theme and then copies the
 * rationale strings in with applyRationale.
 */
package com.albevex.sdk.notification;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public
class NotificationPermissionRequest
{ 
  public int    requestCode;
  public String rationaleText         = null;
  public String rationaleAcceptText   = null;
  public String rationaleDenyText     = null;
  public String rationaleTitleText    = null;

  /**
   * Defaults to 0; the constructor always overwrites it.
   */
  public int theme = 0;

  public NotificationPermissionRequest(int requestCode, int theme)
  {
    this.requestCode = requestCode;
    this.theme  = theme;
  }

  /**
   * Static helper that forwards to setRationaleTexts; build uses it to fill a new request.
   */
  static public void
  applyRationale(NotificationPermissionRequest request,
                 String rationaleText,
                 String rationaleAcceptText,
                 String rationaleDenyText,
                 String rationaleTitle)
  {
    request.setRationaleTexts(rationaleText,
        rationaleAcceptText, rationaleDenyText, rationaleTitle);
  }

  public final void setRationaleTexts(String rationaleText,
                         String rationaleAcceptText, String rationaleDenyText, String rationaleTitleText)
  {
    this.rationaleText = rationaleText;
    this.rationaleAcceptText = rationaleAcceptText;
    this.rationaleDenyText = rationaleDenyText;
    this.rationaleTitleText = rationaleTitleText;
  }

  static public final class Builder
  {
    public int requestCode               = 0;
    public String rationaleText          = null;
    public String rationaleAcceptText    = null;
    public String rationaleDenyText      = null;
    public String rationaleTitleText     = null;

    public int theme = 0;

    public Builder(){ }
  
    public Builder setRequestCode(int requestCode) {
      this.requestCode = requestCode;
      return this;
    }

    public Builder setTheme(int theme) {
      this.theme = theme;
      return this;
    }

    public Builder setRationaleText(@Nullable String rationaleText) {
      this.rationaleText = rationaleText;
      return this;
    }

    public Builder setRationaleAcceptText(@Nullable String rationaleAcceptText) {
      this.rationaleAcceptText = rationaleAcceptText;
      return this;
    }

    public Builder setRationaleDenyText(@Nullable String rationaleDenyText) {
      this.rationaleDenyText = rationaleDenyText;
      return this;
    }

    public Builder setRationaleTitleText(@Nullable String rationaleTitleText) {
      this.rationaleTitleText = rationaleTitleText;
      return this;
    }

    public Builder setData(@Nullable JSONObject data)
    {
      // Null data changes nothing and still returns the builder for chaining.
      if (data == null)
        return this;

      // Only non-zero codes and non-empty strings overwrite, so JSON cannot reset a value to 0 or
      // empty; for example {"requestCode":0,"theme":5} keeps the earlier requestCode and sets
      // theme to 5.
      int requestCode = data.optInt("requestCode", 0);
      if (requestCode != 0)
        this.requestCode = requestCode;

      // Calls apply in order, so a later setter replaces a value taken from data, and a later
      // setData replaces a setter's value wherever its field is non-empty.
      String text = data.optString("rationaleText");
      if (!NotificationHelper.isEmpty(text))
        this.rationaleText = text;

      text = data.optString("rationaleAcceptText");
      if (!NotificationHelper.isEmpty(text))
        this.rationaleAcceptText = text;

      text = data.optString("rationaleDenyText");
      if (!NotificationHelper.isEmpty(text))
        this.rationaleDenyText = text;

      text = data.optString("rationaleTitleText");
      if (!NotificationHelper.isEmpty(text))
        this.rationaleTitleText = text;

      int theme = data.optInt("theme", 0);
      if (theme != 0)
        this.theme = theme;

      return this;
    }

    /**
     * Each build makes a new request from the builder's current values, so one builder can produce
     * several requests.
     */
    public NotificationPermissionRequest build()
    {
      NotificationPermissionRequest result =
          new NotificationPermissionRequest(this.requestCode, this.theme);

      NotificationPermissionRequest.applyRationale(
          result, this.rationaleText, this.rationaleAcceptText, this.rationaleDenyText, this.rationaleTitleText);
      return result;
    }
  }
}
