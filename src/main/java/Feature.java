/*
 * Holds an exon, UTR or CNS span. Type indexes TYPES and Colors and can be set by number or by
 * name, ignoring case.
 */
import java.awt.Color;

class Feature extends Region {
	static final String[] TYPES = {"exon","UTR","CNS"};
	static Color[] Colors = {	new Color(186,186,255),
								new Color(204,242,245),
                              	new Color(255,186,186) };
	int Type = 0;

	Feature(int start, int end, int type) {
		this(start, end);
		Type = type;
	}

	Feature(int start, int end, String type) {
		this(start, end);
		// An unknown name matches nothing, so Type stays 0 (exon).
		for (int i=0; i<TYPES.length; i++) {
			if (TYPES[i].equalsIgnoreCase(type)) {
				Type = i;
				break;
			}
		}
	}

	Feature(int start, int end) {
		super(start, end);
	}

    public String toString()
    { 
        return 
        	Start+"\t"+
        	End +"\t"
        	+TYPES[Type]; 
    }
}
