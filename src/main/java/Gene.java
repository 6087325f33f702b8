/*
 * A named gene span with a strand. Its text line ends with the name when one is set.
 */
import java.awt.Color;

class Gene extends Region {
	static final String[] TYPES = {"gene"};
	static Color[] Colors = { Color.gray };
	boolean Reverse = false;
	String Name = null;

	Gene(int start, int end, boolean reverse, String name) {
		super(start, end);
		Reverse = reverse;
		Name = name;
	}

    public String toString() 
	{ return 
			Start + "\t" +
			End + "\t" +
			TYPES[0] + " (" + 
			(Reverse? "-" : "+") + ")" +
			(Name!=null? "\t"+Name : "" ); }

	public Object clone() {
		Gene gene;
		// A fresh String gives the copy its own Name object rather than sharing the original's.
		if ((gene=(Gene)super.clone()) != null) 
			gene.Name = new String(Name);
		return gene;
	}
}
