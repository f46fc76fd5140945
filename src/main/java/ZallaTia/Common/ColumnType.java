/*
 * Kinds of cell a column can show, from text and dates to images and progress bars.
 */
package ZallaTia.Common;

public enum ColumnType
{
	Text, Number, Date, Identifier, Email, WebAddress, ChooseFromTheList, CheckBox, MultiChoiceCheckBox, TriStateButton,
	Image, ImageButton, ImageCollection, ProgressBar
}
