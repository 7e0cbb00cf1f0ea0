/*
 * Keeps a widget's resolution anchors in line with its bounds on one axis. setWidgetOffset moves
 * the widget and then resolves, and WidgetGroup.updateWidget calls resolveAnchors alone for a
 * widget already in place. No state is kept.
 */
package unnamed;

/**
 * Moves widgets along one axis and keeps their resolution anchors in step.
 */
public final class WidgetPlacement {

    private WidgetPlacement() {
    }

    /** Moves the widget to offset on that axis, keeping its length, and resolves its anchors. */
    public static void setWidgetOffset(ConstraintWidget widget, int orientation, int offset) {
        widget.setOffset(offset, orientation);
        resolveAnchors(widget, orientation);
    }

    /**
     * Resolves the start and end anchors (and the baseline, vertically) from the widget's bounds:
     * position 270 and length 100 give 270 and 370.
     */
    static void resolveAnchors(ConstraintWidget widget, int orientation) {
        int begin = widget.getPosition(orientation);
        // Each resolve() call drops the anchor's target, so the offsets are absolute from the
        // parent's start.
        widget.anchors[2 * orientation].getResolutionAnchor().resolve(begin);
        widget.anchors[2 * orientation + 1].getResolutionAnchor()
                .resolve(begin + widget.getLength(orientation));
        if (orientation == 1) {
            // The baseline lies at the start plus the baseline distance: start 270 with distance
            // 20 gives 290.
            widget.baseline.getResolutionAnchor().resolve(begin + widget.getBaselineDistance());
        }
    }
}
