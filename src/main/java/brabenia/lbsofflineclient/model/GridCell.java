/*
 * Row and column pair with value equality, used as a hash map key.
 */
package brabenia.lbsofflineclient.model;

public class GridCell {
    public int row;
    public int column;

    public GridCell(int row, int column) {
        this.row = row;
        this.column = column;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GridCell) {
            GridCell other = (GridCell) obj;
            return row == other.row && column == other.column;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Java takes the shift count modulo 32, so columns 16 and 48 hash alike.
        return row << (column + 16);
    }
}
