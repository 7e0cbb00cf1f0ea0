/*
 * Holds one anchor's resolution state. resolve() fixes an absolute offset and marks it RESOLVED,
 * and reset() returns it to unresolved with no target, a zero offset and no dependents.
 */
package unnamed;

/**
 * The resolved position of one anchor: offset from target, or from the parent's start when target
 * is null.
 */
public class ResolutionAnchor extends ResolutionNode {
    public static final int UNRESOLVED = 0;
    public static final int RESOLVED = 1;

    public final ConstraintAnchor anchor;
    public ResolutionAnchor target;
    public float offset;
    /**
     * UNRESOLVED until resolve() runs, and again after reset().
     */
    public int state = UNRESOLVED;

    public ResolutionAnchor(ConstraintAnchor anchor) {
        this.anchor = anchor;
    }

    /** Resolves to offset from the parent's start. */
    void resolve(float offset) {
        this.target = null;
        this.offset = offset;
        this.state = RESOLVED;
    }

    @Override
    public void reset() {
        super.reset();
        target = null;
        offset = 0;
        state = UNRESOLVED;
    }
}
