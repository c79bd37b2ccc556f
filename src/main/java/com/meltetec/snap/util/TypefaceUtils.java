/*
 * Caches typefaces by name and applies one to a whole view tree. initialize must run before the
 * first applyFonts, because loading reads from the stored AssetManager, which comes from the
 * application context. applyFonts looks up or loads the typeface once and then walks the tree
 * recursively.
 */
package com.meltetec.snap.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Typefaces from assets/fonts/NAME.ttf, each loaded once on first use.
 */
public class TypefaceUtils {

    /**
     * Shared cache guarded by getTypeface's class lock. Entries are only added, never removed.
     */
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();
    private static AssetManager assets;

    public static void initialize(Context context) {
        assets = context.getApplicationContext().getAssets();
    }

    private static synchronized Typeface getTypeface(String name) {
        Typeface typeface = typefaces.get(name);
        if (typeface == null) {
            // createFromAsset throws when fonts/NAME.ttf is missing, so nothing is cached for a
            // bad name.
            typeface = Typeface.createFromAsset(assets, "fonts/" + name + ".ttf");
            typefaces.put(name, typeface);
        }
        return typeface;
    }

    /**
     * Sets the named typeface on root and on every TextView below it.
     */
    public static void applyFonts(String name, View root) {
        applyFonts(getTypeface(name), root);
    }

    private static void applyFonts(Typeface typeface, View view) {
        // TextView subclasses such as Button or EditText also get the typeface. A ViewGroup is
        // recursed into, and any other view is left unchanged.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFonts(typeface, group.getChildAt(i));
            }
        }
    }
}
