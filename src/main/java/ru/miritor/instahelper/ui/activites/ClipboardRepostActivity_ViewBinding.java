/*
 * Connects ClipboardRepostActivity's annotated fields and click methods to views in its layout.
 * The constructor finds each required view, casts it into the matching field and sets a click
 * listener that calls the activity's method. unbind undoes all of this once and throws if it is
 * called again. The two view fields keep the clickable views so that their listeners can be
 * removed.
 */
package ru.miritor.instahelper.ui.activites;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.miritor.instahelper.R;

public class ClipboardRepostActivity_ViewBinding implements Unbinder {
  private ClipboardRepostActivity target;

  private View view2131230841;

  private View view2131230748;

  @UiThread
  public ClipboardRepostActivity_ViewBinding(ClipboardRepostActivity target) {
    // The one-argument form searches the window's decor view, the root of the whole activity
    // window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ClipboardRepostActivity_ViewBinding(final ClipboardRepostActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent, and the quoted text names the field and method
    // in that error.
    view = Utils.findRequiredView(source, R.id.repostNow, "field 'repostNow' and method 'repostNow'");
    target.repostNow = Utils.castView(view, R.id.repostNow, "field 'repostNow'", Button.class);
    view2131230841 = view;
    // The debouncing listener drops rapid repeated taps, so a double tap does not call repostNow
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.repostNow();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'onClickBtnCancel'");
    target.btnCancel = Utils.castView(view, R.id.btnCancel, "field 'btnCancel'", Button.class);
    view2131230748 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickBtnCancel();
      }
    });
    target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ClipboardRepostActivity target = this.target;
    // target is cleared just below, so a second unbind call fails at this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.repostNow = null;
    target.btnCancel = null;
    target.layout = null;

    view2131230841.setOnClickListener(null);
    view2131230841 = null;
    view2131230748.setOnClickListener(null);
    view2131230748 = null;
  }
}
