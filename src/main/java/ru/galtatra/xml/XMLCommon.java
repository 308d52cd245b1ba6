package ru.galtatra.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.Utils;

/**
 * The base of Request and Response: SA fields as XML or text.
 */
public abstract class XMLCommon {
    public enum Format { XML, TEXT }

    protected static final String TAG_FIELD = "Field";
    protected static final String ATTR_ID = "id";

    protected SAParam saParam;
    private String data;

    public void setSaParam(SAParam saParam) {
        this.saParam = saParam;
    }

    /**
     * Renders the fields (TEXT: one "id=value" line a field, in ID order) and keeps the result
     * for saveToFile.
     */
    public String getData(Format format) {
        if (format == Format.XML) {
            data = getXML().toString(StandardCharsets.UTF_8);
        } else {
            StringBuilder builder = new StringBuilder();
            for (var field : saParam.getFields().entrySet())
                builder.append(field.getKey()).append('=').append(field.getValue()).append(System.lineSeparator());
            data = builder.toString();
        }
        return data;
    }

    /**
     * The UTF-8 XML document: a root element named by the class, what addXML adds, then the fields.
     */
    public ByteArrayOutputStream getXML() {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(getClass().getSimpleName());
            doc.appendChild(root);
            addXML(doc, root);
            for (var field : saParam.getFields().entrySet()) {
                Element element = doc.createElement(TAG_FIELD);
                element.setAttribute(ATTR_ID, String.valueOf(field.getKey()));
                element.setTextContent(field.getValue());
                root.appendChild(element);
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(outputStream));
            return outputStream;
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IllegalStateException(e);
        }
    }

    // elements a subclass puts before the fields
    protected void addXML(Document doc, Element root) {
    }

    /**
     * Writes what getData made, in the charset, or in Utils.defaultCharset() when it is null.
     */
    public void saveToFile(String fileName, Charset charset) {
        try {
            Files.write(Paths.get(fileName), data.getBytes((charset != null) ? charset : Utils.defaultCharset()));
        } catch (IOException e) {
            System.out.println("Error write to file: " + e.getMessage());
        }
    }
}
