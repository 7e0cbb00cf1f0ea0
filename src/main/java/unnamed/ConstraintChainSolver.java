/*
 * Lays out a container's children by a shortcut when bit 0x20 of its optimization level is set.
 * Children are split into groups of widgets linked through non-parent anchors, and each group's
 * extent per axis is found by walking anchor dependency chains. Grouped widgets are then placed
 * directly. addToGroup builds groups depth-first and records dependencies through connectAnchor,
 * solveChainLink walks them, and computeGroupSize and solveWidgetSize use the results. The group,
 * inGroup and valid fields and the container's optimizing flag are shared state, and
 * markUnresolved clears them. Calls run as: reset children, build groups, size groups, fix a
 * wrap-content size, then place horizontally before vertically.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ConstraintChainSolver {

    /**
     * Derives the MATCH_CONSTRAINT side from the other side and dimensionRatio. The horizontal
     * axis is tested first, so when both axes are MATCH_CONSTRAINT only the width changes. It
     * returns -1 and changes nothing when neither axis is MATCH_CONSTRAINT. Both callers first
     * check that the ratio is nonzero, since the divisions below would otherwise divide by zero.
     */
    private static int computeMatchDimension(ConstraintWidget w) {
        int dim = -1;
        if (w.getHorizontalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
            if (w.orientation == 0) {
                // Example: height 100 and ratio 2 give width 200 here, and 50 on the other branch.
                dim = (int) (w.getHeight() * w.dimensionRatio);
            } else {
                dim = (int)(w.getHeight() / w.dimensionRatio);
            }
            w.setWidth(dim);
        } else if (w.getVerticalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
            if (w.orientation == 1) {
                dim = (int) (w.getWidth() * w.dimensionRatio);
            } else {
                dim = (int) (w.getWidth() / w.dimensionRatio);
            }
            w.setHeight(dim);
        }
        return dim;
    }

    /**
     * Returns the extra shift that the bias gives a widget tied to its parent on both ends of the
     * axis, and 0 otherwise. The start margin is not included, so callers add it. Anchors sit at
     * index orientation*2 (start) and orientation*2+1 (end).
     */
    private static int computeBiasOffset(ConstraintWidget w, int orientation) {
        int startIndex = orientation * 2;
        int endIndex = orientation * 2 + 1;
        ConstraintAnchor startAnchor = w.anchors[startIndex];
        ConstraintAnchor endAnchor = w.anchors[endIndex];
        if (startAnchor.target == null || startAnchor.target.owner != w.parent) {
            return 0;
        }
        if (endAnchor.target == null || endAnchor.target.owner != w.parent) {
            return 0;
        }
        int parentDim = w.parent.getLength(orientation);
        float bias = orientation == 0 ? w.horizontalBias : w.verticalBias;
        int widgetDim = w.getLength(orientation);
        int totalDim = parentDim - startAnchor.getMargin() - endAnchor.getMargin();
        // Example: parent 400, margins 10 and 30, widget 100 and bias 0.5 give (360 - 100) * 0.5 =
        // 130.
        return (int) ((totalDim - widgetDim) * bias);
    }

    /**
     * Places w along one axis at pos and returns how far w and everything hanging off it extend
     * from pos. It recurses into widgets whose anchors depend on w's start, end and, vertically,
     * baseline anchors. atTop chooses whether the walk begins at w's start anchor or its end
     * anchor. Widgets marked unresolved return 0, so they add nothing to the group's size.
     */
    private static int solveChainLink(
            ConstraintWidget w,
            int orientation,
            boolean atTop,
            int pos
    ) {
        if (!w.inGroup) {
            return 0;
        }

        int maxBack = 0;
        int maxForward = 0;
        int maxChain = 0;

        // Baseline alignment only counts vertically; horizontally the baseline values below are
        // computed but never read.
        boolean hasBaseline = w.baseline.target != null && orientation == 1;

        int baselineDistance;
        int baselineBack;

        int direction = 1;

        int startIndex;
        int endIndex;
        if (atTop) {
            baselineDistance = w.getBaselineDistance();
            baselineBack = w.getHeight() - w.getBaselineDistance();
            startIndex = orientation * 2;
            endIndex = startIndex + 1;
        } else {
            baselineDistance = w.getHeight() - w.getBaselineDistance();
            baselineBack = w.getBaselineDistance();
            endIndex = orientation * 2;
            startIndex = endIndex + 1;
        }

        // When only the far anchor is connected, the walk turns around: direction -1 negates the
        // margin and the size, so positions run backwards from the connected side.
        if (w.anchors[endIndex].target != null && w.anchors[startIndex].target == null) {
            direction = -1;
            // swap start and end index
            int tmp = startIndex;
            startIndex = endIndex;
            endIndex = tmp;
        }

        int position = pos;
        if (hasBaseline) {
            position -= baselineDistance;
        }
        // The bias part is zero unless both anchors on this axis reach the parent.
        int offset = w.anchors[startIndex].getMargin() * direction + computeBiasOffset(w, orientation);
        position += offset;
        // Widgets on w's start anchor are placed at w's own start; those on its end anchor go at
        // this start plus the signed size.
        int childrenPosition = position;
        int dimension = 0;
        if (orientation == 0) {
            dimension = w.getWidth() * direction;
        } else {
            dimension = w.getHeight() * direction;
        }

        for (ResolutionNode dependent : w.anchors[startIndex].getResolutionAnchor().dependents) {
            ResolutionAnchor resolutionAnchor = (ResolutionAnchor) dependent;
            int back = solveChainLink(
                    resolutionAnchor.anchor.owner,
                    orientation,
                    atTop,
                    childrenPosition
            );
            maxBack = Math.max(maxBack, back);
        }

        for (ResolutionNode dependent : w.anchors[endIndex].getResolutionAnchor().dependents) {
            ResolutionAnchor resolutionAnchor = (ResolutionAnchor) dependent;
            int forward = solveChainLink(
                    resolutionAnchor.anchor.owner,
                    orientation,
                    atTop,
                    dimension + childrenPosition
            );
            maxForward = Math.max(maxForward, forward);
        }
        // With a baseline, the extent is measured through the baseline shift instead of w's full
        // size.
        if (hasBaseline) {
            maxBack -= baselineDistance;
            maxForward += baselineBack;
        } else {
            maxForward += (orientation == 0 ? w.getWidth() : w.getHeight()) * direction;
        }
        //Baseline
        if (orientation == 1) {
            for (ResolutionNode dependent : w.baseline.getResolutionAnchor().dependents) {
                ResolutionAnchor resolutionAnchor = (ResolutionAnchor) dependent;
                int chain = 0;
                if (direction == 1) {
                    chain = solveChainLink(
                            resolutionAnchor.anchor.owner,
                            orientation,
                            atTop,
                            baselineDistance + childrenPosition
                    );
                } else {
                    chain = solveChainLink(
                            resolutionAnchor.anchor.owner,
                            orientation,
                            atTop,
                            (baselineBack * direction) + childrenPosition
                    );
                }
                maxChain = Math.max(maxChain, chain);
            }
            // Adds w's own baseline distance only when something hangs off w's baseline but w
            // itself is not baseline-aligned.
            if (w.baseline.getResolutionAnchor().dependents.size() > 0 && !hasBaseline) {
                if (direction == 1) {
                    maxChain += baselineDistance;
                } else {
                    maxChain -= baselineBack;
                }
            }
        }
        // Example: width 50, start margin 8, no bias, no dependents and direction 1 give offset 8
        // and maxForward 50, so the result is 58.
        int result = offset + Math.max(maxBack, Math.max(maxForward, maxChain));

        // Swapping for direction -1 keeps chainBegin at the lower coordinate when the size is
        // positive.
        int chainBegin = position;
        int chainEnd = chainBegin + dimension;
        if (direction == -1) {
            int tmp = chainBegin;
            chainBegin = chainEnd;
            chainEnd = tmp;
        }
        // atTop placements set the offset and bounds directly; otherwise the group is updated
        // first and only the offset is set.
        if (atTop) {
            WidgetPlacement.setWidgetOffset(w, orientation, chainBegin);
            w.setBounds(chainBegin, chainEnd, orientation);
        } else {
            w.group.updateWidget(w, orientation);
            w.setOffset(chainBegin, orientation);
        }
        // Ratio-sized widgets, and widgets tied to the parent on both ends, also report their
        // placement to the group.
        if (w.getDimensionBehaviour(orientation) == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
            if (w.dimensionRatio != 0) {
                w.group.updateWidget(w, orientation);
            }
        }

        if (w.anchors[startIndex].target != null && w.anchors[endIndex].target != null) {
            ConstraintWidget parent = w.getParent();
            if (w.anchors[startIndex].target.owner == parent
                    && w.anchors[endIndex].target.owner == parent) {
                w.group.updateWidget(w, orientation);
            }
        }
        return result;
    }

    /**
     * A group's extent on one axis is the largest solveChainLink result over the widgets listed
     * for that axis, each solved from position 0. It is also stored in group.sizes.
     */
    private static int computeGroupSize(WidgetGroup group, int orientation) {
        int startIndex = orientation * 2;
        List<ConstraintWidget> widgets = group.getWidgets(orientation);
        int maxSize = 0;
        int nbWidgets = widgets.size();
        for (int j = 0; j < nbWidgets; j++) {
            ConstraintWidget w = widgets.get(j);
            int endIndex = startIndex + 1;
            // A widget is walked from its start anchor unless only its end anchor is connected.
            boolean atTop = w.anchors[endIndex].target == null
                    || (w.anchors[startIndex].target != null
                    && w.anchors[endIndex].target != null);
            maxSize = Math.max(maxSize, solveChainLink(w, orientation, atTop, 0));
        }
        group.sizes[orientation] = maxSize;
        return maxSize;
    }

    /**
     * Places each widget still marked inGroup, in its group's order for this axis, within the
     * container extent given by length.
     */
    public static void applyGroupSizes(List<WidgetGroup> groups, int orientation, int length) {
        int nbGroups = groups.size();
        for (int i = 0; i < nbGroups; i++) {
            WidgetGroup group = groups.get(i);
            for (ConstraintWidget w : group.getOrderedWidgets(orientation)) {
                if (w.inGroup) {
                    solveWidgetSize(w, orientation, length);
                }
            }
        }
    }

    /**
     * Registers this anchor's resolution node as a dependent of its target's node, which is the
     * edge solveChainLink later walks. Two anchors that target each other are not linked, so
     * neither becomes the other's dependent.
     */
    private static void connectAnchor(ConstraintAnchor anchor) {
        ResolutionAnchor resolutionAnchor = anchor.getResolutionAnchor();
        if (anchor.target != null && anchor.target.target != anchor) {
            anchor.target.getResolutionAnchor().addDependent(resolutionAnchor);
        }
    }

    /**
     * Positions w on one axis in one of three ways. With both anchors connected, it uses bias plus
     * the start margin. With a nonzero ratio on a MATCH_CONSTRAINT axis, it sizes from the ratio.
     * Otherwise it measures back from the far edge of the container.
     */
    private static void solveWidgetSize(ConstraintWidget w, int orientation, int length) {
        int startIndex = orientation * 2;
        int endIndex = startIndex + 1;
        ConstraintAnchor start = w.anchors[startIndex];
        ConstraintAnchor end = w.anchors[endIndex];
        if (start.target != null && end.target != null) {
            int pos = computeBiasOffset(w, orientation) + start.getMargin();
            WidgetPlacement.setWidgetOffset(w, orientation, pos);
        } else if (w.dimensionRatio != 0
                && w.getDimensionBehaviour(orientation) ==
                    ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
            int dim = computeMatchDimension(w);
            // The end resolution anchor is tied to the start one at distance dim, with state set
            // to 1.
            int pos = (int) w.anchors[startIndex].getResolutionAnchor().offset;
            ResolutionAnchor targetResolution = end.getResolutionAnchor();
            ResolutionAnchor startResolution = start.getResolutionAnchor();
            targetResolution.target = startResolution;
            targetResolution.offset = dim;
            targetResolution.state = 1;
            w.setBounds(pos, pos + dim, orientation);
        } else {
            // Example: length 500, end offset 20 and width 100 give bounds 380 to 480.
            int endPos = length - w.getEndOffset(orientation);
            int beginPos = endPos - w.getLength(orientation);
            w.setBounds(beginPos, endPos, orientation);
            WidgetPlacement.setWidgetOffset(w, orientation, beginPos);
        }
    }

    /**
     * Falls back to a single group holding every child when bit 0x20 (32) of the optimization
     * level is clear.
     */
    public static void solveContainer(ConstraintWidgetContainer container) {
        if ((container.getOptimizationLevel() & 0x20) != 32) {
            resetGroups(container);
            return;
        }
        container.optimizing = true;
        container.hasFixedSize = false;
        container.widthChanged = false;
        container.heightChanged = false;
        List<ConstraintWidget> children = container.children;
        List<WidgetGroup> groups = container.groups;
        boolean isFrozenWidth = container.getHorizontalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
        boolean isFrozenHeight = container.getVerticalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
        boolean freezeStatus = true;
        // freezeStatus is true when either side wraps content. Any unresolvable widget then aborts
        // grouping entirely.
        if (!isFrozenWidth && !isFrozenHeight) {
            freezeStatus = false;
        }
        groups.clear();

        // Resetting children
        for (ConstraintWidget w : children) {
            // A null group marks a child as not yet grouped, and both the grouping loop and
            // addToGroup depend on this.
            w.group = null;
            w.resolved = false;
            w.reset();
        }

        // Finding groups in the layout
        for (ConstraintWidget w : children) {
            // Children reached by an earlier traversal already have a group and are skipped.
            if (w.group == null) {
                if (!createGroup(w, groups, freezeStatus)) {
                    // Failure can only happen when freezeStatus is true. It replaces all groups
                    // with one group of all children and ends the shortcut.
                    resetGroups(container);
                    container.optimizing = false;
                    return;
                }
            }
        }

        // Computing the group sizes
        int rw = 0;
        int rh = 0;

        // Both axes are sized for every group, and rw and rh keep the largest extent.
        for (WidgetGroup group : groups) {
            rw = Math.max(rw, computeGroupSize(group, 0));
            rh = Math.max(rh, computeGroupSize(group, 1));
        }
        // A wrap-content side becomes FIXED at the largest group extent, and the changed flags
        // report this.
        if (isFrozenWidth) {
            container.setHorizontalDimensionBehaviour(ConstraintWidget.DimensionBehaviour.FIXED);
            container.setWidth(rw);
            container.hasFixedSize = true;
            container.widthChanged = true;
            container.measuredWidth = rw;
        }
        if (isFrozenHeight) {
            container.setVerticalDimensionBehaviour(ConstraintWidget.DimensionBehaviour.FIXED);
            container.setHeight(rh);
            container.hasFixedSize = true;
            container.heightChanged = true;
            container.measuredHeight = rh;
        }

        // Applying it
        applyGroupSizes(groups, 0, container.getWidth());
        applyGroupSizes(groups, 1, container.getHeight());
    }

    private static void resetGroups(ConstraintWidgetContainer container) {
        container.groups.clear();
        // groups is empty after the clear, so this one group holds all children.
        container.groups.add(0, new WidgetGroup(container.children));
    }

    /**
     * Adds widget to group, then depth-first everything it reaches through helper members and
     * non-parent anchors. It returns false to abort grouping, which only happens when definedDim
     * is true and some widget can't be resolved. Reaching a widget already in another group merges
     * the two groups; reaching one already in this group ends that branch.
     */
    private static boolean addToGroup(
        ConstraintWidget widget,
        WidgetGroup group,
        List<WidgetGroup> groups,
        boolean definedDim
    ) {
        // Helper slots may be null, and they are skipped.
        if (widget == null) {
            return true;
        }
        widget.visited = false;
        ConstraintWidgetContainer container = (ConstraintWidgetContainer) widget.getParent();
        if (widget.group == null) {
            widget.inGroup = true;
            group.widgets.add(widget);
            widget.group = group;

            // Widget without any connection
            if ((widget.left.target == null
                    && widget.right.target == null
                    && widget.top.target == null
                    && widget.bottom.target == null
                    && widget.baseline.target == null
                    && widget.center.target == null)) {
                // A widget with no connections at all stays in the group but is marked unresolved.
                markUnresolved(container, widget, group);
                if (definedDim) {
                    return false;
                }
            }
            // With both vertical anchors connected, wrap-content layout aborts; otherwise only a
            // link to a non-parent widget makes it unresolved.
            if ((widget.top.target != null && widget.bottom.target != null)) {
                // Vertical Chain
                if (definedDim) {
                    markUnresolved(container, widget, group);
                    return false;
                } else if (widget.top.target.owner != widget.getParent()
                    || widget.bottom.target.owner != widget.getParent()) {
                    markUnresolved(container, widget, group);
                }
            }
            // Same rule as the vertical case, applied to left and right.
            if ((widget.left.target != null && widget.right.target != null)) {
                // Horizontal Chain
                if (definedDim) {
                    markUnresolved(container, widget, group);
                    return false;
                } else if (widget.left.target.owner != widget.getParent()
                    || widget.right.target.owner != widget.getParent()) {
                    markUnresolved(container, widget, group);
                }
            }

            boolean isMatchConstraintH = widget.getHorizontalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT;
            boolean isMatchConstraintV = widget.getVerticalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT;
            // A ratio can size exactly one MATCH_CONSTRAINT axis. Both axes MATCH_CONSTRAINT, or
            // one without a ratio, can't be resolved here.
            if ((isMatchConstraintH ^ isMatchConstraintV) && widget.dimensionRatio != 0) {
                computeMatchDimension(widget);
            } else if (widget.getHorizontalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT
                    || widget.getVerticalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                markUnresolved(container, widget, group);
                if (definedDim) {
                    return false;
                }
            }

            // Only widgets whose horizontal links are absent or go to the parent, with no center
            // link, and that are neither Guideline nor Helper, get listed for horizontal
            // placement.
            if (((widget.left.target == null && widget.right.target == null)
                || (widget.left.target != null
                    && widget.left.target.owner == widget.parent
                    && widget.right.target == null)
                || (widget.right.target != null
                    && widget.right.target.owner == widget.parent
                    && widget.left.target == null)
                || (widget.left.target != null
                    && widget.left.target.owner == widget.parent
                    && widget.right.target != null
                    && widget.right.target.owner == widget.parent))
                && (widget.center.target == null)
                && !(widget instanceof Guideline)
                && !(widget instanceof Helper)
            ) {
                group.horizontalWidgets.add(widget);
            }

            // The vertical list has the same rule and also excludes widgets with a baseline link.
            if (((widget.top.target == null && widget.bottom.target == null)
                || (widget.top.target != null
                    && widget.top.target.owner == widget.parent
                    && widget.bottom.target == null)
                || (widget.bottom.target != null
                    && widget.bottom.target.owner == widget.parent
                    && widget.top.target == null)
                || (widget.top.target != null
                    && widget.top.target.owner == widget.parent
                    && widget.bottom.target != null
                    && widget.bottom.target.owner == widget.parent))
                && (widget.center.target == null)
                && (widget.baseline.target == null)
                && !(widget instanceof Guideline)
                && !(widget instanceof Helper)
            ) {
                group.verticalWidgets.add(widget);
            }

            // A Helper is unresolved itself, but its member widgets are pulled into the same
            // group.
            if (widget instanceof Helper) {
                markUnresolved(container, widget, group);
                if (definedDim) {
                    return false;
                }
                Helper helper = (Helper) widget;
                for (int i = 0; i < helper.helperCount; i++) {
                    if (!addToGroup(helper.helperWidgets[i], group, groups, definedDim)) {
                        return false;
                    }
                }
            }

            // Each anchor linked to a sibling records a dependency, except CENTER links. The
            // sibling joins this group through recursion even when the link is unresolved.
            for (int i = 0, nbAnchors = widget.anchors.length; i < nbAnchors; i++) {
                ConstraintAnchor anchor = widget.anchors[i];
                if (anchor.target != null && anchor.target.owner != widget.getParent()) {
                    if (anchor.connectionType == ConstraintAnchor.Type.CENTER) {
                        // center constraints are not handled
                        markUnresolved(container, widget, group);
                        if (definedDim) {
                            return false;
                        }
                    } else {
                        connectAnchor(anchor);
                    }
                    if (!addToGroup(anchor.target.owner, group, groups, definedDim)) {
                        return false;
                    }
                }
            }
        } else { // our widget is already part of a group
            // Merging copies the other group's lists, carries over its invalid state, removes it
            // from groups and repoints its widgets here.
            if (widget.group != group) { // if not, merge groups
                group.widgets.addAll(widget.group.widgets);
                group.horizontalWidgets.addAll(widget.group.horizontalWidgets);
                group.verticalWidgets.addAll(widget.group.verticalWidgets);
                if (!widget.group.valid) {
                    group.valid = false;
                }
                groups.remove(widget.group);
                for (ConstraintWidget w : widget.group.widgets) {
                    w.group = group;
                }
            }
        }

        return true;
    }

    /**
     * The new group is listed before traversal fills it and stays listed if traversal fails;
     * solveContainer then replaces all groups anyway.
     */
    private static boolean createGroup(ConstraintWidget widget, List<WidgetGroup> groups, boolean freezeStatus) {
        WidgetGroup group = new WidgetGroup(new ArrayList<ConstraintWidget>(), true);
        groups.add(group);
        return addToGroup(widget, group, groups, freezeStatus);
    }

    /**
     * Marks a widget as skipped by the shortcut. The group becomes invalid and the container stops
     * optimizing. Setting inGroup false makes solveChainLink return 0 and applyGroupSizes skip the
     * widget, which stays in the group's lists.
     */
    private static void markUnresolved(ConstraintWidgetContainer container, ConstraintWidget widget, WidgetGroup group) {
        group.valid = false;
        container.optimizing = false;
        widget.inGroup = false;
    }
}
