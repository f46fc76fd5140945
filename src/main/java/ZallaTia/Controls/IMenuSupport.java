/*
 * Contract for controls that offer menu items to their host.
 */
package ZallaTia.Controls;

import ZallaTia.Controls.Menu.MenuItem;

import java.util.List;

public interface IMenuSupport
{
	List<MenuItem> getMenuItems();
}
