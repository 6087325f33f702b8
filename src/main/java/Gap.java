/*
 * A gap span whose text form ignores which of the two sequence types it is.
 */
import java.awt.Color;

class Gap extends Region {
	static final String[] TYPES = {"gap in seq1","gap in seq2"};
	static Color[] Colors = {new Color(255,0,0), new Color(199,199,197)};

	Gap(int start, int end) { super(start, end); }

    public String toString() { return Start + "\t"+ End+"\tgap"; }
}
