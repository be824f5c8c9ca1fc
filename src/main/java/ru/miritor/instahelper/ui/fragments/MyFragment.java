package ru.miritor.instahelper.ui.fragments;

import android.support.v4.app.Fragment;

/**
 * Base of the app's screens; both fragments are shown in MainActivity's frame_container.
 */
public class MyFragment extends Fragment {
}
