/*
 * Substitutes one variable in a solver row. The row is changed in place, and definition is only
 * read.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rewrites rows when a variable is replaced by the row that defines it.
 */
public class RowSolver {

    /**
     * Puts definition's expression in place of the variable it defines. Example: row 1 + 2x with
     * definition x = 2 + 3y gives 5 + 6y. Variables gaining a term reference row; when remove is
     * set, the replaced variable stops referencing it.
     */
    public void updateReferences(Constraint row, Constraint definition, boolean remove) {
        SolverVariable variable = definition.variable;
        // The variable's term is taken out of the row. A row without it gets no substitution, but
        // remove still unlinks the variable.
        Float coefficient = row.terms.remove(variable);
        if (coefficient != null) {
            row.constant += coefficient * definition.constant;
            // The loop runs over a copy of definition's terms, so changes that addTerm makes to
            // maps during the loop cannot disturb it.
            for (Map.Entry<SolverVariable, Float> term : new ArrayList<>(definition.terms.entrySet())) {
                row.addTerm(term.getKey(), coefficient * term.getValue());
            }
        }
        if (remove) {
            variable.removeConstraint(row);
        }
    }
}
