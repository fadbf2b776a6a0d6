/*
 * Loads typefaces from the app's assets and applies them to the TextViews of an activity, a dialog
 * or a single view. Each apply method first loads the font into the shared static currentTypeface,
 * then walks the view tree under android.R.id.content, setting that typeface on every TextView it
 * finds. Because the walk reads the shared field, the font it uses is whichever one was loaded
 * last.
 */
package com.dranodex.secapps.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontHelper {

    /**
     * Set by each apply call just before applyFontToChildren reads it.
     */
    private static Typeface currentTypeface = null;

    /**
     * Creates a new Typeface from the asset on each call; nothing is cached.
     */
    public static Typeface loadNanumGothicCoding(Context cx) {
        final AssetManager am = cx.getAssets();

        return Typeface.createFromAsset(am, "fonts/NanumGothic_Coding.ttf");
    }

    public static Typeface loadNanumGothicCodingBold(Context cx) {
        final AssetManager am = cx.getAssets();

        return Typeface.createFromAsset(am, "fonts/NanumGothic_Coding_Bold.ttf");
    }

    public static void applyDefaultFont(Activity activity) {
        applyFont(activity, "fonts/Daum_SemiBold.ttf");
    }

    /**
     * A null activity leaves everything unchanged. The walk starts at the activity's content root,
     * so views outside it are not touched.
     */
    public static void applyFont(Activity activity, String assertPath) {

        if (activity != null) {
            currentTypeface = Typeface.createFromAsset(activity.getAssets(), assertPath);

            ViewGroup viewGroup = (ViewGroup) activity.findViewById(android.R.id.content);
            applyFontToChildren(viewGroup);
        }
    }

    public static void applyDefaultFontToDialog(Context context, Dialog dialog) {
        applyFontToDialog(context, dialog, "fonts/Daum_SemiBold.ttf");
    }

    /**
     * The font is read from the context's assets and the views from the dialog. A null dialog
     * leaves everything unchanged.
     */
    public static void applyFontToDialog(Context context, Dialog dialog, String assertPath) {
        if (dialog != null) {
            currentTypeface = Typeface.createFromAsset(context.getAssets(), assertPath);

            ViewGroup viewGroup = (ViewGroup) dialog.findViewById(android.R.id.content);
            applyFontToChildren(viewGroup);
        }
    }

    /**
     * Always applies the default font file, whatever font was loaded before, and overwrites
     * currentTypeface with it.
     */
    public static void applyFontToTextView(Context context, TextView textView) {

        if (textView != null) {
            currentTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Daum_SemiBold.ttf");
            textView.setTypeface(currentTypeface);
        }
    }

    /**
     * A depth-first walk. Subclasses of TextView such as Button and EditText also get the font,
     * because the instanceof test matches them.
     */
    private static void applyFontToChildren(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childView = viewGroup.getChildAt(i);
            if (childView instanceof TextView) {
                TextView textView = (TextView) childView;

                // A view tagged with the String "ignoreFontApply" keeps its own typeface.
                if(textView.getTag() != null && textView.getTag() instanceof String) {
                    if(textView.getTag().equals("ignoreFontApply")) {
                        continue;
                    }
                }
                textView.setTypeface(currentTypeface);
            } else if (childView instanceof ViewGroup) {
                applyFontToChildren((ViewGroup) childView);
            }
        }
    }
}
