// Stand-in for the BoomMenu library's Ham button and its builder, which are not served: collects one menu entry's look and listener and builds its row view.
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class HamButton {

    /**
     * Never instantiated here: in the library HamButton is the button view itself, made by the
     * menu from its builder, and the builder has no buildView.
     */
    private HamButton() {
    }

    public static class Builder {

        private int normalColor = 0xFF3F51B5;
        private int highlightedColor = 0xFF303F9F;
        private int normalTextRes;
        private String normalText;
        private int subNormalTextRes;
        private String subNormalText;
        private Rect imagePadding = new Rect();
        private int normalImageRes;
        private int normalTextColor = Color.WHITE;
        private boolean rippleEffect = true;
        private OnBMClickListener listener;

        public Builder normalColor(int color) { normalColor = color; return this; }

        public Builder highlightedColor(int color) { highlightedColor = color; return this; }

        public Builder normalTextRes(int resId) { normalTextRes = resId; return this; }

        public Builder normalText(String text) { normalText = text; return this; }

        public Builder subNormalTextRes(int resId) { subNormalTextRes = resId; return this; }

        public Builder subNormalText(String text) { subNormalText = text; return this; }

        public Builder imagePadding(Rect padding) { imagePadding = padding == null ? new Rect() : new Rect(padding); return this; }

        public Builder normalImageRes(int resId) { normalImageRes = resId; return this; }

        public Builder normalTextColor(int color) { normalTextColor = color; return this; }

        public Builder rippleEffect(boolean ripple) { rippleEffect = ripple; return this; }

        public Builder listener(OnBMClickListener l) { listener = l; return this; }

        public OnBMClickListener getListener() { return listener; }

        public int getNormalColor() { return normalColor; }

        public int getHighlightedColor() { return highlightedColor; }

        public int getNormalTextColor() { return normalTextColor; }

        public int getNormalImageRes() { return normalImageRes; }

        public boolean isRippleEffect() { return rippleEffect; }

        /** Main text: the explicit string, else the string resource, else "". */
        public String getNormalText(Context context) {
            if (normalText != null) return normalText;
            return normalTextRes != 0 ? context.getString(normalTextRes) : "";
        }

        /** Sub text, or null when none was given. */
        public String getSubNormalText(Context context) {
            if (subNormalText != null) return subNormalText;
            return subNormalTextRes != 0 ? context.getString(subNormalTextRes) : null;
        }

        /**
         * Builds the entry's row: image (with its padding), text and optional sub-text, over a
         * background that shows the highlighted colour while pressed.
         */
        public View buildView(Context context) {
            float density = context.getResources().getDisplayMetrics().density;
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int pad = Math.round(8 * density);
            row.setPadding(pad, pad, pad, pad);
            // The pressed colour comes from this state list only; rippleEffect is stored but never
            // used here, while the library's button draws a ripple when it is set.
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(highlightedColor));
            background.addState(new int[0], new ColorDrawable(normalColor));
            row.setBackground(background);
            row.setClickable(true);

            if (normalImageRes != 0) {
                ImageView image = new ImageView(context);
                image.setImageResource(normalImageRes);
                image.setPadding(imagePadding.left, imagePadding.top, imagePadding.right, imagePadding.bottom);
                int size = Math.round(64 * density);
                row.addView(image, new LinearLayout.LayoutParams(size, size));
            }

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView text = new TextView(context);
            text.setText(getNormalText(context));
            text.setTextColor(normalTextColor);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            texts.addView(text);
            String sub = getSubNormalText(context);
            if (sub != null) {
                TextView subText = new TextView(context);
                subText.setText(sub);
                subText.setTextColor(normalTextColor);
                subText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                texts.addView(subText);
            }
            LinearLayout.LayoutParams textParams =
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            textParams.leftMargin = pad;
            row.addView(texts, textParams);
            return row;
        }
    }
}
