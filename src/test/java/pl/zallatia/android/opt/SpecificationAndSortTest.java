/*
 * Checks how specifications combine, and how ArraysEx sorts an int index array through a
 * comparator on the values those indexes point at.
 */
package pl.zallatia.android.opt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.zallatia.android.opt.domain.model.DocumentDetailModel;
import pl.zallatia.android.opt.domain.specifications.DocumentDetailModelActivePromotionSpecification;
import pl.zallatia.android.opt.infrastructure.util.ArraysEx;
import pl.zallatia.android.opt.infrastructure.util.IntComparator;
import pl.zallatia.android.opt.tools.specification.AbstractSpecification;
import pl.zallatia.android.opt.tools.specification.Specification;

public class SpecificationAndSortTest {
    private static AbstractSpecification<String> startsWith(final String prefix) {
        return new AbstractSpecification<String>() {
            @Override
            public boolean isSatisfiedBy(String candidate) { return candidate.startsWith(prefix); }
        };
    }

    @Test
    public void specificationsJoinWithAndOrNot() {
        // Reads as (a or b) and a.not(ab); the test expects "bx" to pass, so the not part must
        // accept a string that does not start with "a", as long as it does not start with "ab".
        Specification<String> spec = startsWith("a").or(startsWith("b")).and(startsWith("a").not(startsWith("ab")));
        assertTrue(spec.isSatisfiedBy("ac"));
        assertFalse(spec.isSatisfiedBy("ab"));
        assertTrue(spec.isSatisfiedBy("bx"));
        assertFalse(spec.isSatisfiedBy("cx"));
    }

    @Test
    public void sortOrdersOnlyTheVisibleIndexesByTheChosenComparator() {
        final String[] names = {"gruszka", "Ananas", "cytryna", "banan", "zzz"};
        int[] indexes = {0, 1, 2, 3, 4};
        ArraysEx.sort(indexes, 0, 4, new IntComparator() {
            @Override
            public int compare(int lhs, int rhs) { return names[lhs].compareToIgnoreCase(names[rhs]); }
        });
        assertArrayEquals(new int[]{1, 3, 2, 0, 4}, indexes);
    }

    @Test
    public void noPromotionFilterChosenKeepsEveryPosition() {
        // A null filter is expected to accept even an empty model.
        assertTrue(new DocumentDetailModelActivePromotionSpecification(null).isSatisfiedBy(new DocumentDetailModel()));
    }
}
