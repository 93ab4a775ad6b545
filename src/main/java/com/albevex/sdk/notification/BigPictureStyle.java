/*
 * JSON-serializable value for a big picture notification. deserialize and serialize map the six
 * fields to keys of the same names, and the fields match the parameters of
 * NotificationHelper.setBigPictureStyle.
 */
package com.albevex.sdk.notification;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/// <summary>
/// A notification displaying an image as its body. Icons and the picture are drawable resource
/// names of the app.
/// </summary>
public
class BigPictureStyle
{
  public String largeIcon = "";
  public String picture = "";
  public String contentTitle = "";
  public String summaryText = "";
  public String contentDescription = "";
  public boolean showWhenCollapsed = false;

  public BigPictureStyle() { }

  static public BigPictureStyle
  deserialize(@NonNull JSONObject json)
  {
    BigPictureStyle style = new BigPictureStyle();
    // optString gives an empty string for a missing key, so every text field is non-null after
    // deserialize.
    style.largeIcon          = json.optString("largeIcon");
    style.picture            = json.optString("picture");
    style.contentTitle       = json.optString("contentTitle");
    style.summaryText        = json.optString("summaryText");
    style.contentDescription = json.optString("contentDescription");
    // A missing value gives false.
    style.showWhenCollapsed  = json.optBoolean("showWhenCollapsed", false);
    return style;
  }

  public JSONObject
  serialize()
  {
    JSONObject json = new JSONObject();

    // A field set to null is left out, because put removes the key for a null value; deserialize
    // later turns it back into an empty string.
    NotificationHelper.put(json, "largeIcon",          largeIcon);
    NotificationHelper.put(json, "picture",            picture);
    NotificationHelper.put(json, "contentTitle",       contentTitle);
    NotificationHelper.put(json, "summaryText",        summaryText);
    NotificationHelper.put(json, "contentDescription", contentDescription);
    NotificationHelper.put(json, "showWhenCollapsed",  showWhenCollapsed);

    return json;
  }
}
