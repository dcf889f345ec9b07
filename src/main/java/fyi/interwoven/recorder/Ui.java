package fyi.interwoven.recorder;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.TextView;

/** The app's colours and the views every screen builds in code. */
final class Ui {
    static final int IVORY = 0xFFFAF6EE, INK = 0xFF1F2A44, TXT = 0xFF3A3A3A, MUT = 0xFF8A8A8A,
            LINE = 0xFFE3DDD0, GREEN = 0xFF2E7D32;

    private Ui() {}

    static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static TextView text(Context c, String s, float sp, int colour, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(colour);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    static Button button(Context c, String label, boolean primary) {
        return pill(c, label, primary, 12f);
    }

    static Button chip(Context c, String label, boolean selected) {
        return pill(c, label, selected, 20f);
    }

    /** Filled dark with light text when primary or selected, else light with dark text. */
    private static Button pill(Context c, String label, boolean dark, float radius) {
        Button b = new Button(c);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(dark ? IVORY : INK);
        b.setBackground(round(c, dark ? INK : 0xFFFFFFFF, dark ? INK : LINE, radius));
        return b;
    }

    static GradientDrawable round(Context c, int fill, int stroke, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setStroke(dp(c, 1), stroke);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }
}
