/*
 * Runs a screen in one of two modes: a list of pending friend requests, or a search for people to
 * invite, either by name within a country or by profile id. onCreate picks the mode from the
 * intent (the "multiple" extra, a matching deep-link host, or a "referrer" extra) and sets up the
 * adapter, empty text, country and radio group. onCreateOptionsMenu wires the search field, and
 * onServiceBound sets ready and may start a search at once. submitSearch checks the text and calls
 * searchContacts, which opens a progress dialog and then either looks up a profile id in a
 * Firebase database or fetches a page of users through CallService. Found users become roster
 * contacts in the shared items list, which subclasses render through filterList, while
 * loadingMore, noMoreResults and lastSearchText carry paging state between the scroll listener,
 * the load-more button and the callbacks.
 */
package eu.pelnemex.conversations.ui;

import xmpp.Account;
import xmpp.Contact;
import xmpp.ListEntry;

import listeners.IqResponseListener;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import stanzas.IqPacket;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.firebase.model.FirebaseUserProfile;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;

import adapters.ListEntryAdapter;
import jid.Jid;
import model.SearchUser;
import xml.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bradarex.apprtc.CallActivity;
import org.bradarex.apprtc.CallService;
import org.bradarex.apprtc.Global;

public abstract class InviteSearchableListItemActivity extends XmppActivity {
    /**
     * Static, so every instance shares it; it is set true when a search is submitted, and also
     * when the screen is created in landscape.
     */
    public static boolean searchStarted = false;
    /**
     * Backing list handed to the adapter in onCreate; the search callbacks append to it and
     * subclasses read it through getItems.
     */
    private final List<ListEntry> items = new ArrayList<>();
    ProgressDialog progressDialog;
    MenuItem submitItem;
    MenuItem countryItem;
    MenuItem shareItem;
    TextView emptyTextView;
    public Button loadMoreButton;
    private ArrayAdapter<ListEntry> adapter;
    private ListView listView;
    /**
     * Stays false until onServiceBound runs; searchContacts returns at once while it is false, so
     * a search before the service is bound does nothing.
     */
    private boolean ready = false;
    private EditText searchEditText;
    /**
     * True when the intent lacks the "multiple" extra; it decides which menu items
     * onCreateOptionsMenu shows.
     */
    public boolean pendingRequestsMode = false;
    public boolean showBlocked = false;
    /**
     * While true, the scroll listener keeps the load-more button hidden. Short, empty or failed
     * pages set it, as does switching to id search; submitSearch resets it.
     */
    public boolean noMoreResults = false;
    /**
     * Copy of countryCode taken in submitSearch, so later pages fetched by loadMoreUsers keep the
     * country of the submitted search even if the picker changes in between.
     */
    private String searchCountry;
    /**
     * In invite mode it comes from CallService's detected country or from the picker; in
     * pending-requests mode it stays null.
     */
    private String countryCode = null;
    private String countryName;
    /**
     * Row preselected in the country picker; -1 means no row is checked.
     */
    int selectedCountryIndex = -1;
    public boolean searchById = false;
    /**
     * Profile id taken from a deep-link path or from the referrer extra; searchContacts uses it
     * once in place of the typed text.
     */
    private String profileId = null;

    /**
     * Set when the activity starts with a referrer extra; onServiceBound then searches at once,
     * and lookupProfileId finishes this screen after opening the found profile.
     */
    private boolean finishOnDone;
    private boolean startedFromNotification = false;

    /**
     * Takes the second path segment as the profile id: for a path /p/abc123 the segments are
     * ["p","abc123"], so profileId becomes "abc123" and id search is switched on. With one segment
     * or fewer, nothing changes.
     */
    private void parseIntentUri(Uri intentUri) {
        String scheme = intentUri.getScheme();
        String host = intentUri.getHost();
        List<String> param = intentUri.getPathSegments();
        if (param.size() > 1)
            profileId = param.get(1);
        if (profileId != null && !profileId.equals(""))
            searchById = true;
    }

