package unnamed;

/**
 * A guide line; the grouping never lists it for an axis.
 */
public class Guideline extends ConstraintWidget {
}
