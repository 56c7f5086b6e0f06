/*
 * Relays a popup menu selection from ActionBarView to the bar's listener, passing the item id,
 * which is the title's index in the menu list.
 */
package jp.obnotia.vamp.player.endcard;

import android.view.MenuItem;
import android.widget.PopupMenu;

final class MenuClickHandler
        implements PopupMenu.OnMenuItemClickListener
{

    private ActionBarView owner;

    MenuClickHandler(ActionBarView owner)
    {
        this.owner = owner;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem)
    {
        if (null != this.owner.listener) {
            this.owner.listener.onMenuItemSelected(menuItem.getItemId());
            return true;
        }
        // Returning false tells PopupMenu the click was not consumed when no listener is attached.
        return false;
    }

}
