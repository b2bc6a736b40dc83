package xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/** Writes stanzas (elements, IQ packets) and raw tags to the stream of an XMPP connection. */
public class TagWriter {
    private Writer writer;

    public void setOutputStream(OutputStream out) {
        writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    }

    /** Writes the stanza's XML form, as its toString gives it. */
    public synchronized void writeStanza(Object stanza) throws IOException {
        if (writer == null) {
            throw new IOException("output stream not set");
        }
        writer.write(stanza.toString());
        writer.flush();
    }
}
