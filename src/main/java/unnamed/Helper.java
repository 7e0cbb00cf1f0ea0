package unnamed;

/**
 * A widget that acts on others; the grouping marks it unresolved and pulls its widgets into its
 * group.
 */
public class Helper extends ConstraintWidget {
    public ConstraintWidget[] helperWidgets = new ConstraintWidget[4];
    public int helperCount;
}
