package xmpp;

import jid.Jid;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import ui.UIHelper;

import xml.Element;

/**
 * All state lives in attributes and children, so fromBookmark copies a bookmark whole.
 */
public class Conference  extends Element implements ListEntry
{


	private Account account = null;
	private Conversation conversation;
	private Session session;

	public Conference(final Account account, final Jid jid) {
		super("conference");
		this.setAttribute("jid", jid.toString());
		this.account = account;
	}


	/**
	 * Sets no jid; callers must copy one in, as fromBookmark does.
	 */
	private Conference(final Account account) {
		super("conference");
		this.account = account;
		}


    private boolean matchesGroup(String needle) {
			needle = needle.toLowerCase(Locale.US);   // needle ใช้ในความหมาย find a needle in a haystack
																	// ต้อง convert ให้เป็น lowercase ก่อน 
			for (Group group : getGroups()) {
				// Locale.US keeps case folding the same whatever the device locale.
				if (group.getName().toLowerCase(Locale.US).contains(needle)) {
					return true;
				}
			}
			return false;
		}	
	    
	public static Conference fromBookmark(final Element bookmark, final Account account) {
			final Conference conference = new Conference(account);
			conference.setAttributes(bookmark.getAttributes());
			conference.setChildren(bookmark.getChildren());
			return conference;
		}

		public Account getOwningAccount() { return account;}
		public String getRawName() {return getAttribute("name");}
		public Conversation getConversation() { return conversation; }
		
		@Override
		public Jid getJid() {return getAttributeAsJid("jid"); }
		
		//ชื่อเล่น (nick) ที่ตั้งไว้
		public String getNick() {
		return findChildContent("nick");
		}

		//child element ชื่อ group ที่มีเนื้อหา
		@Override
		public List<Group> getGroups() {
			// Builds a new list on each call; group children with null content are skipped.
			final ArrayList<Group> groups = new ArrayList<>();
			for(Element c : getChildren()) {
				if(c.getName().equals("group") && c.getContent()!= null) {
					final String groupString = c.getContent();
					groups.add(new Group(groupString, UIHelper.getColorForName(groupString)) );
					}
			}
			return groups;
		}
		
		public String getPassword() { return findChildContent("password");}

		public boolean matchesQuery(final String query)
		{
			// A null query matches every conference.
			if(query == null) {return true;}
			final String needle = query.toLowerCase(Locale.US);
			final Jid jid = getJid();
			return (
					(jid != null && jid.toString().contains(needle)) //jid: the unique address of an XMPP entity
					|| getDisplayName().toLowerCase(Locale.US).contains(needle)   
					|| matchesGroup(needle));
		}

		
    public void setAutojoin(boolean isAuto) {
			if (isAuto) {
				this.setAttribute("autojoin", "true");
			} else {
				// Writes an explicit false instead of removing the attribute.
				this.setAttribute("autojoin", "false");
			}
		}
			
  	public void setConversation(Conversation c) { conversation = c; }
		public Session getSession() { return session; }
		public void setSession(Session s) { session = s; }
		public void setNick(String newNick) {
				// Adds a nick child when none exists.
				Element nickEl = findChild("nick"); if (nickEl == null) nickEl = addChild("nick");
				nickEl.setContent(newNick);
		}
		
	    public void setPassword(String passwd) {
				// Like setNick, adds a password child when none exists.
				Element password = findChild("password"); if (password == null) password = addChild("password");
				password.setContent(passwd);
			}
	    public void leave() {
					// Only releases; conversation stays set afterwards.
					if (conversation != null) {
					conversation.release();
					}
				}
  
	@Override
	public String getDisplayName() { // get name in UI
	 final String bookmarkName = this.getRawName();
	 //getter object current conversation 
	 
	 final Conversation conversation = this.conversation;
	 
		// Order: room name from the conversation, then the bookmark name, then the jid's local
		// part.
		if (conversation != null && conversation.getMucOptions().getName() != null){
			return conversation.getMucOptions().getName();
		} else if(bookmarkName != null){
			return bookmarkName;
		} else {
			Account account = this.getOwningAccount();
			// Parsed once from the attribute.
			final Jid jid = this.getJid();

			// Without a jid or its local part, the jid as text (or nothing) is shown.
			if(jid == null || jid.getLocalpart() == null){
				return jid == null ? "" : jid.toString();
			} else if(jid.getLocalpart().contains(account.getJid()
					.getLocalpart())){
				// Removes the first occurrence of the account's local part, so "userroom" with
				// account "user" gives "room"; a room named only that keeps its name.
				String name = jid.getLocalpart().replaceFirst(Pattern.quote(account.getJid().getLocalpart()), "");
				return name.isEmpty() ? jid.getLocalpart() : name;
			} else{
					return jid.getLocalpart();
			}
			
		}
	}
	
	public boolean isAutojoin(){
		return getAttributeAsBoolean("autojoin");
	}
	
	@Override
	public int compareTo(ListEntry another) {
        // Case-insensitive on display names, so sorting follows what the list shows.
        return this.getDisplayName().compareToIgnoreCase(another.getDisplayName());}

}
