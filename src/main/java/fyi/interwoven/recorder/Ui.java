/*
 * Builds the app's plain views in code using a shared palette. Buttons and chips share one look: a
 * primary or selected one gets a dark fill with light text, and the others get a white fill with a
 * thin border.
 */
package fyi.interwoven.recorder;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.*;

final class Ui {
    static final int IVORY = 0xFFFAF6EE, INK = 0xFF1F2A44, TXT = 0xFF3A3A3A, MUT = 0xFF8A8A8A, LINE = 0xFFE3DDD0,
            GREEN = 0xFF2E7D32;

    /**
     * Converts dp to pixels and rounds, so 20 dp at density 2.5 gives 50.
     */
    static int dp(Context c, float v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }

    static TextView text(Context c, String s, float sp, int colour, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s); t.setTextSize(sp); t.setTextColor(colour); t.setTypeface(null, bold ? 1 : 0);
        return t;
    }

    static Button button(Context c, String label, boolean primary) {
        Button b = new Button(c);
        b.setText(label); b.setTextColor(primary ? IVORY : INK);
        b.setBackground(round(c, primary ? INK : 0xFFFFFFFF, primary ? INK : LINE, 20f));
        return b;
    }

    /**
     * A chip is just a button whose primary style marks it as selected.
     */
    static Button chip(Context c, String label, boolean selected) { return button(c, label, selected); }

    /**
     * Returns the same view so that creation, the listener and addView fit in one expression.
     */
    static View on(View v, View.OnClickListener cb) { v.setOnClickListener(cb); return v; }

    static GradientDrawable round(Context c, int fill, int stroke, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill); d.setStroke(dp(c, 1), stroke); d.setCornerRadius(dp(c, radiusDp));
        return d;
    }
}
