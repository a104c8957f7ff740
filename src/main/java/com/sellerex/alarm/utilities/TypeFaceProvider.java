/*
 * Keeps one Typeface per font name in a static map: the first request reads fonts/<name>.ttf from
 * assets, and later requests reuse that object.
 */
package com.sellerex.alarm.utilities;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads each font from assets/fonts once.
 */
public class TypeFaceProvider {

    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    /**
     * Synchronized, so two threads asking for a new name at once cannot both load it.
     */
    public static synchronized Typeface getTypeFace(Context context, String name) {
        Typeface typeface = typefaces.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            typefaces.put(name, typeface);
        }
        return typeface;
    }
}
