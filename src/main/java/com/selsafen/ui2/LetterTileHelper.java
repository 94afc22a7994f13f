/*
 * Prepares drawing resources for letter tiles once per context: a white, centered, anti-aliased
 * light sans-serif paint, a color palette from a resource array, a font size in pixels and a
 * fallback icon bitmap. getColor turns a string key into a palette color through its hash code, so
 * equal keys get the same color.
 */
package com.selsafen.ui2;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.appslute.dialer.app.R;

public final class LetterTileHelper {
	
    public final int tileFontSize;

    public final int getColor(final String key) {
        // The key must not be null. A hash code of -13 becomes 13, and 13 % 8 selects palette
        // index 5; opaque black is the fallback when that index holds no color.
        final int colorIndex = Math.abs(key.hashCode()) % 8;
        // The typed array serves every call, so it is kept for the helper's lifetime.
        return mColors.getColor(colorIndex, 0xFF000000);
    }
    
    
    public final char[] firstChar = new char[1];
    public final Bitmap defaultIcon;
    private final TypedArray mColors;
    
    public final Rect bounds = new Rect();
    public final Canvas canvas = new Canvas();
    public final TextPaint textPaint = new TextPaint();

    public LetterTileHelper(final Context context) {
    	final Resources res = context.getResources();
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        
        mColors = res.obtainTypedArray(R.array.letter_tile_colors);
        
        // Converted to whole pixels for the current screen density.
        tileFontSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size);
        
        defaultIcon = BitmapFactory.decodeResource(res, android.R.drawable.sym_def_app_icon);
    }
}
