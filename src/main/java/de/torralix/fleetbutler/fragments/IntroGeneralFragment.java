/*
 * Reads a page's colours, image and texts from its argument bundle once in onCreate into protected
 * fields for subclasses; this class builds no view itself. The two hooks let every page pass by
 * default.
 */
package de.torralix.fleetbutler.fragments;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * One page of the intro: colours, image, title and description come from the arguments. A page
 * that must hold the user back overrides canMoveFurther() and cantMoveFurtherErrorMessage().
 */
public class IntroGeneralFragment extends Fragment {

    /**
     * Callers use these keys to fill the bundle; a missing int key reads as 0 and a missing string
     * as null.
     */
    public static final String ARGUMENT_BACKGROUND_COLOR = "ARGUMENT_BACKGROUND_COLOR";
    public static final String ARGUMENT_BUTTON_COLOR = "ARGUMENT_BUTTON_COLOR";
    public static final String ARGUMENT_IMAGE_DRAWABLE_ID = "ARGUMENT_IMAGE_DRAWABLE_ID";
    public static final String ARGUMENT_TITLE = "ARGUMENT_TITLE";
    public static final String ARGUMENT_DESCRIPTION = "ARGUMENT_DESCRIPTION";

    protected int mBackgroundColor;
    protected int mButtonColor;
    protected int mImageDrawableId;
    protected String mTitle;
    protected String mDescription;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments every field keeps its default: 0 for the ints, null for the strings.
        if (arguments != null) {
            mBackgroundColor = arguments.getInt(ARGUMENT_BACKGROUND_COLOR);
            mButtonColor = arguments.getInt(ARGUMENT_BUTTON_COLOR);
            mImageDrawableId = arguments.getInt(ARGUMENT_IMAGE_DRAWABLE_ID);
            mTitle = arguments.getString(ARGUMENT_TITLE);
            mDescription = arguments.getString(ARGUMENT_DESCRIPTION);
        }
    }

    /**
     * The default never holds the user back on this page.
     */
    public boolean canMoveFurther() {
        return true;
    }

    /**
     * No message goes with the default canMoveFurther(), which always returns true.
     */
    public String cantMoveFurtherErrorMessage() {
        return null;
    }
}
