/*
 * Binds a FragmentMain's layout views to its fields and routes clicks on the download button to
 * its downloadAll method. The constructor looks up each view by id in the given source view and
 * assigns it to the fragment. unbind later sets those fields back to null and removes the click
 * listener. Each binding can be unbound once; a second call throws IllegalStateException.
 */
package ru.miritor.instahelper.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.miritor.instahelper.R;

public class FragmentMain_ViewBinding implements Unbinder {
  private FragmentMain target;

  /**
   * Kept so unbind can remove the click listener from the same view after the fragment's own field
   * has been cleared.
   */
  private View btnDownloadAllView;

  @UiThread
  public FragmentMain_ViewBinding(final FragmentMain target, View source) {
    this.target = target;

    View view;
    target.itemList = Utils.findRequiredViewAsType(source, R.id.itemList, "field 'itemList'", LinearLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    // The required lookup fails with an exception naming both the field and the method if the
    // layout lacks this id.
    view = Utils.findRequiredView(source, R.id.btnDownloadAll, "field 'btnDownloadAll' and method 'downloadAll'");
    target.btnDownloadAll = Utils.castView(view, R.id.btnDownloadAll, "field 'btnDownloadAll'", Button.class);
    btnDownloadAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.downloadAll();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    FragmentMain target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before the clearing steps makes any repeated unbind hit the exception above.
    this.target = null;

    target.itemList = null;
    target.progressBar = null;
    target.btnDownloadAll = null;

    btnDownloadAllView.setOnClickListener(null);
    btnDownloadAllView = null;
  }
}
