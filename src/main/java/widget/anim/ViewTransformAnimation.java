/*
 * Emulates the View transform properties (alpha, rotation, scale, translation and absolute
 * position) by attaching a zero-duration, fill-after Animation to the view and rebuilding its
 * transformation from stored values on each draw. of() hands out one proxy per view from a weak
 * cache. Each geometric setter records the transformed bounds, changes its field, then invalidates
 * the parent over the union of the old and new bounds; alpha invalidates only the view.
 */
package widget.anim;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final
class ViewTransformAnimation
extends Animation {

  /**
   * Build.VERSION.SDK is a string, so it is parsed before it is compared with the Honeycomb API
   * level.
   */
  public static final boolean PRE_HONEYCOMB = Integer.valueOf(android.os.Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB;

  /**
   * Weak keys let a view be collected while cached; the proxy reaches its view only through
   * viewRef, so the value does not keep the key alive.
   */
  private static final WeakHashMap<View, ViewTransformAnimation>
  proxyCache = new WeakHashMap<View, ViewTransformAnimation>();

  private final WeakReference<View> viewRef;
  private final Camera camera = new Camera();
  private float alpha = 1f, scaleX = 1f, scaleY = 1f;
  private float rotation, rotationX, rotationY;
  private float translationX, translationY;
  private float pivotX, pivotY;
  private boolean pivotSet;
  private final RectF prevBounds = new RectF();
  private final RectF newBounds = new RectF();
  private final Matrix matrix = new Matrix();

  /**
   * Reuses the cached proxy only while it is still the view's current animation. If other code
   * replaced or cleared it, a fresh proxy is created and installed, starting again from identity
   * values.
   */
  public static ViewTransformAnimation of(View view) {
    ViewTransformAnimation proxy = proxyCache.get(view);
    if(proxy==null || proxy!=view.getAnimation()) {
      proxy  = new ViewTransformAnimation(view);
      proxyCache.put(view, proxy);

    }
    return proxy;
  }

  private ViewTransformAnimation(View view) {
    // Zero duration with fill-after keeps the final transformation applied once the animation
    // ends, so the stored values stay on screen.
    setDuration(0);
    setFillAfter(true);
    view.setAnimation(this);
    viewRef = new WeakReference<View>(view);
  }

  private void computeBounds(RectF bounds, View view) {
    float left = 0;
    float top = 0;
    float right = view.getWidth();
    float bottom = view.getHeight();

    bounds.set(left, top, right, bottom);

    Matrix matrix = this.matrix;
    matrix.reset();
    applyTransformMatrix(matrix, view);
    matrix.mapRect(bounds);

    // Mapped bounds are in the view's own coordinates; offsetting by left and top moves them into
    // parent coordinates for invalidateParent.
    bounds.offset(view.getLeft(), view.getTop());

    if (bounds.right < bounds.left) {
      final float f = bounds.left;
      bounds.left = bounds.right;
      bounds.right = f;
    }
    if (bounds.bottom < bounds.top) {
      final float f = bounds.top;
      bounds.top = bounds.bottom;
      bounds.bottom = f;
    }
  }

  private void invalidateParent() {
    View view = viewRef.get();
    if(view==null || view.getParent()==null) return;
    RectF bounds = newBounds;
    computeBounds(bounds, view);
    // The union covers both the area the view leaves and the area it now covers. The floor and
    // ceil calls widen fractional edges, so left 10.4 and right 20.6 become 10 and 21.
    bounds.union(prevBounds);
    ((View) view.getParent()).invalidate(
        (int) Math.floor(bounds.left),
        (int) Math.floor(bounds.top),
        (int) Math.ceil(bounds.right),
        (int) Math.ceil(bounds.bottom));
  }

  private void captureBounds() {
    View view = viewRef.get();
    if(view==null) return;
    // Must run before a field changes; otherwise the old area would not be part of the union in
    // invalidateParent and would keep stale pixels.
    computeBounds(prevBounds, view);
  }

  private void applyTransformMatrix(Matrix matrix, View view) {
    float w = view.getWidth();
    float h = view.getHeight();

    // Without an explicit pivot, transforms center on the view: a 100x40 view pivots at (50, 20).
    float pivotX = pivotSet ? this.pivotX : w/2f;
    float pivotY = pivotSet ? this.pivotY : h/2f;

    float rotationX = this.rotationX;
    float rotationY = this.rotationY;
    float rotation = this.rotation;

    if (rotationX!=0f || rotationY!=0f || rotation!=0f) {
      Camera camera = this.camera;
      camera.save();
      camera.rotateX(rotationX);
      camera.rotateY(rotationY);
      camera.rotateZ(-rotation);
      camera.getMatrix(matrix);
      camera.restore();
      // Moving the pivot to the origin before the camera rotation and back after it makes the
      // rotation turn about the pivot.
      matrix.preTranslate(-pivotX, -pivotY);
      matrix.postTranslate(pivotX, pivotY);
    }

    float scaleX = this.scaleX;
    float scaleY = this.scaleY;
    if(scaleX!=1f || scaleY!=1f) {
      matrix.postScale(scaleX, scaleY);
      // shift back so the pivot point stays in place while scaling
      float dx = -(pivotX/w) * ((w*scaleX) - w);
      float dy = -(pivotY/h) * ((h*scaleY) - h);
      // With width 100, pivotX 50 and scaleX 2, dx is -(50/100) * (200 - 100) = -50, which brings
      // the scaled center from 100 back to 50.
      matrix.postTranslate(dx, dy);
    }

    // Translation is added last, so it is never scaled or rotated.
    matrix.postTranslate(translationX, translationY);
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation transformation) {
    View view = viewRef.get();
    if(view==null) return;

    // interpolatedTime is not used; the current stored values are applied on every call.
    transformation.setAlpha(alpha);
    Matrix matrix = transformation.getMatrix();
    applyTransformMatrix(matrix, view);
  }

  public float getAlpha() {
    return alpha;
  }

  public float getRotation() {
    return rotation;
  }

  public float getRotationX() {
    return rotationX;
  }

  public float getRotationY() {
    return rotationY;
  }

  public float getScaleX() {
    return scaleX;
  }

  public float getScaleY() {
    return scaleY;
  }

  public float getTranslationX() {
    return translationX;
  }

  public float getTranslationY() {
    return translationY;
  }

  public float getX() {
    View view = viewRef.get();
    if(view==null) return 0f;
    return view.getLeft()+translationX;
  }

  public float getY() {
    View view = viewRef.get();
    if(view==null) return 0f;
    return view.getTop()+translationY;
  }

  public void setAlpha(float alpha) {
    // Alpha does not move the bounds, so invalidating the view itself is enough.
    if(this.alpha!=alpha) {
      this.alpha = alpha;
      View view = viewRef.get();
      if(view==null) return;
      view.invalidate();
    }
  }

  public void setRotation(float rotation) {
    // Equal values return early, skipping both bounds computations and the invalidate.
    if(this.rotation!=rotation) {
      captureBounds();
      this.rotation = rotation;
      invalidateParent();
    }
  }

  public void setRotationX(float rotationX) {
    if(this.rotationX!=rotationX) {
      captureBounds();
      this.rotationX = rotationX;
      invalidateParent();
    }
  }

  public void setRotationY(float rotationY) {
    if(this.rotationY!=rotationY) {
      captureBounds();
      this.rotationY = rotationY;
      invalidateParent();
    }
  }

  public void setScaleX(float scaleX) {
    if(this.scaleX!=scaleX) {
      captureBounds();
      this.scaleX = scaleX;
      invalidateParent();
    }
  }

  public void setScaleY(float scaleY) {
    if(this.scaleY!=scaleY) {
      captureBounds();
      this.scaleY = scaleY;
      invalidateParent();
    }
  }

  public void setTranslationX(float translationX) {
    if(this.translationX!=translationX) {
      captureBounds();
      this.translationX = translationX;
      invalidateParent();
    }
  }

  public void setTranslationY(float translationY) {
    if(this.translationY!=translationY) {
      captureBounds();
      this.translationY = translationY;
      invalidateParent();
    }
  }

  public void setX(float x) {
    View view = viewRef.get();
    if(view==null) return;
    // Stored as a translation relative to the layout position, so left 30 and x 50 give
    // translationX 20.
    float tx = x - view.getLeft();
    setTranslationX(tx);
  }

  public void setY(float y) {
    View view = viewRef.get();
    if(view==null) return;
    float ty = y - view.getTop();
    setTranslationY(ty);
  }

}
