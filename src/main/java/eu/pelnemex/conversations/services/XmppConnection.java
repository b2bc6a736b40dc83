/*
 * Runs one account's XMPP client session on its own thread: run() connects, opens the stream,
 * authenticates, restarts the stream, binds a resource and then reads stanzas until the socket
 * closes. Only that thread reads, through the pull parser that openStream builds, while sendPacket
 * and sendIqPacket may be called from other threads and share the TagWriter, whose lock keeps
 * writes from interleaving. IQ replies reach their callers by generated id through the callbacks
 * map, and the bound flag holds back every stanza sent through sendPacket until binding succeeds.
 * disconnect sets closed first, so the read failure it causes is not reported as a connection
 * error.
 */
package eu.pelnemex.conversations.services;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import eu.pelnemex.conversations.crypto.sasl.SaslMechanism;
import listeners.IqResponseListener;
import sasl.ExternalSaslMechanism;
import sasl.PlainSaslMechanism;
import stanzas.IqPacket;
import xml.Element;
import xml.TagWriter;
import xmpp.Account;
import xmpp.AccountServices;

/**
 * One account's client connection: socket to the server, stream open, SASL with the offered
 * mechanism of highest priority, resource bind, roster fetch, initial presence, then a read loop
 * that hands stanzas to the service and IQ replies to their response listeners.
 */
class XmppConnection implements Runnable {

    static final int PORT = 5222;
    /**
     * Shared by every connection in the process, so IQ ids differ across accounts: the first is
     * "i1", the next "i2".
     */
    private static final AtomicInteger IDS = new AtomicInteger();

    private final XmppConnectionService service;
    final Account account;
    private final String host;
    private final TagWriter tagWriter = new TagWriter();
    /**
     * Filled by sendIqPacket on the caller's thread and emptied by processStanza on the reader
     * thread, hence a concurrent map; an entry stays until a stanza with its id arrives.
     */
    private final Map<String, IqResponseListener> callbacks = new ConcurrentHashMap<>();
    private Socket socket;
    private OutputStream out;
    private XmlPullParser parser;
    /**
     * Volatile because disconnect and sendPacket run on other threads than run(); bound turns true
     * only after the bind result.
     */
    private volatile boolean closed, bound;

    XmppConnection(XmppConnectionService service, Account account, String host) {
        this.service = service;
        this.account = account;
        this.host = host;
    }

    @Override
    public void run() {
        try {
            account.setStatus(Account.State.CONNECTING);
            socket = new Socket();
            // Connect timeout of 10000 ms; when it fails the socket is not connected, and the
            // catch below reports SERVER_NOT_FOUND.
            socket.connect(new InetSocketAddress(host, PORT), 10000);
            out = socket.getOutputStream();
            tagWriter.setOutputStream(out);
            Element features = openStream();
            authenticate(features);
            // After SASL success XMPP requires a fresh stream header, and the new features must
            // offer resource binding.
            features = openStream();
            if (features.findChild("bind") == null) {
                throw new IOException("no resource binding");
            }
            // The bind request goes straight to the TagWriter because sendPacket drops stanzas
            // while bound is false, and its reply is read here because the read loop has not
            // started yet.
            Element bind = new Element("iq").setAttribute("type", "set").setAttribute("id", "bind");
            bind.addChild("bind").setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-bind").addChild("resource").setContent("app");
            tagWriter.writeStanza(bind);
            Element reply = readElement();
            if (!"result".equals(reply.getAttribute("type"))) {
                throw new IOException("bind failed");
            }
            // From here on sendPacket lets stanzas through, which the disco and roster requests
            // below depend on.
            bound = true;
            // Service discovery on the server: what it offers enables the account's features.
            IqPacket disco = XmppConnectionService.iq("get");
            disco.setIqAttribute("to", account.getJid().getDomainpart());
            disco.query().setAttribute("xmlns", "http://jabber.org/protocol/disco#info");
            sendIqPacket(disco, (account, info) -> {
                AccountServices services = new AccountServices();
                services.getFeatures().setAvailable(info.getType() == IqPacket.Type.RESULT);
                account.setServices(services);
            });
            IqPacket roster = XmppConnectionService.iq("get");
            roster.query().setAttribute("xmlns", "jabber:iq:roster");
            // Initial presence and the ONLINE status wait for the roster result, so contacts are
            // loaded before the account shows as online.
            sendIqPacket(roster, new IqResponseListener() {
                @Override
                public void onIqResponse(Account account, IqPacket packet) {
                    service.onRosterItems(account, packet.query(), true);
                    sendPacket(new Element("presence"));
                    account.setStatus(Account.State.ONLINE);
                    service.onAccountStatusChanged(account);
                }
            });
            // readElement throws when the stream or socket ends, which leaves the loop through the
            // catch.
            while (!socket.isClosed()) {
                processStanza(readElement());
            }
        } catch (Exception e) {
            // closed is set by disconnect, so a deliberate close changes no status and tells no
            // listener; the finally block still runs.
            if (closed) {
                return;
            }
            // UNAUTHORIZED, set by authenticate, and DISABLED are kept; otherwise a socket that
            // had connected means OFFLINE and one that never connected means SERVER_NOT_FOUND.
            if (account.getStatus() != Account.State.UNAUTHORIZED && account.getStatus() != Account.State.DISABLED) {
                account.setStatus(socket != null && socket.isConnected() ? Account.State.OFFLINE : Account.State.SERVER_NOT_FOUND);
            }
            service.onAccountStatusChanged(account);
        } finally {
            disconnect();
        }
    }

