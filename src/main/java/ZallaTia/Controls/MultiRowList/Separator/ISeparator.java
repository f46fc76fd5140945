package ZallaTia.Controls.MultiRowList.Separator;

/** Marks the views put between two columns of one row line. */
public interface ISeparator
{
}
