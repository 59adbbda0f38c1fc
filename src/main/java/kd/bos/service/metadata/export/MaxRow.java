/*
 * Mutable holder that pairs a row index with a POI horizontal alignment; the index is a boxed
 * Integer, so either value may be null.
 */
package kd.bos.service.metadata.export;

import org.apache.poi.ss.usermodel.HorizontalAlignment;

public class MaxRow {
	
	private Integer rowIndex;

	private HorizontalAlignment alignment;
	
	public MaxRow(Integer rowIndex,HorizontalAlignment align) {
		this.rowIndex = rowIndex;
		this.alignment = align;
	}

	public Integer getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(Integer rowIndex) {
		this.rowIndex = rowIndex;
	}

	public HorizontalAlignment getAlignment() {
		return alignment;
	}

	public void setAlignment(HorizontalAlignment alignment) {
		this.alignment = alignment;
	}
	
}