    private Element openStream() throws Exception {
        String header = "<?xml version='1.0'?><stream:stream to='" + account.getJid().getDomainpart()
                + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
        // Locked on tagWriter like sendPacket and disconnect, so the header never interleaves with
        // a stanza written from another thread.
        synchronized (tagWriter) {
            out.write(header.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        InputStream in = socket.getInputStream();
        // A new parser for each stream, because a restarted stream is a new XML document.
        parser = Xml.newPullParser();
        // With namespaces off, names keep their prefix, which is why elements are matched as
        // "stream:stream" and "stream:features".
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, "UTF-8");
        while (parser.next() != XmlPullParser.START_TAG || !"stream:stream".equals(parser.getName())) {
            // skip to the server's stream header
        }
        Element features = readElement();
        if (!"stream:features".equals(features.getName())) {
            throw new IOException("no stream features");
        }
        return features;
    }

    private void authenticate(Element features) throws Exception {
        Element mechanisms = features.findChild("mechanisms");
        List<String> offered = new ArrayList<>();
        if (mechanisms != null) {
            for (Element mechanism : mechanisms.getChildren()) {
                offered.add(mechanism.getContent());
            }
        }
        SaslMechanism chosen = null;
        // A candidate counts only if the server named it; a strictly higher priority replaces the
        // choice, so on a tie the earlier one in the array stays chosen.
        for (SaslMechanism m : new SaslMechanism[]{new PlainSaslMechanism(tagWriter, account), new ExternalSaslMechanism(tagWriter, account, new SecureRandom())}) {
            if (offered.contains(m.getMechanismName()) && (chosen == null || m.getPriority() > chosen.getPriority())) {
                chosen = m;
            }
        }
        if (chosen == null) {
            throw new IOException("no common SASL mechanism");
        }
        Element auth = new Element("auth").setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl")
                .setAttribute("mechanism", chosen.getMechanismName());
        auth.setContent(chosen.getInitialResponse());
        tagWriter.writeStanza(auth);
        Element result = readElement();
        // Any answer other than success, such as failure, marks the account UNAUTHORIZED before
        // throwing, and run's catch keeps that status.
        if (!"success".equals(result.getName())) {
            account.setStatus(Account.State.UNAUTHORIZED);
            throw new IOException("authentication failed");
        }
    }

    private Element readElement() throws Exception {
        int event;
        // Skips whitespace between stanzas; an end tag at this level is the server's closing
        // </stream:stream>.
        while ((event = parser.next()) != XmlPullParser.START_TAG) {
            if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG) {
                throw new IOException("stream closed");
            }
        }
        return readElement(parser.getName());
    }

    /**
     * Builds the element recursively from the current start tag up to its matching end tag. Text
     * is kept only when the element has no children: <body>hi</body> gets content "hi", while
     * <x>a<y/>b</x> gets child y and no content.
     */
    private Element readElement(String name) throws Exception {
        Element element = new Element(name);
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                element.addChild(readElement(parser.getName()));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new IOException("stream closed");
            }
        }
        if (element.getChildren().isEmpty() && text.length() > 0) {
            element.setContent(text.toString());
        }
        return element;
    }

    private void processStanza(Element stanza) {
        switch (stanza.getName()) {
            case "iq":
                IqPacket packet = new IqPacket();
                packet.parseElement(stanza);
                String id = stanza.getAttribute("id");
                // The callback is removed before the type is checked, so each id is answered once
                // and a later stanza with the same id finds nothing.
                IqResponseListener callback = id == null ? null : callbacks.remove(id);
                if (callback != null && (packet.getType() == IqPacket.Type.RESULT || packet.getType() == IqPacket.Type.ERROR)) {
                    callback.onIqResponse(account, packet);
                } else if (packet.getType() == IqPacket.Type.SET && stanza.findChild("query", "jabber:iq:roster") != null) {
                    service.onRosterItems(account, packet.query(), false);
                    sendPacket(reply(stanza, "result"));
                } else if (packet.getType() == IqPacket.Type.GET || packet.getType() == IqPacket.Type.SET) {
                    Element error = reply(stanza, "error");
                    error.addChild("error").setAttribute("type", "cancel")
                            .addChild("service-unavailable").setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
                    sendPacket(error);
                }
                break;
            case "presence":
                service.onPresence(account, stanza);
                break;
            case "message":
                service.onMessage(account, stanza);
                break;
        }
    }

    private static Element reply(Element request, String type) {
        return new Element("iq").setAttribute("type", type).setAttribute("id", request.getAttribute("id"))
                .setAttribute("to", request.getAttribute("from"));
    }

    /**
     * Registering the callback before writing lets a fast reply find it on the reader thread.
     */
    void sendIqPacket(IqPacket packet, IqResponseListener callback) {
        String id = "i" + IDS.incrementAndGet();
        packet.setIqAttribute("id", id);
        if (callback != null) {
            callbacks.put(id, callback);
        }
        sendPacket(packet);
    }

    /** Sends the stanza once the resource is bound; before that it is dropped. */
    void sendPacket(Object packet) {
        if (!bound) {
            return;
        }
        try {
            synchronized (tagWriter) {
                tagWriter.writeStanza(packet);
            }
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    void disconnect() {
        // Set before closing so the read failure that follows is treated as intended.
        closed = true;
        try {
            if (socket != null && !socket.isClosed()) {
                synchronized (tagWriter) {
                    out.write("</stream:stream>".getBytes(StandardCharsets.UTF_8));
                }
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
