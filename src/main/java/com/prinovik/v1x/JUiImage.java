/*
 * Loads an image from a URL into an ImageView through Glide, first sizing the view to the
 * requested width and height. The view's tag keeps the last size applied, so layout params are
 * only rewritten when the size changes. A null url clears the picture, and unapply cancels and
 * clears any Glide request bound to the view.
 */
package com.prinovik.v1x;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

public class JUiImage {
  final JUi ui;

  public JUiImage(JUi ui) {
    this.ui = ui;
  }
  public void apply(ImageView img,String url,int w,int h,int [] radius_corners,int square_radius){
    if (img==null)
       return;
    //Check if size is changed
    int []sz;
    // The tag is read as an int[2] of {width, height} from an earlier call.
    Object imgsz=img.getTag();

    if (imgsz!=null)
       sz=(int[])imgsz;
    else{
        // Starting at {-1,-1} makes the first call always apply the size.
        sz=new int[]{-1,-1};
        img.setTag(sz);
    }
    if (sz[0]!=w || sz[1]!=h){
      ViewGroup.LayoutParams params=img.getLayoutParams();
      params.width=w;
      params.height=h;
      img.setLayoutParams(params);
      sz[0]=w;
      sz[1]=h;
    }
    //Check url
    if (url==null){
      // A null url clears the picture, and cancels a load still running for the view, but keeps
      // the size applied above.
      Glide.with(ui).clear(img);
      img.setImageDrawable(null);
      return;
    }
    final RequestOptions options=new RequestOptions();
    // Per-corner radii win over square_radius; the array must hold four values, and a
    // square_radius of zero or less means no rounding.
    if (radius_corners!=null)
       options.transform(new GranularRoundedCorners(radius_corners[0],radius_corners[1],radius_corners[2],radius_corners[3]));
    else if (square_radius>0)
        options.transform(new RoundedCorners(square_radius));
    // Glide decodes at exactly w×h, and FIT_XY stretches that result to fill the view.
    options.override(w,h);
    img.setScaleType(ImageView.ScaleType.FIT_XY);
    Glide.with(ui).load(url).apply(options).into(img);
  }
  public void unapply(ImageView img){
    if (img==null)
       return;
    Glide.with(ui).clear(img);
  }
}