    /**
     * Relies on R.array.countries and R.array.countrycodes being parallel arrays, so the tapped
     * row index selects the code and the matching name.
     */
    private void showCountryPicker() {
        String[] countries = getResources().getStringArray(R.array.countries);
        String[] countryCodes = getResources().getStringArray(R.array.countrycodes);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Country");
        builder.setSingleChoiceItems(countries, selectedCountryIndex,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    countryCode = countryCodes[which];
                    selectedCountryIndex = which;
                    String[] countries = getResources().getStringArray(R.array.countries);
                    // indexOf returns the first matching code; if the code is missing, countryName
                    // keeps its previous value.
                    int index = Arrays.asList(getResources().getStringArray(R.array.countrycodes)).indexOf(countryCode);
                    if (index > -1)
                        countryName = countries[index];

                    // Hint and empty text are rebuilt so they name the newly chosen country.
                    if (searchById) {
                        searchEditText.setHint("search by id");
                        emptyTextView.setText("Search by id and invite");
                    } else {
                        emptyTextView.setText("Search in " + countryName + " and start invite");
                        searchEditText.setHint("search in " + countryName);
                    }

                    // The dialog closes on the first tap; there is no separate confirm button.
                    dialog.cancel();
                }
            });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * When opened from a notification, it brings ConversationActivity forward with CLEAR_TOP,
     * SINGLE_TOP and NEW_TASK instead of finishing, so back does not leave the user outside the
     * app's task.
     */
    private void closeActivity() {
        if (startedFromNotification) {
            Intent intent = new Intent(InviteSearchableListItemActivity.this, ConversationActivity.class);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            InviteSearchableListItemActivity.this.startActivity(intent);
        }
        else
            finish();
    }

    /**
     * Returning false does not consume the click, so the framework goes on to its normal item
     * handling after submitSearch runs.
     */
    private final MenuItem.OnMenuItemClickListener menuClickListener = new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.action_search_contacts_submit)
                submitSearch();
            return false;
        }
    };

    /**
     * Id search needs at least 4 characters and name search at least 3. For example, "ab" in name
     * mode has length 2 < 3, so a centred toast shows and no request is sent.
     */
    public void submitSearch() {
        submitItem.setVisible(true);
        int minSearchTextLentgh = 3;
        if (searchById)
            minSearchTextLentgh = 4;

        // The length test on toString() is what rejects short input; an empty field has length 0
        // and fails it.
        if (searchEditText.getText() == null || searchEditText.getText().equals("") || searchEditText.getText().toString().length() < minSearchTextLentgh) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (searchById) {
                        Toast toast = Toast.makeText(getApplicationContext(), "enter profile id more than 4 char.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), "enter more than 3 char.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });

            return;
        }

        // Hides the keyboard so the results list is not covered.
        InputMethodManager imm = (InputMethodManager) InviteSearchableListItemActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        // A new submission restarts paging: with loadingMore false, searchContacts records the
        // current text as lastSearchText and the success callback replaces the list instead of
        // appending.
        loadingMore = false;
        noMoreResults = false;
        searchCountry = countryCode;
        searchEditText.addTextChangedListener(searchTextWatcher);
        searchStarted = true;
        // Both modes run the same search; name search also reloads the banner ad.
        if (searchById) {
            searchContacts();
        } else {
            searchContacts();
            loadAds(false);
        }
    }

    /**
     * Chooses the account whose domain and roster the results are matched against. If the
     * XMPP_SERVER preference is absent or equals "abc.com", a temporary account is built on that
     * host; otherwise the first account of the connection service is used, which requires the
     * service to hold at least one.
     */
    public void searchContacts() {
        if (!ready)
            return;

        final Account account;
        String xmppServer = Global.getSharedPreference(getApplicationContext()).preferences.getString("XMPP_SERVER", "abc.com");
        if (xmppServer.equals("abc.com")) {
            Jid jid = null;
            try {
                jid = Jid.fromString("dvtemp@" + xmppServer);
            } catch (InvalidJidException e) {
                return;
            }


            // Built with an empty password; searchUsers reads only its jid domain and roster.
            account = new Account(jid.toBareJid(), "");
            account.setOption(0, true);
            account.setOption(3, true);
            account.setOption(2, false);

        } else {
            account = this.connectionService.getAccounts().get(0);
        }

        // A new dialog is made per request. The callbacks cancel it, and onStop nulls it, which
        // makes the callbacks drop late results.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setTitle("Searching");
        progressDialog.setCancelable(true);
        // Cancel only dismisses the dialog and hides the button; the field keeps its reference, so
        // a result that arrives later is still applied.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (loadMoreButton.getVisibility() == View.VISIBLE)
                    loadMoreButton.setVisibility(View.GONE);
            }
        });
        progressDialog.show();
        // The button is disabled with a loading label while the request runs; the scroll listener
        // restores "Load more" only when it shows the button again from GONE.
        loadMoreButton.setText("Loading...");
        loadMoreButton.setClickable(false);
        account.getHostname();

        if (searchById) {
            // a profile id taken from a link or referrer is looked up once
            if (profileId != null && !profileId.equals("")) {
                lookupProfileId(profileId);
                profileId = null;
            } else
                lookupProfileId(searchEditText.getText().toString());
        } else {
            String searchText = searchEditText.getText().toString();
            // When paging, the previous query is reused so edits made in the field after the first
            // page do not change which results continue; a fresh search stores the typed text for
            // later pages.
            if (loadingMore) {
                searchText = lastSearchText;
            } else {
                lastSearchText = searchText;
            }
            searchUsers(account, searchText);
        }
    }

    /**
     * Collapsing the search view resets the field, hides submit and share, and refreshes the list
     * through filterList(null); returning true lets both collapse and expand go ahead.
     */
    private final MenuItem.OnActionExpandListener actionExpandListener = new MenuItem.OnActionExpandListener() {

        @Override
        public boolean onMenuItemActionCollapse(final MenuItem item) {
            final InputMethodManager imm = (InputMethodManager) InviteSearchableListItemActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            searchEditText.setText("");
            submitItem.setVisible(false);
            shareItem.setVisible(false);
            countryItem.setVisible(true);

            if (searchById) {
                searchEditText.setHint("search by id");
                emptyTextView.setText("Search by id and invite");
            } else {
                emptyTextView.setText("Search in " + countryName + " and start invite");
                searchEditText.setHint("search in " + countryName);
            }

            refreshList();
            return true;
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            // Posted to the field so it runs after the current expand handling, then focuses the
            // field and asks for the keyboard.
            searchEditText.post(new Runnable() {
                @Override
                public void run() {
                    searchEditText.setVisibility(View.VISIBLE);
                    // This country hint is overwritten just below when id search is on.
                    searchEditText.setHint("search in " + countryName);
                    countryItem.setVisible(true);

                    searchEditText.requestFocus();
                    submitItem.setVisible(true);
                    final InputMethodManager imm = (InputMethodManager) InviteSearchableListItemActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);

                    if (searchById) {
                        searchEditText.setHint("search by id");
                        emptyTextView.setText("Search by id and invite");
                    } else {
                        emptyTextView.setText("Search in " + countryName + " and start invite");
                        searchEditText.setHint("search in " + countryName);
                    }
                }
            });

            return true;
        }
    };


    /**
     * Any edit re-shows the submit action, which the collapse handler hides.
     */
    private final TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable editable) {
            submitItem.setVisible(true);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    /**
     * Set by loadMoreUsers and cleared by submitSearch or by an empty or failed page. The
     * callbacks read it when they run, not when the request starts, to decide between appending
     * and replacing.
     */
    boolean loadingMore = false;

    /**
     * Query of the first page; later pages reuse it.
     */
    private String lastSearchText;

    /**
     * One page of name search results for the given text and the country in searchCountry. The results
     * are filtered against the roster and sent requests.
     */
    private void searchUsers(final Account account, final String searchText) {
        // loadingMore tells CallService whether to continue the previous result set. The page is
        // not passed to the callback; it is read afterwards from the static
        // CallActivity.searchUsersObj.
        CallService.getDefaultInstance().searchUsersInDocument(searchText, searchCountry, getApplicationContext(), loadingMore, new CallService.Callback() {
            @Override
            public void onSuccess() {
                // A null dialog means onStop has released it, so results for a stopped screen are
                // dropped.
                if (progressDialog == null) {
                    return;
                }
                if (progressDialog != null) {
                    progressDialog.cancel();
                }

                // Only a fresh search empties the list and adapter; a load-more page is appended
                // to what is already shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!loadingMore) {
                            getItems().clear();
                            adapter.clear();
                        }
                        if (loadMoreButton.getVisibility() == View.VISIBLE) {
                            loadMoreButton.setVisibility(View.GONE);
                        }
                    }
                });

                // Unchecked cast: the shared static is expected to hold a List of SearchUser.
                Object obj = CallActivity.searchUsersObj;
                if (obj != null) {
                    List<SearchUser> searchUsers = (List<SearchUser>) obj;
                    if (searchUsers != null && searchUsers.size() > 0) {
                        Jid jid = null;
                        for (SearchUser item : searchUsers) {

                            try {
                                // Each user name is joined with the account's domain, e.g. user
                                // "ann" and domain "d" give ann@d; a name that does not form a
                                // valid jid is skipped.
                                jid = Jid.fromString(item.getUsername() + "@" + account.getJid().getDomainpart());
                            } catch (InvalidJidException e) {
                                e.printStackTrace();
                                jid = null;
                            }

                            if (jid != null) {
                                // People already in the roster, blocked, or already sent a friend
                                // request are left out, so only invitable contacts are listed.
                                if (account.getRoster().getContact(jid).isInRoster() || account.getRoster().getContact(jid).isBlocked() || connectionService.friendRequests.isRequestSent(jid.toBareJid().toString()))
                                    continue;
                                Contact contact = account.getRoster().getContact(jid);
                                // The profile name becomes the server name; the description
                                // becomes the label only when it is non-empty.
                                contact.setServerName(item.getName());
                                String description = item.getDescription();
                                if (description != null && !description.equals(""))
                                    contact.setLabel(description);
                                getItems().add(contact);
                            }

                        }
                    } else {

                        // An empty page while paging ends paging with its own toast; for a fresh
                        // search the size check below shows "No contacts found" instead.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingMore) {
                                    Toast toast = Toast.makeText(getApplicationContext(), "No more contacts found.", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    noMoreResults = true;
                                    loadingMore = false;
                                }
                            }
                        });

                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checks the whole list, not this page, so an empty later page does not
                        // trigger this toast while earlier results remain.
                        if (getItems().size() == 0) {
                            Toast toast = Toast.makeText(getApplicationContext(), "No contacts found.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            filterList("");
                            // Counts the whole list: a first page that leaves 12 items sets
                            // noMoreResults and no load-more button appears. Once the list holds
                            // 20 or more, only an empty page or an error ends paging.
                            if (getItems().size() < 20) {
                                noMoreResults = true;
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                if (progressDialog == null) {
                    return;
                }
                if (progressDialog != null) {
                    progressDialog.cancel();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (loadingMore) {
                            Toast toast = Toast.makeText(getApplicationContext(), "No more contacts found", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(), "No contacts found", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        loadingMore = false;
                    }
                });
                e.printStackTrace();

                if (loadMoreButton.getVisibility() == View.VISIBLE)
                    loadMoreButton.setVisibility(View.GONE);
                noMoreResults = true;

            }
        });
    }


    // Reads a jabber:x:data search result and adds each found contact to the list.
    private IqResponseListener searchCallback = new IqResponseListener() {

        @Override
        public void onIqResponse(Account account, IqPacket packet) {
            if (progressDialog != null)
                progressDialog.cancel();

            // Only a RESULT packet is parsed; any other type just shows the not-found toast.
            if (packet.getType() == IqPacket.Type.RESULT) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getItems().clear();
                        adapter.clear();
                    }
                });

                // Results are read from the jabber:x:data form inside the query; each child item
                // holds field elements.
                Element x = packet.query().findChild("x", "jabber:x:data");
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (x != null) {
                    for (Element item : x.getChildren()) {
                        if (item != null) {
                            Jid jid = null;
                            String name = null;

                            for (Element field : item.getChildren()) {
                                if (field != null) {
                                    if (field != null && field.getName().equals("field")) {
                                        String var = field.getAttribute("var");
                                        // Email and Username fields are skipped. Name supplies the
                                        // display name, and jid supplies the address unless its
                                        // value starts with "fd".
                                        if (var != null && (var.equals("Email") || var.equals("Username")))
                                            continue;
                                        List<Element> vals = field.getChildren();
                                        if (vals != null && vals.size() != 0) {
                                            // Only the first child of a field is read as its
                                            // value.
                                            Element value = vals.get(0);
                                            String val = value.getContent();
                                            if (var != null && var.equals("Name"))
                                                name = val;
                                            if (var != null && var.equals("jid") && val != null && !val.startsWith("fd")) {
                                                try {
                                                    jid = Jid.fromString(val);
                                                } catch (InvalidJidException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }

                                }
                            }

                            // Same roster, blocked and sent-request filter as the name search.
                            if (jid != null) {
                                if (account.getRoster().getContact(jid).isInRoster() || account.getRoster().getContact(jid).isBlocked() || connectionService.friendRequests.isRequestSent(jid.toBareJid().toString()))
                                    continue;
                                Contact contact = account.getRoster().getContact(jid);
                                contact.setServerName(name);
                                getItems().add(contact);
                            }
                            // Both checks leave the item loop once the list passes 100, so at most
                            // 101 contacts are collected.
                            if (getItems().size() > 100)
                                break;
                        }

                        if (getItems().size() > 100)
                            break;
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getItems().size() == 0) {
                            Toast toast = Toast.makeText(getApplicationContext(), "No contacts found", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else
                            filterList("");

                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(getApplicationContext(), "No contacts found", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });

            }
        }
    };

    /**
     * Subclasses rebuild the visible list from their own data and the given needle; refreshList
     * passes null and the search callbacks pass "".
     */
    protected abstract void filterList(String needle);

    protected void refreshList() {
        filterList(null);
    }

    /**
     * Exposes the adapter built in onCreate, which wraps the same items list.
     */
    public ArrayAdapter<ListEntry> getAdapter() {
        return this.adapter;
    }

    public List<ListEntry> getItems() {
        return this.items;
    }

    /**
     * Opens InviteContactActivity in invite mode with the stored referrer, then clears that
     * preference so onCreate no longer shows the invite banner in pending mode, and closes this
     * screen.
     */
    public void inviteNotificationOnClickListener(View v) {
        Intent intent = new Intent(getApplicationContext(), InviteContactActivity.class);
        intent.putExtra("multiple", true);
        intent.putExtra("referrer", Global.getSharedPreference(getApplicationContext()).preferences.getString("referrer", null));
        startActivity(intent);
        if (Global.getSharedPreference(getApplicationContext()).preferences.getString("referrer", null) != null)
            Global.getSharedPreference(getApplicationContext()).preferences.edit().putString("referrer", null).apply();
        finish();
    }

    public ListView getListView() {
        return this.listView;
    }

    /**
     * Once bound, it marks the screen ready and refreshes the list. A profile id from a matching
     * deep-link host or from a referrer extra (finishOnDone) is looked up at once; otherwise it
     * waits for the user.
     */
    @Override
    void onServiceBound() {
        ready = true;
        refreshList();
        Uri intentUri = getIntent().getData();

        if (profileId != null) {

            if (intentUri != null &&
                (intentUri.getHost().contains("invite-one.example")
                    || intentUri.getHost().contains("invite-two.example")
                    || intentUri.getHost().contains("invite-three.example")
                    || intentUri.getHost().contains("invite-four.example")
                    || intentUri.getHost().contains("invite-five.example")
                    || intentUri.getHost().contains("invite-six.example"))) {
                searchContacts();
            } else if (finishOnDone) {
                searchContacts();
            }
        }
    }

    public EditText getSearchEditText() {
        return searchEditText;
    }

    /**
     * Handler for the load-more button: with loadingMore set, searchContacts reuses lastSearchText
     * and the callback appends the next page.
     */
    public void loadMoreUsers(View view) {
        loadingMore = true;
        searchContacts();
    }

    /**
     * Loads a banner only when the remote config value "native_ads_network" is "GOOGLE" or
     * fullScreen is true. The size is a plain banner, or the size from getAdSize(this, true) when
     * enable_mrec_banner_ad is on.
     */
    public void loadAds(boolean fullScreen) {
        if (!(XmppConnectionService.remoteConfig.getString("native_ads_network").equals("GOOGLE") || fullScreen))
            return;
        AdView adView = new AdView(this);
        AdSize adSize = AdSize.BANNER;
        if (XmppConnectionService.remoteConfig != null && XmppConnectionService.remoteConfig.getBoolean("enable_mrec_banner_ad"))
            adSize = XmppConnectionService.getAdSize(this, true);
        // Invite-search and pending-requests screens use different ad units, chosen by the
        // "multiple" extra.
        if (getIntent().getBooleanExtra("multiple", false))
            adView.setAdUnitId("YOUR_INVITE_SEARCH_AD_UNIT_ID");
        else
            adView.setAdUnitId("YOUR_PENDING_REQUESTS_AD_UNIT_ID");
        final AdView adContainerView = (AdView) findViewById(R.id.adContainerView);
        // The container is emptied first, so repeated calls (one per name search) replace the
        // banner instead of stacking them.
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        AdRequest adRequest = null;
        Bundle extras = new Bundle();
        // With collapsible banners enabled, the request carries the AdMob extra collapsible=bottom
        // and uses the size from getAdSize(this, false).
        if (XmppConnectionService.remoteConfig != null && XmppConnectionService.remoteConfig.getBoolean("enable_collapsible_banner_ad")) {
            extras.putString("collapsible", "bottom");
            adView.setAdSize(XmppConnectionService.getAdSize(this, false));
            adRequest =
                new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            adView.loadAd(adRequest);
        } else {
            adView.setAdSize(adSize);
            adView.loadAd(new AdRequest.Builder().build());
        }
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Code to be executed when an ad request fails.
                adFailed = true;
                String error =
                    loadAdError.getMessage();

            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                String collapsibleText = adView.isCollapsible() ? "" : "not ";
                String message = String.format("The last loaded banner is %scollapsible.",
                    collapsibleText);

            }
        });
    }

    /**
     * Set by the ad listener when a banner request fails.
     */
    boolean adFailed = false;

    /**
     * Rejects ids containing '.', '#', '$', '[' or ']', which Firebase Realtime Database forbids
     * in keys; for example "ann.b" shows a toast and closes the dialog without a query.
     */
    public void lookupProfileId(String id) {
        if (id.contains(".") || id.contains("#") || id.contains("$") || id.contains("[") || id.contains("]")) {
            Toast toast = Toast.makeText(getApplicationContext(), "Profile must not contain '.', '#', '$', '[', or ']'", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            if (progressDialog != null)
                progressDialog.cancel();
            return;
        }
        // Reads the node profileids/<id> once from the database instance returned by the
        // connection service.
        Query root = FirebaseDatabase.getInstance(connectionService.getProfileDatabase()).getReference("profileids").child(id);
        if (root == null)
            return;

        root.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onCancelled(DatabaseError error) {
                if (progressDialog != null)
                    progressDialog.cancel();
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (progressDialog != null)
                    progressDialog.cancel();
                // A node with no children, or none at all, counts as not found; otherwise it is
                // mapped to FirebaseUserProfile and its nm, id and fb values are passed to the
                // profile screen with the incoming referrer.
                if (!(dataSnapshot == null) && dataSnapshot.getChildrenCount() != 0) {
                    FirebaseUserProfile profile = dataSnapshot.getValue(FirebaseUserProfile.class);
                    Intent intent = new Intent(InviteSearchableListItemActivity.this, MyProfileDetailsActivity.class);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("ownProfile", false);
                    intent.putExtra("profileName", profile.nm);
                    intent.putExtra("profileId", profile.id);
                    intent.putExtra("profileFbId", profile.fb);
                    intent.putExtra("referrer", getIntent().getStringExtra("referrer"));
                    startActivity(intent);
                    // In referrer mode this screen exists only for the lookup, so it closes after
                    // opening the profile.
                    if (finishOnDone)
                        finish();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "Entered profile id not found.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }


        });
    }

    @Override
    public void onBackPressed() {
        // closeActivity runs before the default back handling.
        closeActivity();
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_activity_searchable_list);
        this.listView = findViewById(R.id.list);
        loadMoreButton = findViewById(R.id.load_more_button);
        Uri intentUri = getIntent().getData();
        // A matching deep-link host switches to invite mode by adding the "multiple" extra; a
        // referrer extra instead means id search of that referrer with finishOnDone set.
        if (intentUri != null &&
            (intentUri.getHost().contains("invite-one.example")
                || intentUri.getHost().contains("invite-two.example")
                || intentUri.getHost().contains("invite-three.example")
                || intentUri.getHost().contains("invite-four.example")
                || intentUri.getHost().contains("invite-five.example")
                || intentUri.getHost().contains("invite-six.example"))) {
            parseIntentUri(intentUri);
            getIntent().putExtra("multiple", true);
        } else if (getIntent().getStringExtra("referrer") != null) {
            profileId = getIntent().getStringExtra("referrer");
            searchById = true;
            finishOnDone = true;
        }

        if (getIntent() != null && getIntent().getBooleanExtra("startedFromNotification", false))
            startedFromNotification = true;
        listView.setFastScrollEnabled(true);
        // Pending-requests mode: the adapter gets a third argument of true, and the invite banner
        // shows only while a referrer is stored in preferences.
        if (!getIntent().getBooleanExtra("multiple", false)) {
            pendingRequestsMode = true;
            this.adapter = new ListEntryAdapter(this, this.items, true);
            this.emptyTextView = (TextView) findViewById(android.R.id.empty);
            emptyTextView.setText("No pending request.");
            this.listView.setEmptyView(emptyTextView);
            String referrer = Global.getSharedPreference(getApplicationContext()).preferences.getString("referrer", null);
            if (referrer != null) {
                RelativeLayout referrerCodeLayout = (RelativeLayout) findViewById(R.id.layout_invite_notification);
                referrerCodeLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Invite-search mode: the country is detected for name search, and the radio group
            // switches between name and id search.
            emptyTextView = (TextView) findViewById(android.R.id.empty);
            emptyTextView.setText("Click on Search and start invite");
            this.listView.setEmptyView(emptyTextView);
            adapter = new ListEntryAdapter(this, items);

            String[] countries = getResources().getStringArray(R.array.countries);
            List<String> countryCodes = Arrays.asList(getResources().getStringArray(R.array.countrycodes));
            countryCode = CallService.getDefaultInstance().getUserCountryCode(getApplicationContext());
            // "ZZ" means the country could not be detected
            if (countryCode.equals("ZZ")) {
                if (!searchById)
                    showCountryPicker();
            } else {
                int index = countryCodes.indexOf(countryCode);
                if (index > -1) {
                    selectedCountryIndex = index;

                }
            }


            // Resolves the display name of the detected or picked country; an unknown code leaves
            // countryName unset.
            int index = countryCodes.indexOf(countryCode);
            if (index > -1)
                countryName = countries[index];
            View sv = findViewById(R.id.sv);
            sv.setVisibility(View.VISIBLE);
            RadioGroup rg = (RadioGroup) findViewById(R.id.submit_rg);

            if (searchById) {
                rg.check(R.id.rb_submit_id);
                emptyTextView.setText("Search by id and invite");

            } else {
                emptyTextView.setText("Search in " + countryName + " and start invite");
            }
            // Switching to country search asks for a country if none was detected; switching to id
            // search sets noMoreResults, since id lookups have no further pages.
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup rg, int id) {

                    if (id == R.id.rb_submit_country) {
                        searchById = false;
                        emptyTextView.setText("Search in " + countryName + " and start invite");
                        if (searchEditText != null)
                            searchEditText.setHint("search by name");
                        if (countryCode.equals("ZZ"))
                            showCountryPicker();

                    } else if (id == R.id.rb_submit_id) {
                        rg.check(R.id.rb_submit_id);
                        noMoreResults = true;
                        emptyTextView.setText("Search by id and invite");
                        if (searchEditText != null)
                            searchEditText.setHint("search by id");
                        searchById = true;
                    }
                }
            });


        }
        // Both modes bind the same items list through the adapter chosen above.
        this.listView.setAdapter(this.adapter);

        if (getIntent().getBooleanExtra("multiple", false)) {
            // Shows the button when items exist, the list is scrolled to its end and more results
            // may exist; e.g. with 20 items and 8 visible it appears once the first visible row is
            // 12 or more.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView absListView, int i) {
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (getItems().size() > 0 && firstVisibleItem >= (totalItemCount - visibleItemCount) && !noMoreResults) {
                        // Acting only from GONE keeps the loading label of a running request from
                        // being reset while scrolling.
                        if (loadMoreButton.getVisibility() == View.GONE) {
                            loadMoreButton.setText("Load more");
                            loadMoreButton.setVisibility(View.VISIBLE);
                            loadMoreButton.setClickable(true);
                        }

                    } else {
                        if (loadMoreButton.getVisibility() == View.VISIBLE) {
                            loadMoreButton.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            searchStarted = true;
        }

        // Loads the banner for the screen at start; name searches reload it later.
        loadAds(false);

    }

    /**
     * Pending mode shows group, clear-requests and blocked-toggle items. Invite mode wires the
     * search action view, and searchEditText is assigned only here, so code that reads the field
     * relies on invite mode and on the menu being created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.invite_search_contacts, menu);

        if (pendingRequestsMode) {
            menu.findItem(R.id.action_create_group).setVisible(true);
            menu.findItem(R.id.action_invite_contacts).setVisible(true);
            MenuItem item = menu.findItem(R.id.action_toggle_blocked);
            if (showBlocked)
                item.setTitle("Hide blocked");
            item.setVisible(true);
        } else {
            MenuItem item = menu.findItem(R.id.action_search_contacts);
            item.setVisible(true);
            this.searchEditText = (EditText) item.getActionView().findViewById(R.id.search_field);
            this.searchEditText.addTextChangedListener(this.searchTextWatcher);
            this.searchEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_DOWN of Enter submits, so one key press starts a single search,
                    // not one for press and one for release.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        submitSearch();
                        return true;
                    }
                    return false;
                }
            });

            item.setOnActionExpandListener(this.actionExpandListener);
            submitItem = menu.findItem(R.id.action_search_contacts_submit);
            submitItem.setOnMenuItemClickListener(this.menuClickListener);
            submitItem.setVisible(false);
            // The field stays hidden until the action expands, when actionExpandListener shows it.
            searchEditText.setVisibility(View.GONE);

            shareItem = menu.findItem(R.id.action_share_app);

            countryItem = menu.findItem(R.id.action_search_country);
            // Country choice has no effect in id search, so its menu item is hidden there.
            if (searchById) {
                countryItem.setVisible(false);
            } else {
                countryItem.setVisible(true);
            }
        }
        return true;
    }

    /**
     * Handled items either return true or fall through to the default handling at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_create_group) {
            Intent intent = new Intent(getApplicationContext(), InviteContactActivity.class);
            intent.putExtra("multiple", true);
            startActivity(intent);
            finish();
            return true;
        } else if (menuItem.getItemId() == R.id.action_share_app) {
            Intent sendReferrerIntent = new Intent();
            sendReferrerIntent.setAction(Intent.ACTION_SEND);
            // Shares a plain-text message pointing to this package's store listing through a
            // chooser.
            sendReferrerIntent.putExtra(Intent.EXTRA_TEXT, "Hi, install this app to video and text with me: https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            sendReferrerIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sendReferrerIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendReferrerIntent, getString(R.string.share_with)));
            return true;
        } else if (menuItem.getItemId() == R.id.action_invite_contacts) {
            // Despite its id, this item asks to confirm clearing every sent friend request, and
            // clears them on Okay.
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle("Friend Requests");
            adb.setMessage("Are you sure to clear all sent friend requests?");
            adb.setNeutralButton(getString(R.string.cancel), null);
            adb.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    connectionService.friendRequests.clearSentRequests();
                    Toast toast = Toast.makeText(getApplicationContext(), "Cleared friend requests.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
            adb.create().show();
        } else if (menuItem.getItemId() == R.id.action_search_country) {
            showCountryPicker();
        } else if (menuItem.getItemId() == R.id.action_toggle_blocked) {
            // Empties the list, flips the blocked filter and rebuilds it; invalidateOptionsMenu
            // reruns onCreateOptionsMenu so the item title matches the new state.
            this.getItems().clear();
            showBlocked = !showBlocked;
            refreshList();
            invalidateOptionsMenu();
        } else if (menuItem.getItemId() == android.R.id.home) {
            closeActivity();
            return true;
        }


        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onStop() {
        // Nulling the dialog here is how the search callbacks learn the screen has stopped and
        // drop late results.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }
}
