package ZallaTia.Controls.MultiRowList;

/** Row: one list row per data row; Column: one list row per column of a data row. */
public enum PresentationType
{
	Row, Column
}
