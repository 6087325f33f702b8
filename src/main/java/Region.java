/*
 * Base for every span type. It orders spans by Start, then End, and lets subclasses be copied.
 */
import java.io.Serializable;

abstract class Region implements Cloneable, Serializable {
	int Start = 0, End = 0;

	Region(int start, int end) {
		Start = start;
		End = end;
	}

	public int compareTo(Object obj) {
		Region reg = (Region)obj;
		if (Start < reg.Start) return -1;
		if (Start > reg.Start) return 1;
		if (End < reg.End) return -1;
		if (End > reg.End) return 1;
		return 0;
	}

	public Object clone() {
		try { return super.clone(); }
		catch (CloneNotSupportedException e) { return null; }
	}

	public abstract String toString();
}
