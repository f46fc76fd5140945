/*
 * The two ways BinaryFile views lay out files: rows or grid.
 */
package ZallaTia.Controls.BinaryFile.Views;

public enum ViewMode
{
	ListView, GridView
}
