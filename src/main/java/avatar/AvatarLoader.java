/*
 * Produces avatar images for contacts, accounts, conferences and conversations, either by asking
 * Glide to fill a given ImageView or by painting a square bitmap and returning it. The public
 * entry points choose a path by entry type or session mode and pass it to loadContactPicture,
 * loadConversationAvatar or loadGenericAvatar. The contact and account paths hand the picture to
 * Glide and return null. The conversation and generic paths draw photos or letter tiles onto a
 * Canvas and store the result in the service's bitmap cache, keyed by an id and the pixel size.
 * Every size used in a cache key is recorded in a shared list, and access to that list is
 * synchronized on the list itself.
 */
package avatar;

import com.bumptech.glide.request.RequestOptions;

import config.AppConstants;

import ui.UIHelper;

import com.bumptech.glide.Glide;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.services.XmppConnectionService;

import key.ObjectKey;

import database.DatabaseBackend;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.ImageView;

import xmpp.Account;
import xmpp.Conference;
import xmpp.Contact;
import xmpp.Conversation;
import xmpp.ListEntry;
import xmpp.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class AvatarLoader {

    protected XmppConnectionService xmppService;

    /**
     * Distinct pixel sizes used so far in cache keys, with no duplicates; it is only touched
     * inside blocks synchronized on this list.
     */
    private final ArrayList<Integer> cacheKeys = new ArrayList<>();
    /**
     * Fetched lazily through DatabaseBackend.getInstance on the first contact picture load.
     */
    DatabaseBackend databaseBackend;
    public AvatarLoader(XmppConnectionService xmppService) {
        this.xmppService = xmppService;
    }

    /**
     * Fills one rectangle of the canvas with a participant's picture. A contact's profile photo
     * URI wins over its stored avatar, which is resolved through the file backend. Without a
     * contact, or when no bitmap comes back, a letter tile from the display name is drawn instead.
     */
    private void drawParticipant(
            final Canvas canvas,
            final Conversation.Participant participant,
            final int left,
            final int top,
            final int right,
            final int bottom) {
        final Bitmap bitmap;
        final Contact contact = participant.getContact();
        if (contact != null) {
            final Uri uri;
            if (contact.getProfilePhoto() != null) {
                uri = Uri.parse(contact.getProfilePhoto());
            } else if (contact.getAvatar() != null) {
                uri = xmppService.getFileBackend().getAvatarUri(contact.getAvatar());
            } else {
                uri = null;
            }
            // cropCenter is passed the height first, then the width; the left half of a 100-pixel
            // square, (0,0,49,100), asks for 100 by 49.
            bitmap = uri != null
                    ? xmppService.getFileBackend().cropCenter(uri, bottom - top, right - left)
                    : null;
        } else {
            bitmap = null;
        }

        if (bitmap != null) {
            drawBitmapInRect(canvas, bitmap, left, top, right, bottom);
        } else {
            final String displayName;
            if (contact != null) {
                displayName = contact.getDisplayName();
            } else {
                displayName = participant.getName();
            }
            // An empty name falls back to "X" so substring(0, 1) cannot throw.
            final String letter = displayName.isEmpty() ? "X" : displayName.substring(0, 1);
            final int color = UIHelper.getColorForName(displayName);
            drawInitialTile(canvas, letter, color, left, top, right, bottom);
        }
    }

    private void drawBitmapInRect(
            final Canvas canvas,
            final Bitmap bitmap,
            final int left,
            final int top,
            final int right,
            final int bottom) {
        // A null source rectangle makes drawBitmap scale the whole bitmap into dst.
        final Rect src = null;
        final Rect dst = new Rect(left, top, right, bottom);
        canvas.drawBitmap(bitmap, src, dst, null);
    }

    /**
     * Paints a square of tileColor, then centers one uppercased character in near-white light
     * sans-serif, sized to 80% of the tile width.
     */
    private void drawInitialTile(
            Canvas canvas,
            String letter,
            int tileColor,
            int left,
            int top,
            int right,
            int bottom) {
        letter = letter.toUpperCase(Locale.getDefault());
        final Paint tilePaint = new Paint(), textPaint = new Paint();
        final Rect rect = new Rect();
        tilePaint.setColor(tileColor);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xfffafafa);
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        // A tile from 0 to 49 gets a text size of 39.2.
        textPaint.setTextSize((float) ((right - left) * 0.8));
        canvas.drawRect(new Rect(left, top, right, bottom), tilePaint);
        // The glyph bounds place the baseline half a glyph height below the middle, which centers
        // the letter vertically. The integer division truncates, so left 51 and right 100 give a
        // center of 75.
        textPaint.getTextBounds(letter, 0, 1, rect);
        float width = textPaint.measureText(letter);
        canvas.drawText(letter,
                (right + left) / 2 - width / 2, (top + bottom) / 2 + (rect.height() / 2), textPaint);
    }

    /**
     * Picks a picture source for the contact and hands it to Glide for imageView, returning null
     * on every path. isPlaceHolder acts as a three-way switch. Null means load picture as a direct
     * URL, true means build a URL from graph_google_url with picture as an id, and false means
     * show the bundled drawable defaultUri.
     */
    private Bitmap loadContactPicture(
            final Contact contact, int size, boolean cachedOnly, ImageView imageView) {

        // "large" needs both a size of at least 250 and the service flag; 300 with the flag off
        // stays "small".
        String size_id = "small";
        if (size >= 250 && XmppConnectionService.showLargePictures) {
            size_id = "large";
        }

        String picture = contact.getJid().getLocalpart();
        int defaultUri;
        Boolean isPlaceHolder;

        // Local parts ending in "support" or containing "talk2strangers" get fixed drawables and
        // skip every later step.
        if (picture.endsWith("support")) {
            Glide.with(xmppService).load(android.R.drawable.ic_menu_help).placeholder(R.drawable.no_image_icon).into(imageView);
            return null;
        }
        if (picture.contains("talk2strangers")) {
            Glide.with(xmppService).load(R.drawable.talk2strangers).placeholder(R.drawable.talk2strangers).into(imageView);
            return null;
        }
        // Only a local part longer than two characters is looked at past its first two. An
        // all-digit remainder is stored as the contact's Facebook id, so later calls skip this match.
        if (contact.getFacebookId() == null && picture.length() > 2 && Pattern.matches("[0-9]+", picture.substring(2))) {
            contact.setFacebookId(picture.substring(2));
        }
        // An id already stored on the contact wins. Next, for the user's own contact, the
        // USER_FB_ID preference is used. Only then is gender checked.
        if (contact.getFacebookId() != null) {
            picture = contact.getFacebookId();
            defaultUri = R.drawable.placeholder;
            isPlaceHolder = true;
        } else if (contact.isSelf() && xmppService.getPreferences().getString("USER_FB_ID", null) != null) {
            picture = xmppService.getPreferences().getString("USER_FB_ID", null);
            defaultUri = R.drawable.placeholder;
            isPlaceHolder = true;
        } else {
            String contactGender = contact.getGender();
            // "f" shows the defaultgirl drawable, and "m" shows the placeholder drawable without a
            // lookup. Any other value, null included, asks resolvePictureUrl.
            if (contactGender != null && contactGender.equals("f"))
            {
                defaultUri = R.drawable.defaultgirl;
                isPlaceHolder = false;
            }
            else {
                if (contactGender != null && contactGender.equals("m")) {
                    isPlaceHolder = false;
                } else {
                    String resultUrl = XmppConnectionService.resolvePictureUrl(picture, xmppService, size_id, contactGender);
                    // A result starting with "http" is loaded as a direct URL, any other non-null
                    // result is treated as an id, and null falls back to the placeholder drawable.
                    if (resultUrl != null && resultUrl.startsWith("http")) {
                        picture = resultUrl;
                        isPlaceHolder = null;
                    } else if (resultUrl != null) {
                        isPlaceHolder = true;
                        picture = resultUrl;
                    } else
                        isPlaceHolder = false;
                }
                defaultUri = R.drawable.placeholder;
            }
        }

        if (this.databaseBackend == null) {
            this.databaseBackend = DatabaseBackend.getInstance(xmppService);
        }

        // Both dimensions are forced to size before loading, so the view must already have layout
        // params or this throws.
        imageView.getLayoutParams().height = size;
        imageView.getLayoutParams().width = size;

        // null means a direct picture URL was resolved
        if (isPlaceHolder == null) {
            // Both remote loads share these options: no_image_icon while loading, placeholder on
            // failure, and resource-only disk caching. The AppConstants cache signature is part of
            // the cache key, so a new signature bypasses images cached under the old one.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.no_image_icon)
                    .signature(new ObjectKey(AppConstants.getCacheSignature()))
                    .dontAnimate()
                    .error(R.drawable.placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE);

            // Here the request-level error uses the contact's defaultUri.
            Glide.with(xmppService)
                    .applyDefaultRequestOptions(options)
                    .load(picture)
                    .error(defaultUri)
                    .centerCrop()
                    .into(imageView);
        } else if (!isPlaceHolder) {
            Glide.with(xmppService)
                    .load(defaultUri)
                    .placeholder(defaultUri)
                    .signature(new ObjectKey(AppConstants.getCacheSignature()))
                    .into(imageView);
        }

        else {
            RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.no_image_icon)
                    .signature(new ObjectKey(AppConstants.getCacheSignature()))
                    .dontAnimate()
                    .error(R.drawable.placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE);

            Glide.with(xmppService)
                    .applyDefaultRequestOptions(options)
                    .load(XmppConnectionService.graph_google_url + picture + "/picture?type=" + size_id)
                    .centerCrop()
                    .into(imageView);
        }
        return null;
    }

    /**
     * Returns the cached bitmap when there is one. With cachedOnly and nothing cached, it returns
     * null without drawing. Otherwise it composes up to four participant quadrants onto a new
     * size-by-size bitmap; imageView is not touched.
     */
    private Bitmap loadConversationAvatar(
            final Conversation conversation, final int size, boolean cachedOnly, ImageView imageView) {
        final String KEY = conversationCacheKey(conversation, size);
        final Bitmap cached = this.xmppService.getBitmapCache().get(KEY);
        if (cached != null || cachedOnly) {
            return cached;
        }
        // The list is copied before indexing, so later changes to the conversation's users do not
        // affect this drawing.
        final List<Conversation.Participant> participants = new ArrayList<>(conversation.getUsers());
        final int count = participants.size();
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // Clearing to transparent lets the two-pixel gaps between tiles show through.
        bitmap.eraseColor(Color.TRANSPARENT);

        if (count == 0) {
            final String name = conversation.getChat().getName();
            final String letter = name.isEmpty() ? "X" : name.substring(0, 1);
            final int color = UIHelper.getColorForName(name);
            drawInitialTile(canvas, letter, color, 0, 0, size, size);
        } else if (count == 1) {
            drawParticipant(canvas, participants.get(0), 0, 0, size, size);
        } else if (count == 2) {
            // For size 100 the left tile ends at 49 and the right starts at 51, leaving a gap at
            // 50. With three participants, the right half is split the same way vertically.
            drawParticipant(canvas, participants.get(0), 0, 0, size / 2 - 1, size);
            drawParticipant(canvas, participants.get(1), size / 2 + 1, 0, size, size);
        } else if (count == 3) {
            drawParticipant(canvas, participants.get(0), 0, 0, size / 2 - 1, size);
            drawParticipant(canvas, participants.get(1), size / 2 + 1, 0, size, size / 2 - 1);
            drawParticipant(canvas, participants.get(2), size / 2 + 1, size / 2 + 1, size, size);
        } else if (count == 4) {
            drawParticipant(canvas, participants.get(0), 0, 0, size / 2 - 1, size / 2 - 1);
            drawParticipant(canvas, participants.get(1), 0, size / 2 + 1, size / 2 - 1, size);
            drawParticipant(canvas, participants.get(2), size / 2 + 1, 0, size, size / 2 - 1);
            drawParticipant(canvas, participants.get(3), size / 2 + 1, size / 2 + 1, size, size);
        } else if (count > 4) {
            drawParticipant(canvas, participants.get(0), 0, 0, size / 2 - 1, size / 2 - 1);
            drawParticipant(canvas, participants.get(1), 0, size / 2 + 1, size / 2 - 1, size);
            drawParticipant(canvas, participants.get(2), size / 2 + 1, 0, size, size / 2 - 1);
            drawInitialTile(
                    canvas, "\u2026", 0xff202020, size / 2 + 1, size / 2 + 1, size, size);
        }
        // Later calls for the same chat uuid and size get this bitmap from the cache instead of
        // redrawing it.
        this.xmppService.getBitmapCache().put(KEY, bitmap);
        return bitmap;
    }

    /**
     * Chat uuid "abc" at size 48 gives "conversation_abc_48".
     */
    private String conversationCacheKey(final Conversation conversation, final int size) {
        synchronized (this.cacheKeys) {
            if (!this.cacheKeys.contains(size)) {
                this.cacheKeys.add(size);
            }
        }
        return "conversation_" + conversation.getChat().getUuid() + "_" + String.valueOf(size);
    }
    /**
     * The first argument is a display name in the shown caller, so "Bob" at 48 gives
     * "generic_Bob_48".
     */
    private String genericCacheKey(final String account, final int size) {
        synchronized (this.cacheKeys) {
            if (!this.cacheKeys.contains(size)) {
                this.cacheKeys.add(size);
            }
        }
        return "generic_" + account + "_" + String.valueOf(size);
    }

    /**
     * Loads the user's own picture into imageView and returns null. The local part must have at
     * least two characters, or substring(2) throws.
     */
    public Bitmap loadAccountAvatar(
            final Account account,
            final int size, ImageView imageView) {
        imageView.getLayoutParams().height = size;
        imageView.getLayoutParams().width = size;
        String target = account.getJid().getLocalpart().substring(2);
        String defaultPicture = xmppService.getPreferences().getString("DEFAULT_PICTURE", null);
        // With neither preference set, only the no_image_icon drawable is shown.
        if (xmppService.getPreferences().getString("USER_FB_ID", null) == null && defaultPicture == null) {
            Glide.with(xmppService).load(R.drawable.no_image_icon).placeholder(R.drawable.no_image_icon).into(imageView);
            return null;
        }
        // The target is the USER_FB_ID preference, or else the local part minus its first two
        // characters.
        target = xmppService.getPreferences().getString("USER_FB_ID", target);
        String google_url = XmppConnectionService.graph_google_url + target + "/picture?type=small";
        // A DEFAULT_PICTURE that differs from the target is joined to the remote-config base path
        // as local part, then "%2F" (an encoded slash), then the picture. A value containing "://"
        // is used as the whole URL instead.
        if (defaultPicture != null && !defaultPicture.equals(target)) {
            google_url = XmppConnectionService.remoteConfig.getString("vivid_heat_profile_base_path") + account.getJid().getLocalpart() + "%2F" + defaultPicture;
            if (defaultPicture.contains("://")) {
                google_url = defaultPicture;
            }
        }
        RequestOptions requestOptions =
                new RequestOptions()
                        .placeholder(R.drawable.no_image_icon)
                        .signature(new ObjectKey(AppConstants.getCacheSignature()))
                        .dontAnimate()
                        .error(R.drawable.placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        Glide.with(xmppService).load(google_url).apply(requestOptions).into(imageView);
        return null;
    }

    /**
     * Mode 0 shows the session contact's picture; any other mode draws the composite conversation
     * avatar.
     */
    public Bitmap loadAvatarForContact(Session session, final int size, boolean cachedOnly,ImageView imageView){
        if (session.getMode() == 0) {
                return loadContactPicture(session.getContact(), size, cachedOnly, imageView);

        } else {
            return loadConversationAvatar(session.getConversation(), size, cachedOnly, imageView);
        }
    }

    /**
     * Same as loadAvatarForTarget with cachedOnly false, so a missing cached bitmap is drawn.
     */
    public Bitmap loadAvatar(ListEntry entry, final int size, ImageView imageView) {
        return loadAvatarForTarget(entry, size, false, imageView);
    }

    /**
     * A Contact gets its picture and a Conference with a session goes through the session's mode.
     * A Conference without one, or any other entry, gets a letter tile of its display name.
     */
    public Bitmap loadAvatarForTarget(ListEntry entry, final int size, boolean cachedOnly, ImageView imageView) {
        if (entry instanceof Contact) {
            return loadContactPicture((Contact) entry, size, cachedOnly, imageView);
        } else if (entry instanceof Conference && ((Conference) entry).getSession() != null) {
            return loadAvatarForContact(((Conference) entry).getSession(),size, cachedOnly, imageView);
        } else {
            return loadGenericAvatar(entry.getDisplayName(), size, cachedOnly, imageView);
        }
    }

    /**
     * Draws one full-size letter tile and caches it; the caller has to display the returned
     * bitmap, because imageView is not touched.
     */
    public Bitmap loadGenericAvatar(final String name, final int size, boolean cachedOnly, ImageView imageView) {
        final String key = genericCacheKey(name, size);
        final Bitmap cached = this.xmppService.getBitmapCache().get(key);
        if (cached != null || cachedOnly) {
            return cached;
        }
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // The letter comes from the trimmed name, so leading spaces are skipped and a blank name
        // gives "X". The color and the cache key use the untrimmed name.
        final String trimmed = name.trim();
        final String letter = trimmed.isEmpty() ? "X" : trimmed.substring(0, 1);
        final int color = UIHelper.getColorForName(name);
        drawInitialTile(canvas, letter, color, 0, 0, size, size);
        this.xmppService.getBitmapCache().put(key, bitmap);
        return bitmap;
    }
}
