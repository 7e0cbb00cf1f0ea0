/*
 * Runs ConstraintChainSolver.solveContainer on small hand-built containers and checks both how the
 * children are grouped and where each one lands. Each test makes a container with the helpers
 * below, links anchors with connect plus a margin, solves once, and then reads positions, sizes
 * and container flags. Widgets are added before they are linked, and no state carries over between
 * tests. The cases cover grouping by connection, wrap-content sizing, the single-group fallback
 * and widths taken from a ratio.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class ConstraintChainSolverTest {

    /**
     * The level is set before any child is added or solved; the tests pass 0x20 where they expect
     * several groups and 0 where they expect one group holding every child.
     */
    private static ConstraintWidgetContainer container(int level, int width, int height) {
        ConstraintWidgetContainer container = new ConstraintWidgetContainer(width, height);
        container.setOptimizationLevel(level);
        return container;
    }

    /**
     * Children are added in call order, and that order matters: the fallback group lists widgets
     * in the order they were added, as the Arrays.asList checks show.
     */
    private static ConstraintWidget child(ConstraintWidgetContainer container, int width, int height) {
        ConstraintWidget w = new ConstraintWidget(width, height);
        container.add(w);
        return w;
    }

    @Test
    public void groupsConnectedWidgetsAndPlacesThem() {
        ConstraintWidgetContainer c = container(0x20, 500, 400);
        ConstraintWidget biased = child(c, 100, 50);
        biased.left.connect(c.left, 10);
        biased.right.connect(c.right, 20);
        ConstraintWidget bottom = child(c, 80, 100);
        bottom.bottom.connect(c.bottom, 30);
        ConstraintWidget first = child(c, 60, 20);
        first.left.connect(c.left, 10);
        ConstraintWidget next = child(c, 40, 20);
        next.left.connect(first.right, 5);
        ConstraintWidget above = child(c, 40, 50);
        above.bottom.connect(bottom.top, 10);

        ConstraintChainSolver.solveContainer(c);

        // biased stands alone, next.left ties next to first, and above.bottom ties above to
        // bottom, so five widgets make three groups.
        assertEquals(3, c.groups.size());
        assertSame(first.group, next.group);
        assertSame(bottom.group, above.group);
        assertTrue(c.optimizing);
        // (500 - 10 - 20 - 100) * 0.5 = 185 after the start margin of 10
        assertEquals(195, biased.getX());
        assertEquals(100, biased.getWidth());
        // bottom hangs from the container's bottom edge: 400 - 30 margin - 100 height = 270.
        assertEquals(270, bottom.getY());
        assertEquals(370, bottom.getY() + bottom.getHeight());
        // next follows first: 10 margin + 60 width + 5 margin = 75.
        assertEquals(75, next.getX());
        // above sits on bottom's top edge: 270 - 10 margin - 50 height = 210.
        assertEquals(210, above.getY());
        // biased has no vertical link, so it stays at the top.
        assertEquals(0, biased.getY());
    }

    @Test
    public void wrapContentContainerTakesItsLargestGroup() {
        ConstraintWidgetContainer c = container(0x20, 0, 0);
        c.setHorizontalDimensionBehaviour(ConstraintWidget.DimensionBehaviour.WRAP_CONTENT);
        c.setVerticalDimensionBehaviour(ConstraintWidget.DimensionBehaviour.WRAP_CONTENT);
        ConstraintWidget small = child(c, 100, 50);
        small.left.connect(c.left, 10);
        small.top.connect(c.top, 5);
        ConstraintWidget wide = child(c, 200, 30);
        wide.right.connect(c.right, 20);
        wide.top.connect(c.top, 40);

        ConstraintChainSolver.solveContainer(c);

        // The width is the larger need: small needs 10 + 100 = 110 and wide needs 200 + 20 = 220.
        // The height likewise takes max(5 + 50, 40 + 30) = 70.
        assertEquals(220, c.getWidth());
        assertEquals(70, c.getHeight());
        assertEquals(220, c.measuredWidth);
        assertEquals(70, c.measuredHeight);
        // After sizing, the container is left FIXED at its measured size, with its change flags
        // raised.
        assertEquals(ConstraintWidget.DimensionBehaviour.FIXED, c.getHorizontalDimensionBehaviour());
        assertTrue(c.hasFixedSize && c.widthChanged && c.heightChanged);
        assertEquals(10, small.getX());
        assertEquals(5, small.getY());
        // wide is right-aligned in the 220-wide result: 220 - 20 - 200 = 0.
        assertEquals(0, wide.getX());
    }

    @Test
    public void fallsBackToOneGroupOfAllChildren() {
        ConstraintWidgetContainer off = container(0, 500, 400);
        ConstraintWidget a = child(off, 100, 50);
        a.left.connect(off.left, 10);
        ConstraintWidget b = child(off, 100, 50);
        b.top.connect(off.top, 10);

        ConstraintChainSolver.solveContainer(off);

        assertEquals(1, off.groups.size());
        assertEquals(Arrays.asList(a, b), off.groups.get(0).widgets);
        // Level 0 puts a and b in one group and leaves a at 0, despite its left margin of 10.
        assertEquals(0, a.getX());

        ConstraintWidgetContainer wrap = container(0x20, 0, 0);
        wrap.setHorizontalDimensionBehaviour(ConstraintWidget.DimensionBehaviour.WRAP_CONTENT);
        ConstraintWidget linked = child(wrap, 100, 50);
        linked.left.connect(wrap.left, 10);
        // loose has no connection at all; the test expects that alone to collapse the container
        // into one group of every child.
        ConstraintWidget loose = child(wrap, 100, 50);

        ConstraintChainSolver.solveContainer(wrap);

        assertEquals(1, wrap.groups.size());
        assertEquals(Arrays.asList(linked, loose), wrap.groups.get(0).widgets);
        // In this fallback the container is not marked optimizing, and it keeps WRAP_CONTENT
        // rather than being fixed as in the previous test.
        assertFalse(wrap.optimizing);
        assertEquals(ConstraintWidget.DimensionBehaviour.WRAP_CONTENT, wrap.getHorizontalDimensionBehaviour());
    }

    @Test
    public void matchConstraintWidthFollowsRatio() {
        ConstraintWidgetContainer c = container(0x20, 500, 400);
        ConstraintWidget times = child(c, 0, 100);
        ConstraintWidget divided = child(c, 0, 100);
        // With orientation 1 the ratio divides the height instead of multiplying it: 100 / 1.5 =
        // 66.67, truncated to 66, while times gets 100 * 1.5 = 150.
        divided.orientation = 1;
        for (ConstraintWidget w : Arrays.asList(times, divided)) {
            w.setHorizontalDimensionBehaviour(ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT);
            w.dimensionRatio = 1.5f;
            w.left.connect(c.left, 10);
        }

        ConstraintChainSolver.solveContainer(c);

        assertEquals(10, times.getX());
        assertEquals(150, times.getWidth());
        assertEquals(66, divided.getWidth());
        // The right edge's resolution-anchor offset plus its target's offset gives the left margin
        // plus the width: 10 + 150 = 160.
        assertEquals(160f, times.right.getResolutionAnchor().offset
                + times.right.getResolutionAnchor().target.offset, 0f);
    }
}
