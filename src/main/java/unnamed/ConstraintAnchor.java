/*
 * Models one anchor point of a widget with an optional target and margin. It owns a
 * ResolutionAnchor, created with it, that resolution passes reach through getResolutionAnchor.
 */
package unnamed;

/**
 * One side (or the baseline or center) of a widget, optionally connected to another anchor.
 */
public class ConstraintAnchor {

    /** How the connection was made; CENTER connections are left to the full solver. */
    public enum Type {
        RELATIVE,
        CENTER
    }

    public final ConstraintWidget owner;
    public ConstraintAnchor target;
    public Type connectionType = Type.RELATIVE;
    private int margin;
    /**
     * Created once per anchor and never replaced, so its state lasts as long as the anchor.
     */
    private final ResolutionAnchor resolution = new ResolutionAnchor(this);

    public ConstraintAnchor(ConstraintWidget owner) {
        this.owner = owner;
    }

    public int getMargin() {
        return margin;
    }

    public ResolutionAnchor getResolutionAnchor() {
        return resolution;
    }

    /** Links this anchor to target, kept margin away from it. */
    public void connect(ConstraintAnchor target, int margin) {
        // Replaces any earlier target and margin; connectionType is left unchanged.
        this.target = target;
        this.margin = margin;
    }
}
