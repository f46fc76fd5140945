package ZallaTia.Common.Layout;

/** Layout settings handed to a component when it builds its controls. */
public class LayoutData
{
}
