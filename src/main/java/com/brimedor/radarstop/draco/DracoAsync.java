/*
 * Sends SOAP requests to a remote service on a background thread and lets the caller poll for the
 * outcome. Each public request method builds an envelope from the header and end strings of one
 * nested constants class, escapes the user-supplied values, and passes the envelope to asyncSoap.
 * asyncSoap admits one request at a time through the shared state counter, starts a worker thread,
 * and the worker stores the parsed reply in response. A caller polls getState until it reads
 * finished-ok or finished-error, then reads getResponse, and must call cancel before the next
 * request is accepted.
 */
package com.brimedor.radarstop.draco;

import com.brimedor.radarstop.cpp.Callback;
import com.brimedor.radarstop.util.Http;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DracoAsync {
    private final static String defsn = "SERIAL_NUMBER_PLACEHOLDER";

    // The system property "draco.host" points the requests at another server, such as a stand-in.
    private final static String host = System.getProperty("draco.host", "https://service.example");
    /**
     * Passed unchanged as the extra header text on every request made through
     * Http.processRequestXml.
     */
    private final static String headers = "SOAPAction: ";

    /**
     * Worker states held in state and returned by getState; callers compare against these numbers
     * (0 to 3).
     */
    private final static int WORKER_IDLE = 0;
    private final static int WORKER_BUSY = 1;
    private final static int WORKER_FINISHED_OK =  2;
    private final static int WORKER_FINISHED_ERROR =  3;
    private Thread th;
    private AtomicInteger state = new AtomicInteger();
    /**
     * Holds the last reply as an array alternating node name and text, or null while a request
     * runs or after a failure.
     */
    private AtomicReference<Object[]> response = new AtomicReference<Object[]>();

    /**
     * Each nested class pairs the opening and closing envelope text of one operation with its
     * endpoint path; request bodies are placed between header and end.
     */
    private final class wsRegister {
        public static final String header = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:rad=\"http://www.service.example/ws/Radar\"><soapenv:Header/><soapenv:Body><rad:psRejestruj>";
        public static final String end = "</rad:psRejestruj></soapenv:Body></soapenv:Envelope>";
        public static final String service = "/draco/ws/radar/rv?wsdl";
    }

    private final class wsLogin {
        public static final String header = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:rad=\"http://www.service.example/ws/Radar\"><soapenv:Header/><soapenv:Body><rad:psLogin>";
        public static final String end = "</rad:psLogin></soapenv:Body></soapenv:Envelope>";
        public static final String service = "/draco/ws/radar/rv?wsdl";
    }

    private final class wsRadarRegister {
        public static final String header = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:rad=\"http://www.service.example/ws/Radar\"><soapenv:Header/><soapenv:Body><rad:radarRegister>";
        public static final String end = "</rad:radarRegister></soapenv:Body></soapenv:Envelope>";
        public static final String service = "/draco/ws/radar/rv?wsdl";
    }

    private final class wsChangePassword {
        public static final String header = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:rad=\"http://www.service.example/ws/Radar\"><soapenv:Header/><soapenv:Body><rad:psGenerujHaslo>";
        public static final String end = "</rad:psGenerujHaslo></soapenv:Body></soapenv:Envelope>";
        public static final String service = "/draco/ws/radar/rv?wsdl";
    }

    private final class wsChangeNick {
        public static final String header = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:rad=\"http://www.service.example/ws/Radar\"><soapenv:Header/><soapenv:Body><rad:psDodajNick>";
        public static final String end = "</rad:psDodajNick></soapenv:Body></soapenv:Envelope>";
        public static final String service = "/draco/ws/radar/rv?wsdl";
    }

    //Escapes XML special characters in user supplied values
    private static String escapeXml(final String value)
    {
        // A null value yields null, and StringBuilder.append then writes the text "null" into the
        // envelope.
        if (value == null) return null;
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped a second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public boolean isConnected()
    {
        return Callback.GetNetworkStatus() != 0;
    }

    public boolean register(final String mail, final String nick, final String passwd,
            final boolean accept_commercial,
            final boolean accept_processing)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(wsRegister.header);
        sb.append("<rad:email>").append(escapeXml(mail)).append("</rad:email>");
        sb.append("<rad:nick>").append(escapeXml(nick)).append("</rad:nick>");
        sb.append("<rad:passwd>").append(escapeXml(passwd)).append("</rad:passwd>");
        // The profil element appears zero, one or two times, once for each consent flag that is
        // set.
        if (accept_commercial) sb.append("<rad:profil>NOWOSCI_HANDLOWE_BRIMEDOR</rad:profil>");
        if (accept_processing) sb.append("<rad:profil>PRZETWARZANIE_DANYCH_MAPGO24</rad:profil>");
        sb.append(wsRegister.end);
        return asyncSoap(host + wsRegister.service, sb.toString());
    }

    public boolean login(final String mail, final String passwd)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(wsLogin.header);
        sb.append("<rad:email>").append(escapeXml(mail)).append("</rad:email>");
        sb.append("<rad:passwd>").append(escapeXml(passwd)).append("</rad:passwd>");
        sb.append(wsLogin.end);
        return asyncSoap(host + wsLogin.service, sb.toString());
    }

    public boolean radarRegister(final String mail)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(wsRadarRegister.header);
        sb.append("<rad:email>").append(escapeXml(mail)).append("</rad:email>");
        sb.append("<rad:nrSeryjny>").append(defsn).append("</rad:nrSeryjny>");
        // The serial number and the hid value are inserted without escapeXml, unlike the
        // user-supplied fields.
        sb.append("<rad:hid>").append(Callback.GetProcessedIMEI()).append("</rad:hid>");
        sb.append(wsRadarRegister.end);
        return asyncSoap(host + wsRadarRegister.service, sb.toString());
    }

    public boolean changeNick(final String mail, final String nick)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(wsChangeNick.header);
        sb.append("<rad:email>").append(escapeXml(mail)).append("</rad:email>");
        sb.append("<rad:nick>").append(escapeXml(nick)).append("</rad:nick>");
        sb.append(wsChangeNick.end);
        return asyncSoap(host + wsChangeNick.service, sb.toString());
    }

    public boolean changePassword(final String mail)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(wsChangePassword.header);
        sb.append("<rad:email>").append(escapeXml(mail)).append("</rad:email>");
        sb.append(wsChangePassword.end);
        return asyncSoap(host + wsChangePassword.service, sb.toString());
    }

    /**
     * Does nothing when no request was started, so state is then left as it is.
     */
    public void cancel()
    {
        if (th != null) {
            th.interrupt();
            // Waits for the worker to end before clearing state, so a late worker cannot overwrite
            // WORKER_IDLE afterwards.
            try {th.join();} catch (InterruptedException e) {}
            th = null;
            state.set(WORKER_IDLE);
        }
    }

    public int getState()
    {
        return state.get();
    }

    private boolean asyncSoap(final String url, final String soap)
    {
        // State stays at finished-ok or finished-error after a reply, so every later request
        // returns false until cancel resets it to idle.
        if (state.get() != WORKER_IDLE) return false;
        state.set(WORKER_BUSY);
        // Clears the previous reply so getResponse returns null until this worker succeeds.
        response.set(null);

        th = new Thread(new Runnable() {
            @Override
            public void run() {
                // If this returns null, the first dereference below throws NullPointerException
                // and the request ends as WORKER_FINISHED_ERROR.
                Document doc = Http.processRequestXml(url, soap, headers);
                try
                {
                    // Walks a fixed path: the first env:Body element, its first child node, and
                    // that node's first child, whose children are collected; item(0) takes any
                    // node kind, so a whitespace text node first in line would be used instead of
                    // the element.
                    Node body = doc.getElementsByTagName("env:Body").item(0);
                    Node element = body.getChildNodes().item(0);

                    Node values = element.getChildNodes().item(0);
                    NodeList nl = values.getChildNodes();

                    ArrayList<String> lst = new ArrayList<>();
                    // For children a holding 1 and b holding x, lst becomes [a, 1, b, x].
                    for (int i = 0; i < nl.getLength(); ++i)
                    {
                        Node e = nl.item(i);
                        lst.add(e.getNodeName());
                        lst.add(e.getTextContent());
                    }
                    // The response is stored before the state changes, so a caller that sees
                    // WORKER_FINISHED_OK can already read it.
                    response.set(lst.toArray());
                    state.set(WORKER_FINISHED_OK);
                }
                catch (NullPointerException err) {state.set(WORKER_FINISHED_ERROR);}
            }
        });
        th.start();

        return true;
    }

    public Object getResponse()
    {
        return response.get();
    }
}
