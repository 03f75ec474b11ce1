package com.ralnoro.access.hadoop.ca.util;

import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;

/**
 * One key column of the code accelerator: its metadata, its position among the record's columns,
 * and whether it is a partition column or an order column.
 */
public class CodeAcceleratorIdentifier {
	private final ColumnMetadataInfo columnMetadata;
	private final int index;
	private final boolean partition;

	public CodeAcceleratorIdentifier(ColumnMetadataInfo columnMetadata, int index, boolean partition) {
		this.columnMetadata = columnMetadata;
		this.index = index;
		this.partition = partition;
	}

	public ColumnMetadataInfo getColumnMetadata() {
		return columnMetadata;
	}

	public int getIndex() {
		return index;
	}

	public boolean isPartition() {
		return partition;
	}
}
