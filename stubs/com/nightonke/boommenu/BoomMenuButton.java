// Stand-in for the BoomMenu library, which is not served: a round menu button that, when tapped, shows its entries as a vertical list in a dialog.
package com.nightonke.boommenu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import com.nightonke.boommenu.BoomButtons.HamButton;

public class BoomMenuButton extends View {

    private static final int CIRCLE_COLOR = 0xFF3F51B5;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<HamButton.Builder> builders = new ArrayList<>();
    private final List<View> shownButtons = new ArrayList<>();
    private ButtonEnum buttonEnum = ButtonEnum.Ham;
    private Dialog dialog;

    public BoomMenuButton(Context context) {
        this(context, null);
    }

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(CIRCLE_COLOR);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        setClickable(true);
    }

    public void setButtonEnum(ButtonEnum buttonEnum) {
        this.buttonEnum = buttonEnum;
        invalidate();
    }

    /**
     * Any number of builders is accepted; the library's menu needs their count to match its
     * piece-place setting.
     */
    public void addBuilder(HamButton.Builder builder) {
        builders.add(builder);
    }

    /** The entry views currently shown; empty while the menu is closed. */
    public ArrayList<View> getBoomButtons() {
        // A copy of the row views built by buildView, not the library's BoomButton objects.
        return new ArrayList<>(shownButtons);
    }

    public boolean isBoomed() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        boom();
        return handled;
    }

    /** Shows the menu entries, in addBuilder order, in a dialog. */
    public void boom() {
        if (isBoomed() || builders.isEmpty()) return;
        Context context = getContext();
        int gap = Util.dp2px(4);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(gap, gap, gap, gap);
        // A plain Dialog lists the entries here; the library instead animates the buttons out over
        // the activity's window, with no dialog.
        final Dialog menu = new Dialog(context);
        for (int i = 0; i < builders.size(); i++) {
            final int index = i;
            final HamButton.Builder builder = builders.get(i);
            View button = builder.buildView(context);
            button.setOnClickListener(v -> {
                menu.dismiss();
                if (builder.getListener() != null) builder.getListener().onBoomButtonClick(index);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = gap;
            list.addView(button, params);
            shownButtons.add(button);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        menu.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menu.setContentView(scroll);
        menu.setOnDismissListener(d -> {
            shownButtons.clear();
            if (dialog == menu) dialog = null;
        });
        dialog = menu;
        menu.show();
    }

    /** Closes the menu if it is shown. */
    public void reboom() {
        if (dialog != null) dialog.dismiss();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Util.dp2px(56);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float r = Math.min(w, h) / 2f;
        if (r <= 0) return;
        canvas.drawCircle(cx, cy, r, circlePaint);
        linePaint.setStrokeWidth(Math.max(2f, r / 8f));
        // Only Ham gets its own icon here, three bars, and every other kind draws a single dot,
        // whereas the library draws one piece per entry, laid out by its piece-place setting.
        if (buttonEnum == ButtonEnum.Ham) {
            float half = r * 0.45f;
            float step = r * 0.3f;
            for (int i = -1; i <= 1; i++) {
                canvas.drawLine(cx - half, cy + i * step, cx + half, cy + i * step, linePaint);
            }
        } else {
            linePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, r / 5f, linePaint);
            linePaint.setStyle(Paint.Style.STROKE);
        }
    }
}
