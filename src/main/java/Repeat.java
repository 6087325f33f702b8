/*
 * Sorts a repeat into one of six classes by its type string, each with a fixed colour.
 */
import java.awt.Color;

class Repeat extends Region {
	static final String[] TYPES = {"LINE","LTR","SINE","RNA","DNA","Other"};
	static Color[] Colors = { new Color(210, 50, 50),	// red
							new Color(255, 0, 255),	// violet
							new Color(0, 180, 0),	// green
							new Color(128, 0, 255),	// purple
							new Color(255,128,0),	// orange
							new Color(255, 255, 80)};	// yellow
	int Type = 0;

	Repeat(int start, int end, String type) {
		super(start, end);
		// LINE, LTR and SINE must be prefixes, while RNA and DNA may appear anywhere. For example,
		// "SINE/Alu" gives 2, "tRNA" gives 3, and an unmatched string gives Other.
		if (type.startsWith(TYPES[0])) { Type = 0; return; }
		if (type.startsWith(TYPES[1])) { Type = 1; return; }
		if (type.startsWith(TYPES[2])) { Type = 2; return; }
		if (type.indexOf(TYPES[3]) >= 0) { Type = 3; return; }
		if (type.indexOf(TYPES[4]) >= 0) { Type = 4; return; }
		Type = 5;
	}

    public String toString() 
    { return 
        Start + "\t" +
        End + "\t"+
        TYPES[Type]+
        " repeat"; }
}
