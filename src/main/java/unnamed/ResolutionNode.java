/*
 * Keeps an insertion-ordered, duplicate-free set of dependent nodes. reset() empties it, and
 * subclasses extend reset() to clear their own state as well.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A node in the resolution graph; its dependents are resolved after it, in the order added.
 */
public class ResolutionNode {
    public final Set<ResolutionNode> dependents = new LinkedHashSet<>();

    /** Adding the same node twice keeps it once. */
    public void addDependent(ResolutionNode node) {
        dependents.add(node);
    }

    public void reset() {
        dependents.clear();
    }
}
