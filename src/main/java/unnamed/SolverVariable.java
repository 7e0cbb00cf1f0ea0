/*
 * Holds one variable's type, ids and the list of constraints that refer to it, kept in a growable
 * array with constraintCount marking the used prefix. addConstraint, removeConstraint and
 * removeFromAll keep that prefix free of duplicates and gaps. reset returns the object to an
 * unused state for reuse.
 */
package unnamed;

import java.util.Arrays;

public class SolverVariable {
    private static int seedA = 1;
    private static int seedCount = 1;
    private static int seedC = 1;
    private static int seedD = 1;
    private static int seedE = 1;
    private String mName;
    Type type;
    public int id = -1;

    int solverIndex = -1;
    public int priority = 0;
    public float x;
    float[] values = new float[7];
    /**
     * Only the first constraintCount slots are live; later slots may hold leftover references.
     */
    Constraint[] constraints = new Constraint[8];
    int constraintCount = 0;

    public int inUse = 0;

    public enum Type {
        UNRESTRICTED,
        CONSTANT,
        SLACK,
        ERROR,
        UNKNOWN
    }

    /**
     * The name argument is not stored, so mName stays null and toString returns the text null.
     */
    public SolverVariable(Type type, String name) {
        this.type = type;
    }

    public void setType(Type type, String name) {
        this.type = type;
    }

    public final void addConstraint(Constraint constraint) {
        int n = 0;
        // Identity check: the same constraint object is never added twice.
        while (n < this.constraintCount) {
            if (this.constraints[n] == constraint) {
                return;
            }
            ++n;
        }
        if (this.constraintCount >= this.constraints.length) {
            // Capacity doubles when full, going from 8 to 16 to 32.
            this.constraints=Arrays.copyOf(this.constraints,constraints.length*2);
        }
        this.constraints[this.constraintCount] = constraint;
        ++this.constraintCount;
    }

    public final void removeConstraint(Constraint constraint) {
        int count = this.constraintCount;
        for (int n = 0; n < count; ++n) {
            if (this.constraints[n] != constraint) continue;
            // Shift the following entries one slot to the left
            for (int i = 0; i < count - n - 1; ++i) {
                this.constraints[n + i] = this.constraints[n + i + 1];
            }
            --this.constraintCount;
            break;
        }
    }

    public final void removeFromAll(Constraint constraint) {
        int n = this.constraintCount;
        for (int i = 0; i < n; ++i) {
            // Each held constraint's solver is told to update its references against the given
            // constraint before the list is emptied.
            constraints[i].solver.updateReferences(constraints[i], constraint, false);
        }
        this.constraintCount = 0;
    }

    public void reset() {
        this.mName = null;
        this.type = Type.UNKNOWN;
        this.priority = 0;
        this.id = -1;
        this.solverIndex = -1;
        this.x = 0.0f;
        this.constraintCount = 0;
        this.inUse = 0;
    }

    static void incrementSeed() {
        seedCount++;
    }
    public String toString() {
        return ""+mName;
    }
}
