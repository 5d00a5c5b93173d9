package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/**
 * Resolves a view's materialThemeOverlay and wraps its context so the overlay applies before that
 * view's own theme.
 */
public class a {
  private static final int[] a = {android.R.attr.theme, R.attr.theme};
  private static final int[] b = {R.attr.materialThemeOverlay};

  private static int a(Context context, AttributeSet set) {
    TypedArray typedArray = context.obtainStyledAttributes(set, a);
    int frameworkTheme = typedArray.getResourceId(0, 0);
    int themeAttr = typedArray.getResourceId(1, 0);
    typedArray.recycle();
    // The framework android:theme wins over the library theme attribute; 0 means neither is set.
    return frameworkTheme == 0 ? themeAttr : frameworkTheme;
  }

  private static int b(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
    TypedArray typedArray = context.obtainStyledAttributes(set, b, defStyleAttr, defStyleRes);
    int overlayId = typedArray.getResourceId(0, 0);
    typedArray.recycle();
    return overlayId;
  }

  // Wraps the context in the materialThemeOverlay and reapplies the view's own theme on top of it.
  public static Context c(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
    int overlayId = b(context, set, defStyleAttr, defStyleRes);
    // Skips rewrapping when the context already carries this exact overlay, so nested views do not
    // stack identical wrappers.
    boolean alreadyWrapped = ((context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == overlayId);
    if (overlayId != 0 && !alreadyWrapped) {
      ContextThemeWrapper wrapper = new ContextThemeWrapper(context, overlayId);
      int themeId = a(context, set);
      // Reapplied with force so the view's explicit theme overrides anything the overlay set.
      if (themeId != 0) {
        wrapper.getTheme().applyStyle(themeId, true);
      }
      return wrapper;
    }
    return context;
  }
}
