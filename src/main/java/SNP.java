/*
 * A single-base span, one position wide; only the start is printed.
 */
import java.awt.Color;

class SNP extends Region {
	static final String[] TYPES = {"SNP"};
	static Color[] Colors = { Color.black };

	SNP(int start) { super(start, start+1); }

    public String toString()
    { return 
        Start + "\t"+
        TYPES[0]; }
}
