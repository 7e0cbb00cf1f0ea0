/*
 * Keeps one linear row as a constant plus a map of coefficients. Each variable's back-reference to
 * the row stays in step with whether its term is present.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row: variable = constant + sum of coefficient * term variable.
 */
public class Constraint {
    public final RowSolver solver;
    /** The variable this row defines, or null. */
    public SolverVariable variable;
    public float constant;
    /**
     * Insertion-ordered, so iterating the terms follows the order they were first added. A zero
     * coefficient is never stored.
     */
    final Map<SolverVariable, Float> terms = new LinkedHashMap<>();

    public Constraint(RowSolver solver) {
        this.solver = solver;
    }

    /**
     * Adds coefficient to v's term and makes v reference this row. A term summing to 0 is dropped
     * and v stops referencing the row.
     */
    public void addTerm(SolverVariable v, float coefficient) {
        // Example: an existing 2 plus -2 gives 0, so the term is removed rather than kept at zero.
        float sum = get(v) + coefficient;
        if (sum == 0) {
            terms.remove(v);
            v.removeConstraint(this);
        } else {
            terms.put(v, sum);
            v.addConstraint(this);
        }
    }

    /** The coefficient of v, 0 when absent. */
    public float get(SolverVariable v) {
        Float c = terms.get(v);
        return c == null ? 0 : c;
    }
}
