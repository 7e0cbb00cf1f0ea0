// Stand-in for the SwipeMenuListView library, which is not served: a ListView whose rows show a menu strip beside their content after a sideways swipe.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * In this stub the menu appears at once when a sideways swipe ends, with no sliding or animation,
 * unlike the library, whose rows follow the finger and scroll smoothly open or shut. The menu
 * strip here sits beside the content, which narrows to make room.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnSwipeListener swipeListener;
    private int openPosition = INVALID_POSITION;
    private SwipeMenu openMenu;
    private int touchSlop;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private boolean swiping;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    /** Wraps the adapter so each row is [content | menu strip]; items and ids still come from it. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        openPosition = INVALID_POSITION;
        openMenu = null;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /** The menu strip of the open row (one child view per menu item), or null. */
    public ViewGroup getOpenMenuView() {
        SwipeRow row = rowAt(openPosition);
        return row == null ? null : row.menuStrip;
    }

    /** Builds the menu with the creator and shows it beside the row at this list position. */
    public void openMenu(int position) {
        closeMenu();
        if (menuCreator == null || position < 0 || position >= getCount()) return;
        SwipeMenu menu = new SwipeMenu(getContext());
        menuCreator.create(menu);
        openMenu = menu;
        openPosition = position;
        SwipeRow row = rowAt(position);
        if (row != null) row.bind(position);
    }

    public void closeMenu() {
        SwipeRow row = rowAt(openPosition);
        openPosition = INVALID_POSITION;
        openMenu = null;
        if (row != null) row.bind(row.position);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                swiping = false;
                downX = ev.getX();
                downY = ev.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                if (openPosition != INVALID_POSITION && downPosition != openPosition) closeMenu();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && isSideways(ev)) startSwipe(ev);
                if (swiping) return true;
                break;
            case MotionEvent.ACTION_UP:
                if (!swiping && isSideways(ev)) startSwipe(ev);
                if (swiping) {
                    swiping = false;
                    // Here any sideways move past the touch slop opens the menu, in either
                    // direction, unless it goes right on the row that is already open. The library
                    // opens only on a fling or a swipe in its set direction, left by default, that
                    // passes half the menu's width, and otherwise slides the row closed.
                    if (ev.getX() > downX && openPosition == downPosition) {
                        closeMenu();
                    } else {
                        openMenu(downPosition);
                    }
                    if (swipeListener != null) swipeListener.onSwipeEnd(downPosition);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    if (swipeListener != null) swipeListener.onSwipeEnd(downPosition);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isSideways(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        return menuCreator != null && downPosition != INVALID_POSITION && dx > touchSlop && dx > dy;
    }

    /** Cancels the list's own handling of the gesture (press, click, long press) and starts the swipe. */
    private void startSwipe(MotionEvent ev) {
        swiping = true;
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        if (swipeListener != null) swipeListener.onSwipeStart(downPosition);
    }

    private SwipeRow rowAt(int position) {
        if (position == INVALID_POSITION) return null;
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof SwipeRow ? (SwipeRow) child : null;
    }

    private void onMenuItemClick(int position, SwipeMenu menu, int index) {
        boolean keepOpen = menuItemClickListener != null
                && menuItemClickListener.onMenuItemClick(position, menu, index);
        if (!keepOpen) closeMenu();
    }

    /** One list row: the app adapter's view, then the menu strip (GONE unless this row's menu is open). */
    private final class SwipeRow extends LinearLayout {

        final LinearLayout menuStrip;
        View content;
        int position = INVALID_POSITION;

        SwipeRow(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            menuStrip = new LinearLayout(context);
            menuStrip.setOrientation(HORIZONTAL);
            menuStrip.setVisibility(GONE);
            addView(menuStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }

        void setContent(View view) {
            if (view == content) return;
            if (content != null) removeView(content);
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            int height = lp != null && lp.height > 0 ? lp.height : LayoutParams.WRAP_CONTENT;
            addView(view, 0, new LayoutParams(0, height, 1f));
            content = view;
        }

        void bind(int listPosition) {
            position = listPosition;
            menuStrip.removeAllViews();
            if (listPosition == INVALID_POSITION || listPosition != openPosition || openMenu == null) {
                menuStrip.setVisibility(GONE);
                return;
            }
            final SwipeMenu menu = openMenu;
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItem(i);
                ImageView view = new ImageView(getContext());
                view.setScaleType(ImageView.ScaleType.CENTER);
                view.setBackground(item.getBackground());
                if (item.getIcon() != 0) view.setImageResource(item.getIcon());
                final int index = i;
                view.setOnClickListener(v -> onMenuItemClick(position, menu, index));
                int width = item.getWidth() > 0 ? item.getWidth() : LayoutParams.WRAP_CONTENT;
                menuStrip.addView(view, new LayoutParams(width, LayoutParams.MATCH_PARENT));
            }
            menuStrip.setVisibility(VISIBLE);
        }
    }

    /** Delegates everything to the app adapter; only getView wraps the row. */
    private final class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter inner;

        MenuAdapter(ListAdapter inner) {
            this.inner = inner;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return inner;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : new SwipeRow(getContext());
            row.setContent(inner.getView(position, row.content, parent));
            row.bind(position + getHeaderViewsCount());
            return row;
        }

        @Override public boolean areAllItemsEnabled() { return inner.areAllItemsEnabled(); }
        @Override public boolean isEnabled(int position) { return inner.isEnabled(position); }
        @Override public void registerDataSetObserver(DataSetObserver observer) { inner.registerDataSetObserver(observer); }
        @Override public void unregisterDataSetObserver(DataSetObserver observer) { inner.unregisterDataSetObserver(observer); }
        @Override public int getCount() { return inner.getCount(); }
        @Override public Object getItem(int position) { return inner.getItem(position); }
        @Override public long getItemId(int position) { return inner.getItemId(position); }
        @Override public boolean hasStableIds() { return inner.hasStableIds(); }
        @Override public int getItemViewType(int position) { return inner.getItemViewType(position); }
        @Override public int getViewTypeCount() { return inner.getViewTypeCount(); }
        @Override public boolean isEmpty() { return inner.isEmpty(); }
    }
}
