/*
 * Extends Glide's RequestManager so that every typed request it hands out is a GlideRequest, and
 * every stored option set is a GlideOptions. Glide's RequestManager builds its typed builders
 * through as(). Because as() is overridden here to create GlideRequest instances, the narrowing
 * casts in the other overrides hold. Those overrides add no logic: each delegates to the
 * superclass and casts the result. Callers can therefore chain on GlideRequests and GlideRequest
 * methods without casting.
 */
package com.prinovik.v1x;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * Extend Glide's {@link RequestManager} to include both Glide's default options from
 * {@link RequestOptions} as well as our own custom options from {@link GlideOptions}.
 */
public class GlideRequests extends RequestManager {
  /**
   * Passes its arguments through to RequestManager unchanged; the glide and context fields used by
   * as() come from here.
   */
  public GlideRequests(
      @NonNull Glide glide,
      @NonNull Lifecycle lifecycle,
      @NonNull RequestManagerTreeNode treeNode,
      @NonNull Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @NonNull @Override
  public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
    // Every typed builder ends up here, so this is the only place a GlideRequest is constructed;
    // it is bound to this manager, its Glide instance and its context.
    return new GlideRequest<>(this.glide, this, resourceClass, this.context);
  }

  @SuppressLint("CheckResult") @NonNull @Override
  public synchronized GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
    // Only the return type changes: the result is this manager, narrowed so option calls chain on
    // GlideRequests.
    return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
  }

  @NonNull @Override
  public synchronized GlideRequests setDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
    return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
  }

  @NonNull @Override
  public synchronized GlideRequests clearOnStop() {
    // Same narrowing cast as above; clearing behavior is entirely the superclass's.
    return (GlideRequests) super.clearOnStop();
  }

  @NonNull @Override
  public GlideRequests addDefaultRequestListener(@NonNull RequestListener<Object> requestListener) {
    return (GlideRequests) super.addDefaultRequestListener(requestListener);
  }

  @NonNull @CheckResult @Override
  public GlideRequest<Bitmap> asBitmap() {
    // Safe to cast because the superclass builds this through the overridden as(), which returns a
    // GlideRequest.
    return (GlideRequest<Bitmap>) super.asBitmap();
  }

  @NonNull @CheckResult @Override
  public GlideRequest<GifDrawable> asGif() {
    return (GlideRequest<GifDrawable>) super.asGif();
  }

  @NonNull @CheckResult @Override
  public GlideRequest<Drawable> asDrawable() {
    return (GlideRequest<Drawable>) super.asDrawable();
  }

  @NonNull @CheckResult @Override
  public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
    // All load overloads produce Drawable requests; they differ only in the model type passed to
    // the superclass.
    return (GlideRequest<Drawable>) super.load(bitmap);
  }

  @NonNull @CheckResult @Override
  public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
    return (GlideRequest<Drawable>) super.load(drawable);
  }

  @NonNull @CheckResult @Override
  public GlideRequest<Drawable> load(@Nullable String string) {
    return (GlideRequest<Drawable>) super.load(string);
  }

  @NonNull @CheckResult @Override
  public GlideRequest<Drawable> load(@Nullable Uri uri) {
    return (GlideRequest<Drawable>) super.load(uri);
  }

  @NonNull @CheckResult @Override
  public GlideRequest<Drawable> load(@Nullable File file) {
    return (GlideRequest<Drawable>) super.load(file);
  }

  @NonNull @CheckResult @Override
  public GlideRequest<Drawable> load(@Nullable @DrawableRes @RawRes Integer resourceId) {
    return (GlideRequest<Drawable>) super.load(resourceId);
  }

  @SuppressWarnings("checkstyle:RedundantModifier")
  @NonNull @CheckResult @Deprecated @Override
  public GlideRequest<Drawable> load(@Nullable URL url) {
    return (GlideRequest<Drawable>) super.load(url);
  }

  @NonNull @CheckResult @Override
  public GlideRequest<Drawable> load(@Nullable byte[] model) {
    return (GlideRequest<Drawable>) super.load(model);
  }

  @NonNull @CheckResult @Override
  public GlideRequest<Drawable> load(@Nullable Object model) {
    // Catch-all model overload, used for any model type not matched by a more specific overload
    // above.
    return (GlideRequest<Drawable>) super.load(model);
  }

  @NonNull @CheckResult @Override
  public GlideRequest<File> downloadOnly() {
    // The download variants yield File requests, built through as() like the others.
    return (GlideRequest<File>) super.downloadOnly();
  }

  @NonNull @CheckResult @Override
  public GlideRequest<File> download(@Nullable Object model) {
    return (GlideRequest<File>) super.download(model);
  }

  @NonNull @CheckResult @Override
  public GlideRequest<File> asFile() {
    return (GlideRequest<File>) super.asFile();
  }

  @SuppressLint("CheckResult") @Override
  protected void setRequestOptions(@NonNull RequestOptions toSet) {
    // Stores GlideOptions as given and copies any plain RequestOptions into a fresh GlideOptions.
    // The options held by this manager therefore always carry the GlideOptions type, whichever
    // setter supplied them.
    if (toSet instanceof GlideOptions) {
      super.setRequestOptions(toSet);
    } else {
      super.setRequestOptions(new GlideOptions().apply(toSet));
    }
  }
}
