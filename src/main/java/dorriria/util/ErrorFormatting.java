/*
 * Builds text for error messages: a sorted list of items, one per indented line, and a copy of a
 * text with each line prefixed by its number.
 */
package dorriria.util;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public class ErrorFormatting {

	public static String fromList(String ... l) {
		return fromList(CollectionUtil.newSortedSet(l));
	}

	/**
	 * A collection that is not a SortedSet is turned into a TreeSet of its string forms, so
	 * duplicates merge and items sort as text; a SortedSet keeps its own order.
	 */
	public static String fromList(Collection l) {
		if (!(l instanceof SortedSet)) {
			Collection strings= new TreeSet();
			for (Object o : l) {
				strings.add(o+"");
			}
			l = strings;
		}
		StringBuilder r = new StringBuilder();
		for (Object o : l) {
			r.append("\n    "+o);
		}
		return r.toString();
	}

	public static String prefixLinesWithLineNumbers(String text) {
		String [] lines = text.split("\n");
		// The width is the digit count of the line count: 12 lines give width 2, numbered 00 to 11
		// from zero.
		int digits = (lines.length+"").length();
		StringBuilder r = new StringBuilder(text.length() + lines.length*digits+ 2);
		for (int i = 0; i < lines.length;i++) {
			String line = lines[i];
			r.append(StringUtil.lpad(digits,i+"",'0'));
			r.append(" ");
			r.append(line);
			r.append("\n");
		}	
		return r.toString();
	}


}
