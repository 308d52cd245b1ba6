package ru.galtatra.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A request to DC Service: the terminal's connection settings and the SA fields.
 */
public class Request extends XMLCommon {
    private String ipAddr; // адрес терминала, host:port
    private String port; // COM порт терминала
    private String baudrate;
    private String timeout; // таймаут операции в секундах

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setBaudrate(String baudrate) {
        this.baudrate = baudrate;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    // only the settings that were set
    @Override
    protected void addXML(Document doc, Element root) {
        String[][] settings = {{"IpAddr", ipAddr}, {"Port", port}, {"Baudrate", baudrate}, {"Timeout", timeout}};
        for (String[] setting : settings)
            if (setting[1] != null) {
                Element element = doc.createElement(setting[0]);
                element.setTextContent(setting[1]);
                root.appendChild(element);
            }
    }
}
