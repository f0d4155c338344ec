/*
 * Holds one chart category with a numeric value parsed from text. Entries sort by absolute value,
 * largest first, and equality needs both the same category and the same value.
 */
package com.quatator.intkit.workerscomp.analytics.report.pdf;

public class ChartData  implements Comparable<ChartData>{
	private String category;
	private float value;
	
	
	public ChartData(String category, String val){
	  this.category = category;
	  // Float.parseFloat throws on text that is not a number.
	  this.value = Float.parseFloat(val);
	}
	
	public String getCategory(){
		return category;
	}
	
	public float getValue(){
		return value;
	}
	
	@Override
	public int compareTo(ChartData o) {
		// Example: for -5 and 3, 5-3 = 2 > 0 gives -1, so -5 sorts before 3.
		float d = Math.abs(value) - Math.abs(o.getValue());
		// Entries with smaller magnitude than o are placed after it; equal magnitudes compare equal.
		return d < 0 ? 1 : d > 0 ? -1 : 0;
	}
	
	@Override
	public boolean equals(Object obj){
		if(this == obj) return true;
		if(obj instanceof ChartData){
			ChartData data = (ChartData)obj;
			return category.equals(data.getCategory()) && value == data.getValue();
		}
		
		return false;
	}
	
	@Override
	public int hashCode(){
		// Equal entries share their category and value, so they also get equal hash codes.
		return category.hashCode() + (int)value;
	}
}
