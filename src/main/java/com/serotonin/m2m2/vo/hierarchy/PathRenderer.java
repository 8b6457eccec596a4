/*
 * Turns a path list into one string by joining element names with a separator; two shared
 * instances use a bare slash and a space-padded slash.
 */
package com.serotonin.m2m2.vo.hierarchy;

import java.util.List;

public abstract class PathRenderer {

	public static class DelimitedPathRenderer extends PathRenderer {
		private final String delimiter;

		public DelimitedPathRenderer(String delimiter) {
			this.delimiter = delimiter;
		}
		
		@Override
		public String render(List<SimpleElement> path) {
			StringBuilder sb = new StringBuilder();
			// The first flag places the delimiter only between names, so [A, B, C] with SLASH
			// gives "A/B/C", and an empty list gives an empty string.
			boolean first = true;
			for (SimpleElement e : path) {
				if(first)
					first = false;
				else
					sb.append(delimiter);
				sb.append(e.getName());
			}
			
			return sb.toString();
		}
	}
	

	public static PathRenderer SLASH = new DelimitedPathRenderer("/");
	public static PathRenderer PADDED_SLASH = new DelimitedPathRenderer(" / ");
	
	public abstract String render(List<SimpleElement> path);
}
