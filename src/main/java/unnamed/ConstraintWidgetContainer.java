/*
 * Extends a widget with its children, the groups found for them, and the flags and measured sizes
 * the layout passes read and set. add keeps the child list and each child's parent link in step.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A widget holding children, with the groups ConstraintChainSolver found for them.
 */
public class ConstraintWidgetContainer extends ConstraintWidget {
    /**
     * Kept in the order added. add does not check for a child that is already present, so adding
     * one twice lists it twice.
     */
    public final List<ConstraintWidget> children = new ArrayList<>();
    public final List<WidgetGroup> groups = new ArrayList<>();
    public boolean optimizing;
    public boolean hasFixedSize;
    public boolean widthChanged;
    public boolean heightChanged;
    public int measuredWidth;
    public int measuredHeight;
    private int optimizationLevel;

    public ConstraintWidgetContainer() {
    }

    public ConstraintWidgetContainer(int width, int height) {
        super(width, height);
    }

    /** Bit 0x20 turns grouping on. */
    public int getOptimizationLevel() {
        return optimizationLevel;
    }

    public void setOptimizationLevel(int level) {
        optimizationLevel = level;
    }

    /** Adds child and makes this container its parent. */
    public void add(ConstraintWidget child) {
        children.add(child);
        child.parent = this;
    }
}
