package ZallaTia.Controls.MultiRowList.RowCreator.Style;

/** Look of the lines of a list row. */
public interface IStyle
{
	LineStyle getFirstLineStyle();

	LineStyle getSecondLineStyle();

	LineStyle getThirdLineStyle();

	LineStyle getOtherLineStyle();
}
