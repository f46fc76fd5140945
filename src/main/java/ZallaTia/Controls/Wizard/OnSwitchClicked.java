package ZallaTia.Controls.Wizard;

/** Asked before a wizard move; false stops it. */
public interface OnSwitchClicked
{
	boolean clicked() throws Exception;
}
