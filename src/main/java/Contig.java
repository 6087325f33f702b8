/*
 * Describes an aligned contig by its span, its orientation and an entry number, printed as
 * tab-separated text.
 */
import java.awt.Color;

class Contig extends Region {
	static final String[] TYPES = {"contig"};
	static Color[] Colors = {new Color(199,199,197)};
	boolean Reverse = false;
	int Entry = 0;

	Contig(int start, int end, boolean reverse, int entry) {
		super(start, end);
		Reverse = reverse;
		Entry = entry;
	}

    public String toString() 
	{ return 
			Start + "\t" +
			End + "\t" +
			TYPES[0] + " " +
			Entry + " (" + (Reverse? "-" : "+") + ")"; }
}
