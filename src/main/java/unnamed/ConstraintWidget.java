/*
 * Stores a widget's position, length and sizing behaviour per axis in two-element arrays indexed
 * by orientation. Its six anchors are kept in a fixed order, so an axis's start and end can be
 * found by index. setBounds and setOffset write resolved values. getEndOffset reads the end
 * anchor's target and the parent's length to measure the gap to the parent's far edge. reset
 * clears the resolution state kept by each anchor.
 */
package unnamed;

/**
 * A rectangle placed on two axes (0 horizontal, 1 vertical) through its anchors. Positions are
 * relative to the parent.
 */
public class ConstraintWidget {

    /** How the size on one axis is decided. */
    public enum DimensionBehaviour {
        FIXED,
        WRAP_CONTENT,
        MATCH_CONSTRAINT
    }

    public final ConstraintAnchor left = new ConstraintAnchor(this);
    public final ConstraintAnchor top = new ConstraintAnchor(this);
    public final ConstraintAnchor right = new ConstraintAnchor(this);
    public final ConstraintAnchor bottom = new ConstraintAnchor(this);
    public final ConstraintAnchor baseline = new ConstraintAnchor(this);
    public final ConstraintAnchor center = new ConstraintAnchor(this);
    /** The start of axis o sits at 2*o and its end at 2*o+1, followed by baseline and center. */
    public final ConstraintAnchor[] anchors = {left, right, top, bottom, baseline, center};

    public ConstraintWidget parent;
    public WidgetGroup group;
    public boolean inGroup;
    public boolean visited;
    public boolean resolved;
    public int orientation;
    public float dimensionRatio;
    public float horizontalBias = 0.5f;
    public float verticalBias = 0.5f;
    /** Distance from the top to the text baseline. */
    public int baselineDistance;

    /**
     * Index 0 is horizontal and 1 vertical. Every accessor that takes an orientation indexes these
     * arrays directly, so only 0 and 1 are valid.
     */
    private final int[] position = new int[2];
    private final int[] length = new int[2];
    /**
     * Both axes start as FIXED until a setter changes them.
     */
    private final DimensionBehaviour[] behaviour = {DimensionBehaviour.FIXED, DimensionBehaviour.FIXED};

    public ConstraintWidget() {
    }

    public ConstraintWidget(int width, int height) {
        length[0] = width;
        length[1] = height;
    }

    public ConstraintWidget getParent() {
        return parent;
    }

    public DimensionBehaviour getHorizontalDimensionBehaviour() {
        return behaviour[0];
    }

    public void setHorizontalDimensionBehaviour(DimensionBehaviour b) {
        behaviour[0] = b;
    }

    public DimensionBehaviour getVerticalDimensionBehaviour() {
        return behaviour[1];
    }

    public void setVerticalDimensionBehaviour(DimensionBehaviour b) {
        behaviour[1] = b;
    }

    public DimensionBehaviour getDimensionBehaviour(int orientation) {
        return behaviour[orientation];
    }

    public int getX() {
        return position[0];
    }

    public int getY() {
        return position[1];
    }

    public int getWidth() {
        return length[0];
    }

    public void setWidth(int width) {
        length[0] = width;
    }

    public int getHeight() {
        return length[1];
    }

    public void setHeight(int height) {
        length[1] = height;
    }

    public int getPosition(int orientation) {
        return position[orientation];
    }

    public int getLength(int orientation) {
        return length[orientation];
    }

    public int getBaselineDistance() {
        return baselineDistance;
    }

    /** Places the axis from begin to end: 270, 370 gives position 270 and length 100. */
    public void setBounds(int begin, int end, int orientation) {
        position[orientation] = begin;
        length[orientation] = end - begin;
    }

    /** Moves the axis to pos and keeps its length. */
    public void setOffset(int pos, int orientation) {
        position[orientation] = pos;
    }

    /**
     * Distance from this widget's end to the parent's far edge, as fixed by the end anchor: its
     * margin when it targets the parent's end, the target's own distance plus the margin when it
     * targets another anchor, and the current gap when it is unconnected. Example: a parent 400
     * long, the end anchor on the parent's end with margin 30, gives 30.
     */
    public int getEndOffset(int orientation) {
        // Without a parent there is no edge to measure against, so the offset is 0.
        if (parent == null) {
            return 0;
        }
        int parentLength = parent.getLength(orientation);
        ConstraintAnchor end = anchors[2 * orientation + 1];
        ConstraintAnchor target = end.target;
        if (target == null) {
            // With no target, the gap is the space left after the current position and length.
            // Example: parent 400, position 270, length 100 gives 30.
            return parentLength - position[orientation] - length[orientation];
        }
        // Targeting the parent's own end anchor makes the margin alone the gap, wherever the
        // parent sits.
        if (target == parent.anchors[2 * orientation + 1]) {
            return end.getMargin();
        }
        int targetIndex = indexOf(target.owner.anchors, target);
        // The parent's anchors count as position 0, because this widget's positions are relative
        // to the parent. A sibling's anchor uses the sibling's position.
        int targetPosition = target.owner == parent ? 0 : target.owner.getPosition(orientation);
        // An end target adds its owner's length and a start target keeps the position. A baseline
        // or center target, or an anchor not found (index -1), falls back to the current gap.
        if (targetIndex == 2 * orientation + 1) {
            targetPosition += target.owner.getLength(orientation);
        } else if (targetIndex != 2 * orientation) {
            return parentLength - position[orientation] - length[orientation];
        }
        // Example: a sibling at 100 with length 150, targeted at its end with margin 20, inside a
        // parent of 400, gives 400 - 250 + 20 = 170.
        return parentLength - targetPosition + end.getMargin();
    }

    /** Clears the resolution state (offsets and dependents) of every anchor. */
    public void reset() {
        // Covers all six anchors, including baseline and center.
        for (ConstraintAnchor anchor : anchors) {
            anchor.getResolutionAnchor().reset();
        }
    }

    /**
     * Compares by identity and returns -1 when the anchor is not in the array.
     */
    private static int indexOf(ConstraintAnchor[] anchors, ConstraintAnchor anchor) {
        for (int i = 0; i < anchors.length; i++) {
            if (anchors[i] == anchor) {
                return i;
            }
        }
        return -1;
    }
}
