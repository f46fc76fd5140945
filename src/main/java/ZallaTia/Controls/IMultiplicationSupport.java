package ZallaTia.Controls;

/** A control shown many times from one template (tiles), with its index. */
public interface IMultiplicationSupport
{
	Integer getIndex();
	void setIndex(Integer index);
}
