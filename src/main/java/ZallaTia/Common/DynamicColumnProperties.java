package ZallaTia.Common;

/** Marks a column whose cells are filled at run time (a check-box column then shows its value as text). */
public class DynamicColumnProperties
{
}
