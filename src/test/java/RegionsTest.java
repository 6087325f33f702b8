/*
 * Checks the set operations of Regions on Feature regions of type 2, built by Of from start and
 * end pairs and printed by Text as start..end. Bounds are inclusive: cutting 20..30 out of 10..50
 * leaves 10..19 and 31..39.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RegionsTest {
	static Regions Of(int... bounds) {
		Regions regions = new Regions();
		for (int i=0; i<bounds.length; i+=2) regions.Add_Region(new Feature(bounds[i], bounds[i+1], 2));
		return regions;
	}

	static String Text(Regions regions) {
		StringBuilder text = new StringBuilder();
		for (int i=0; i<regions.size(); i++)
			text.append(regions.Get_Region(i).Start + ".." + regions.Get_Region(i).End + " ");
		return text.toString().trim();
	}

	@Test public void Difference_Cuts_Each_Kind_Of_Overlap() {
		// Inside, both ends, the start, the end, untouched, and covered whole.
		Regions regions = Of(10, 50, 100, 200, 300, 400, 500, 600, 700, 800);
		Regions other = Of(20, 30, 40, 45, 90, 150, 350, 450, 600, 610, 650, 900);
		assertEquals("10..19 31..39 46..50 151..200 300..349 500..599", Text(regions.Difference(other)));
		assertEquals("", Text(Of(5, 8).Difference(Of(1, 10))));
		assertEquals("5..8", Text(Of(5, 8).Difference(new Regions())));
	}

	@Test public void Overlap_And_Union() {
		Regions regions = Of(10, 50, 100, 200);
		assertEquals("20..50 100..120", Text(regions.Overlap(Of(20, 120))));
		// Union returns the regions ordered by start without merging overlaps, and the next
		// assertion shows the receiver unchanged.
		assertEquals("5..60 10..50 100..200 150..160", Text(regions.Union(Of(150, 160, 5, 60))));
		assertEquals("10..50 100..200", Text(regions));
	}
}
