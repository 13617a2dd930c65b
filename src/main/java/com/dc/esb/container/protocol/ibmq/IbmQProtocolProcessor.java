package com.dc.esb.container.protocol.ibmq;

import com.dc.esb.container.core.protocol.ProtocolProcessor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Reads and writes the "protocol.ibmq" XML of an IBM MQ protocol through its JAXB binding.
 */
public class IbmQProtocolProcessor implements ProtocolProcessor<IbmQProtocolConfig> {

    private static JAXBContext context;

    /**
     * JAXBContext is costly to build and safe to share, so it is built once, on first use. The
     * lock keeps two threads from building it at the same time.
     */
    private static synchronized JAXBContext context() throws JAXBException {
        if (context == null) {
            context = JAXBContext.newInstance(IbmQProtocolConfig.class);
        }
        return context;
    }

    public IbmQProtocolConfig read(Reader reader) throws IOException {
        try {
            // Unmarshallers and marshallers are not thread-safe, so each call creates its own.
            return (IbmQProtocolConfig) context().createUnmarshaller().unmarshal(reader);
        } catch (JAXBException e) {
            // JAXBException is wrapped so that callers need to handle only IOException.
            throw new IOException("cannot read the IBM MQ protocol: " + e, e);
        }
    }

    public void write(IbmQProtocolConfig config, Writer writer) throws IOException {
        try {
            Marshaller m = context().createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            // When writing to a Writer, this only sets the encoding named in the XML declaration;
            // the Writer decides the actual bytes.
            m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            m.marshal(config, writer);
        } catch (JAXBException e) {
            throw new IOException("cannot write the IBM MQ protocol: " + e, e);
        }
    }
}
