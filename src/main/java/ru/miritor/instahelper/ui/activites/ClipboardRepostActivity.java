/*
 * Shows the prompt that asks whether to download the post whose link the clipboard service passed
 * in. On creation it finishes any open MainActivity, binds its views and animates the two buttons
 * in one after the other. Repost hands the link to MainActivity with startDownload set and then
 * closes the prompt, and cancel only closes it.
 */
package ru.miritor.instahelper.ui.activites;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import ru.miritor.instahelper.R;

/**
 * Окно запроса на скачивание поста из ссылки с буфера обмена
 *
 */
public class ClipboardRepostActivity extends Activity {

    @BindView(R.id.repostNow)
    Button repostNow;
    @BindView(R.id.btnCancel)
    Button btnCancel;
    @BindView(R.id.layout)
    LinearLayout layout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MainActivity.mainActivity != null) {
            // Finishes whatever MainActivity instance the static field holds, so only this prompt
            // stays on screen.
            MainActivity.mainActivity.finish();
        }

        setContentView(R.layout.clipboard_repost_activity);
        // Must follow setContentView, because binding looks the views up in the inflated layout.
        // The fields stay null before this call.
        ButterKnife.bind(this);

        layout.setVisibility(View.VISIBLE);
        this.showButtons();
    }

    private void showButtons() {

        // Offsets of 100 ms and 250 ms with a 150 ms duration: repostNow scales in from 100 to 250
        // ms and btnCancel from 250 to 400 ms, so the second starts as the first ends.
        Animation anim1 = getButtonAnimationWithOffset(100l);
        anim1.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                repostNow.setVisibility(View.VISIBLE);
            }
            @Override public void onAnimationEnd(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
        });

        Animation anim2 = getButtonAnimationWithOffset(250l);
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                btnCancel.setVisibility(View.VISIBLE);
            }
            @Override public void onAnimationEnd(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
        });

        repostNow.startAnimation(anim1);
        btnCancel.startAnimation(anim2);
    }

    private Animation getButtonAnimationWithOffset(long offset) {
        // Scales only the width, from zero to full, about the view's centre. OvershootInterpolator
        // carries it briefly past full size before it settles.
        final Animation animation = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(150);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setStartOffset(offset);
        return animation;
    }

    @OnClick(R.id.repostNow)
    public void repostNow() {
        Intent intent = new Intent(this, MainActivity.class);
        Bundle bundle = getIntent().getExtras();
        // A missing bundle or key gives an empty string, so MainActivity always receives a
        // non-null postUrl.
        String postUrl = bundle != null ? bundle.getString("postUrl", "") : "";
        intent.putExtra("postUrl", postUrl);
        intent.putExtra("startDownload", true);
        startActivity(intent);
        finish();
    }

    @OnClick(R.id.btnCancel)
    public void onClickBtnCancel() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
