/*
 * Groups connected widgets for layout. getOrderedWidgets sorts them so each widget comes after the
 * group members its anchors on that axis point to, letting placement run from targets to
 * dependents. updateWidget hands a placed widget to WidgetPlacement so its resolution anchors
 * follow its bounds. The per-axis lists and sizes are filled by the code that builds the group.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Widgets connected to each other. The per-axis lists hold those tied only to the parent, from
 * which ConstraintChainSolver starts its walk. A group is valid when the walk can place all of it.
 */
public class WidgetGroup {
    public final List<ConstraintWidget> widgets;
    public final List<ConstraintWidget> horizontalWidgets = new ArrayList<>();
    public final List<ConstraintWidget> verticalWidgets = new ArrayList<>();
    public boolean valid;
    /** The extent measured on each axis. */
    public final int[] sizes = new int[2];

    /** A group not checked for the walk, such as the fallback of all children, is not valid. */
    public WidgetGroup(List<ConstraintWidget> widgets) {
        this(widgets, false);
    }

    public WidgetGroup(List<ConstraintWidget> widgets, boolean valid) {
        this.widgets = widgets;
        this.valid = valid;
    }

    public List<ConstraintWidget> getWidgets(int orientation) {
        // Any orientation other than 0 gets the vertical list.
        return orientation == 0 ? horizontalWidgets : verticalWidgets;
    }

    /**
     * All widgets, each after the group widgets its start and end anchors on that axis target.
     * A cycle is broken where it is first met.
     */
    public List<ConstraintWidget> getOrderedWidgets(int orientation) {
        List<ConstraintWidget> ordered = new ArrayList<>();
        Set<ConstraintWidget> seen = new HashSet<>();
        // Among widgets that do not depend on each other, the order of the widgets list is kept.
        for (ConstraintWidget w : widgets) {
            addAfterTargets(w, orientation, seen, ordered);
        }
        return ordered;
    }

    /** Records the widget's placement on that axis in its anchors' resolution offsets. */
    public void updateWidget(ConstraintWidget widget, int orientation) {
        WidgetPlacement.resolveAnchors(widget, orientation);
    }

    private void addAfterTargets(
            ConstraintWidget w,
            int orientation,
            Set<ConstraintWidget> seen,
            List<ConstraintWidget> ordered
    ) {
        // A widget is marked before recursing. With A targeting B and B targeting A, starting at A
        // gives B then A, so the cycle is cut at B.
        if (!seen.add(w)) {
            return;
        }
        // Indices 0 and 1 are the horizontal start and end anchors, and 2 and 3 the vertical ones.
        for (int i = 2 * orientation; i <= 2 * orientation + 1; i++) {
            ConstraintAnchor target = w.anchors[i].target;
            // Targets owned by widgets outside the group, such as the parent, do not affect the
            // order.
            if (target != null && widgets.contains(target.owner)) {
                addAfterTargets(target.owner, orientation, seen, ordered);
            }
        }
        ordered.add(w);
    }
}
