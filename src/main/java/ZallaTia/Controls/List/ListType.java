/*
 * List kind MultiRowList hands to ListViewFactory; a null type falls back to Normal there.
 */
package ZallaTia.Controls.List;

public enum ListType
{
	Normal, Simple
}
