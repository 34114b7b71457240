package oracle.spatial.network.lod;

import java.lang.reflect.Array;

/**
 * A fixed-size two-dimensional array of T, for example the pairwise costs or paths between sources
 * (rows) and targets (columns). Cells start null.
 */
public class Matrix<T> {
	private T[][] cells;
	private int rows;
	private int columns;

	@SuppressWarnings("unchecked")
	public Matrix(int rows, int columns, Class<T> type) {
		this.rows = rows;
		this.columns = columns;
		// A rows by columns array of the given type is created, so every cell is null until set.
		// Indexes out of range throw ArrayIndexOutOfBoundsException.
		this.cells = (T[][]) Array.newInstance(type, rows, columns);
	}

	public T get(int row, int column) {
		return cells[row][column];
	}

	public void set(int row, int column, T value) {
		cells[row][column] = value;
	}

	public int getRowDimension() {
		return rows;
	}

	public int getColumnDimension() {
		return columns;
	}
}
