/*
 * Checks how SolverVariable keeps the rows it appears in. Adds skip duplicates and removes keep
 * the order of the rest; a defining row is substituted into every other row, and reset clears the
 * variable. Each test builds its own variables and Constraint rows against one shared RowSolver.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import org.junit.Test;

public class SolverVariableTest {
    private final RowSolver solver = new RowSolver();

    /**
     * Trims the backing array to constraintCount, since slots past it are not part of the list.
     */
    private static Constraint[] rowsOf(SolverVariable v) {
        return Arrays.copyOf(v.constraints, v.constraintCount);
    }

    @Test
    public void addConstraintKeepsEachRowOnce() {
        SolverVariable v = new SolverVariable(SolverVariable.Type.UNKNOWN, "v");
        Constraint[] rows = new Constraint[10];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Constraint(solver);
            // rows[0] is added again on every pass, yet the list ends equal to rows, so a row that
            // is already held is skipped and the ten rows stay in insertion order.
            v.addConstraint(rows[i]);
            v.addConstraint(rows[0]);
        }

        assertArrayEquals(rows, rowsOf(v));
    }

    @Test
    public void removeConstraintKeepsOrderOfTheRest() {
        SolverVariable v = new SolverVariable(SolverVariable.Type.UNKNOWN, "v");
        Constraint a = new Constraint(solver);
        Constraint b = new Constraint(solver);
        Constraint c = new Constraint(solver);
        v.addConstraint(a);
        v.addConstraint(b);
        v.addConstraint(c);

        v.removeConstraint(b);

        assertArrayEquals(new Constraint[] {a, c}, rowsOf(v));
    }

    @Test
    public void removeFromAllExpressesEachRowThroughTheDefinition() {
        SolverVariable x = new SolverVariable(SolverVariable.Type.UNKNOWN, "x");
        SolverVariable y = new SolverVariable(SolverVariable.Type.UNKNOWN, "y");
        SolverVariable z = new SolverVariable(SolverVariable.Type.UNKNOWN, "z");
        Constraint definition = new Constraint(solver); // x = 2 + 3y
        definition.variable = x;
        definition.constant = 2;
        definition.addTerm(y, 3);
        Constraint first = new Constraint(solver); // 1 + 2x + z
        first.constant = 1;
        first.addTerm(x, 2);
        first.addTerm(z, 1);
        Constraint second = new Constraint(solver); // x - 3y
        second.addTerm(x, 1);
        second.addTerm(y, -3);

        // Substituting x = 2 + 3y turns first into 1 + 2(2 + 3y) + z = 5 + 6y + z and second into
        // 2 + 3y - 3y = 2, with no y term left.
        x.removeFromAll(definition);

        assertEquals(0, x.constraintCount);
        assertEquals(5f, first.constant, 0f);
        assertEquals(6f, first.get(y), 0f);
        assertEquals(1f, first.get(z), 0f);
        assertEquals(0f, first.get(x), 0f);
        assertEquals(2f, second.constant, 0f);
        assertEquals(0f, second.get(y), 0f);
        // y's rows end as definition and then first; second, whose y term cancelled, is not among
        // them.
        assertArrayEquals(new Constraint[] {definition, first}, rowsOf(y));
    }

    @Test
    public void resetClearsState() {
        SolverVariable v = new SolverVariable(SolverVariable.Type.SLACK, "v");
        v.id = 3;
        v.priority = 2;
        v.solverIndex = 4;
        v.x = 1.5f;
        v.inUse = 1;
        v.addConstraint(new Constraint(solver));

        // reset returns every field set above to its starting value and drops the held row.
        v.reset();

        assertSame(SolverVariable.Type.UNKNOWN, v.type);
        assertEquals(-1, v.id);
        assertEquals(0, v.priority);
        assertEquals(-1, v.solverIndex);
        assertEquals(0f, v.x, 0f);
        assertEquals(0, v.inUse);
        assertEquals(0, v.constraintCount);
    }
}
