/*
 * Checks avatar building on a Robolectric-created XmppConnectionService. Single-name tiles take
 * the colour UIHelper gives the name and are cached per size. A multi-user session gets a split
 * picture with one tile per participant, stored in the service's bitmap cache under a
 * per-conversation, per-size key. A contact whose name is one letter gets no bitmap, yet its
 * ImageView is still resized.
 */
package avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eu.pelnemex.conversations.services.XmppConnectionService;
import jid.Jid;
import ui.UIHelper;
import xmpp.Account;
import xmpp.Contact;
import xmpp.Conversation;
import xmpp.Session;

@RunWith(RobolectricTestRunner.class)
public class AvatarLoaderTest {

    @Test
    public void tilesTakeTheNamesColourAndComeFromTheCache() throws Exception {
        XmppConnectionService service = Robolectric.buildService(XmppConnectionService.class).create().get();
        AvatarLoader loader = service.getAvatarLoader();
        Bitmap tile = loader.loadGenericAvatar("Bob", 48, false, null);
        assertEquals(UIHelper.getColorForName("Bob"), tile.getPixel(2, 2));
        // With the third argument true, the loader answers only from the cache: the 48-pixel tile
        // made above comes back as the same object, while no 96-pixel tile exists yet, so the next
        // call gives null.
        assertSame(tile, loader.loadGenericAvatar("Bob", 48, true, null));
        assertNull(loader.loadGenericAvatar("Bob", 96, true, null));

        Session room = new Session(null, new Account(Jid.fromString("aw1@localhost"), "pw"), Jid.fromString("room@conference.localhost"), Session.MODE_MULTI);
        // Two participants, Ann and Cid, give the room avatar a left and a right tile.
        room.getConversation().getUsers().add(new Conversation.Participant(Jid.fromString("aw2@localhost"), "Ann", null));
        room.getConversation().getUsers().add(new Conversation.Participant(Jid.fromString("aw3@localhost"), "Cid", null));
        Bitmap group = loader.loadAvatarForContact(room, 100, false, null);
        assertEquals(UIHelper.getColorForName("Ann"), group.getPixel(2, 2));
        assertEquals(UIHelper.getColorForName("Cid"), group.getPixel(97, 2));
        // For a 100-pixel picture, pixel 2 falls in Ann's tile, pixel 97 in Cid's, and pixel 50 in
        // the transparent gap between them.
        assertEquals(0, group.getPixel(50, 2));
        // The cache key is "conversation_", the session uuid, "_" and the size, so each size of
        // the same room is stored separately.
        assertSame(group, service.getBitmapCache().get("conversation_" + room.getUuid() + "_100"));
    }

    @Test
    public void aOneLetterContactGetsThePlaceholderPicture() throws Exception {
        XmppConnectionService service = Robolectric.buildService(XmppConnectionService.class).create().get();
        Contact a = new Contact(new Account(Jid.fromString("aw1@localhost"), "pw"), Jid.fromString("a@localhost"));
        ImageView view = new ImageView(service);
        // The 1 by 1 layout makes it visible that loadAvatar sets the view's width to the
        // requested 48 even when it returns null.
        view.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        assertNull(service.getAvatarLoader().loadAvatar(a, 48, view));
        assertNull(a.getFacebookId());
        assertEquals(48, view.getLayoutParams().width);
    }
}
