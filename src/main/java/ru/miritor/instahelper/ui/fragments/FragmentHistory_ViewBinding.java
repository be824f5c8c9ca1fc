/*
 * Wires FragmentHistory's list container and progress bar to the views of its layout, and clears
 * them again on unbind. The constructor fails through the required-view lookup if either id is
 * missing from source or has another type.
 */
package ru.miritor.instahelper.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.miritor.instahelper.R;

/**
 * Binds views of a FragmentHistory to its fields; ButterKnife finds this class by its name.
 */
public class FragmentHistory_ViewBinding implements Unbinder {
  private FragmentHistory target;

  @UiThread
  public FragmentHistory_ViewBinding(FragmentHistory target, View source) {
    this.target = target;

    target.itemList = Utils.findRequiredViewAsType(source, R.id.itemList, "field 'itemList'", LinearLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FragmentHistory target = this.target;
    // target is nulled by the first unbind, so a second call throws instead of quietly doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemList = null;
    target.progressBar = null;
  }
}
