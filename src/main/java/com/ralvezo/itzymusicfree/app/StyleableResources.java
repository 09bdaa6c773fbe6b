package com.ralvezo.itzymusicfree.app;

/** The declare-styleable attribute arrays that the app's custom views read. */
final class StyleableResources {
    static final class Styleable {
        /** adjust, heightRatio, targetViewId, widthRatio: indexes 0 to 3, as AspectRatioImageView reads them. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
