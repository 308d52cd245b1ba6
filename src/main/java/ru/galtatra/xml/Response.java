package ru.galtatra.xml;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.galtatra.protocol.sa.SAParam;

/**
 * The answer of DC Service: an error code and the SA fields.
 */
public class Response extends XMLCommon {
    private static final String ATTR_ERROR_CODE = "ErrorCode";

    /**
     * Reads the answer's fields into the SAParam: added to the fields it holds when append is
     * true, in their place when false. Returns 0, or the non-zero error code of the answer, which
     * then gives no fields. A document that can't be read throws.
     */
    public int XMLToSA(InputStream inputStream, boolean append) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getDocumentElement();
        String errorCode = root.getAttribute(ATTR_ERROR_CODE);
        int result = errorCode.isEmpty() ? 0 : Integer.parseInt(errorCode.trim());
        if (!append)
            saParam.clear();
        if (result != 0)
            return result;

        NodeList fields = root.getElementsByTagName(TAG_FIELD);
        for (int i = 0; i < fields.getLength(); i++) {
            Element field = (Element) fields.item(i);
            saParam.putString(SAParam.ID.valueOf(Integer.parseInt(field.getAttribute(ATTR_ID))), field.getTextContent());
        }
        return 0;
    }
}
