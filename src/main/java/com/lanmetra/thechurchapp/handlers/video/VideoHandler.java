/*
 * Navigation handler for one video item: it carries cast title, subtitle, images, play tracking,
 * sharing data and an identifier, and it opens VideoActivity with a VideoFragment. A Builder
 * creates the instance through NavigationHandler.CreateHandler and fills in its fields. Cast
 * metadata and the fragment are created lazily once and then reused. readFromParcel and
 * writeToParcel move the fields as strings in a fixed order.
 */
package com.lanmetra.thechurchapp.handlers.video;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.google.android.gms.cast.MediaMetadata;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.cast.CastUtil;

import java.net.URL;

public class VideoHandler extends NavigationHandler
{
  /**
   * Type key passed to NavigationHandler.CreateHandler by the Builder.
   */
  public static final String VIDEO = "video";
  private static final String TAG = VideoHandler.class.getSimpleName();

  protected String castTitle = null;
  protected String castSubtitle = null;
  protected ImageSet castImages;
  protected MediaMetadata castMediaMetadata = null;
  protected PlayTrackingData playTrackingData = null;
  protected String sapId = null;
  protected SharingData sharingData = null;
  protected HandlerFragment fragment = null;

  public VideoHandler()
  {
    type = HandlerType.PlayVideo;
  }

  /**
   * Built on first use and cached, so fields changed later do not reach it; it is built with a new
   * PlayTrackingData(this) rather than the stored playTrackingData field.
   */
  public MediaMetadata getCastMediaMetadata()
  {
    if (castMediaMetadata == null)
    {
      castMediaMetadata = CastUtil.buildMetadata(1, castTitle, castSubtitle, castImages, new PlayTrackingData(this), sharingData);
    }

    return castMediaMetadata;
  }

  @Override
  public HandlerFragment getFragment()
  {
    // One fragment per handler instance, created on first request and reused.
    if (fragment == null)
    {
      fragment = new VideoFragment(this);
    }
    return fragment;
  }

  @Override
  public Intent getIntent(Context context)
  {
    // An offline feed URI is rewritten to a resource URI before super.getIntent runs, and the
    // rewrite is stored back into feedUri.
    if (feedUri != null && NetUtil.isOfflineUrl(feedUri.toString()))
    {
      feedUri = NetUtil.getResourceUri(feedUri.toString());
    }

    Intent intent = super.getIntent(context);
    // Whatever class the parent intent named is replaced with VideoActivity.
    intent.setClass(context, VideoActivity.class);
    return intent;
  }

  public String getSapId()
  {
    return sapId;
  }

  public SharingData getSharingData()
  {
    return sharingData;
  }

  public boolean hasActionSheetData()
  {
    // True only when sharing data exists and reports content.
    return sharingData != null && sharingData.hasContent();
  }

  @Override
  public boolean loadData()
  {
    // No loading is done; true is returned unconditionally.
    return true;
  }

  /**
   * Builder class implementation for VideoHandler
   */
  public static class Builder
  {
    private VideoHandler handler = null;

    public Builder(URL feedUrl)
    {
      // The cast throws ClassCastException if CreateHandler does not return a VideoHandler for
      // this key.
      handler = (VideoHandler) NavigationHandler.CreateHandler(VIDEO, feedUrl);
    }

    public Builder setPlayTrackingData(PlayTrackingData playTrackingData)
    {
      handler.playTrackingData = playTrackingData;
      return this;
    }

    public Builder setCastImages(ImageSet castImages)
    {
      handler.castImages = castImages;
      return this;
    }

    public Builder setSharingData(SharingData sharingData)
    {
      handler.sharingData = sharingData;
      return this;
    }

    public Builder setCastTitle(String castTitle)
    {
      handler.castTitle = castTitle;
      return this;
    }

    /**
     * Returns the same instance the setters changed, so a setter called after build still changes
     * it.
     */
    public VideoHandler build()
    {
      return handler;
    }

    public Builder setCastSubtitle(String castSubtitle)
    {
      handler.castSubtitle = castSubtitle;
      return this;
    }

    public Builder setTitle(String title)
    {
      handler.setTitle(title);
      return this;
    }

    public Builder setSapId(String sapId)
    {
      handler.sapId = sapId;
      return this;
    }
  }

  @Override
  public void readFromParcel(Parcel in)
  {
    // Reads must mirror writeToParcel exactly: after the parent's data come title, subtitle,
    // images JSON, tracking JSON, serialized sharing data, the identifier and the handler's own
    // JSON.
    super.readFromParcel(in);
    castTitle = in.readString();
    castSubtitle = in.readString();
    castImages = ImageSet.fromJson(in.readString());
    playTrackingData = PlayTrackingData.fromJson(in.readString());
    sharingData = SharingData.deserialize(in.readString());
    sapId = in.readString();
    parseJson(in.readString());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    super.writeToParcel(dest, flags);
    dest.writeString(castTitle);
    dest.writeString(castSubtitle);
    // Absent objects are written as null strings so the string count and order stay fixed.
    dest.writeString(castImages != null ? castImages.toJson() : null);
    dest.writeString(playTrackingData != null ? playTrackingData.toJson() : null);
    dest.writeString(sharingData != null ? SharingData.serialize(sharingData) : null);
    dest.writeString(sapId);
    // The handler JSON goes last and is read back last by parseJson.
    dest.writeString(toJson());
  }
}
