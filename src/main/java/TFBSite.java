/*
 * A transcription-factor binding site of one of twelve numbered kinds, each with its own colour.
 */
import java.awt.Color;

class TFBSite extends Region {
	static final String[] TYPES = {"TFBS1","TFBS2","TFBS3","TFBS4","TFBS5","TFBS6",
									"TFBS7","TFBS8","TFBS9","TFBS10","TFBS11","TFBS12"};
	static Color[] Colors = {	Color.green,			// 1
								Color.magenta,			// 2
								Color.orange,			// 3
								Color.yellow,			// 4
								new Color(246, 53, 38),	// 5
								new Color(225,139,107),	// 6
								new Color(21,137,255),	// 7
								new Color(177,251,23),	// 8
								new Color(153,243,255),	// 9
								new Color(153,153,0),	// 10
								new Color(136,51,196),	// 11
								new Color(138,65,23)	// 12
    };
	int Type = 0;

	TFBSite(int start, int end, int type) {
		super(start, end);
		// The type argument is 1-based. Type 3 is stored as 2, giving "TFBS3" and orange; anything
		// outside 1..12 later fails indexing.
		Type = type-1;
	}

    public String toString()
    { return 
        Start + "\t"+
        End + "\t"+
        TYPES[Type]; }
}
