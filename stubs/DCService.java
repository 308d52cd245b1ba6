// A stand-in for DC Service, the server that drives the payment terminal, for trying and testing
// DC Console. It drives no terminal: it answers each request with the request's own fields and a
// receipt made from them. Start: java stubs/DCService.java [port] [delay-seconds]

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DCService {
    static final int ERROR_NO_OPERATION = 3; // в запросе нет типа операции (поле 25)

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 9015;
        int delay = (args.length > 1) ? Integer.parseInt(args[1]) : 0;

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (!"POST".equals(exchange.getRequestMethod()))
                    answer(exchange, 404, new byte[0]);
                else if ("/".equals(path))
                    answer(exchange, 200, operation(exchange, delay));
                else if ("/command/closeOpenConnection".equals(path)) {
                    String query = String.valueOf(exchange.getRequestURI().getQuery());
                    System.out.println("Закрываю соединение с терминалом " + query.replaceFirst("^TerminalId=", ""));
                    answer(exchange, 200, new byte[0]);
                } else
                    answer(exchange, 404, new byte[0]);
            } catch (Exception e) {
                System.out.println("Ошибка: " + e);
                answer(exchange, 500, new byte[0]);
            }
        });
        server.start();
        System.out.println("DC Service stand-in listening on port " + port);
    }

    static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, (body.length > 0) ? body.length : -1);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    // the request's fields, plus field 90, the receipt; an error code when there is no operation type
    static byte[] operation(HttpExchange exchange, int delay) throws Exception {
        byte[] body = exchange.getRequestBody().readAllBytes();
        System.out.println("Запрос:" + System.lineSeparator() + new String(body, StandardCharsets.UTF_8));
        System.out.flush();

        Map<Integer, String> fields = new TreeMap<>();
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body)).getElementsByTagName("Field");
        for (int i = 0; i < list.getLength(); i++) {
            Element field = (Element) list.item(i);
            fields.put(Integer.parseInt(field.getAttribute("id")), field.getTextContent());
        }
        Thread.sleep(delay * 1000L); // покупатель у терминала

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("Response");
        doc.appendChild(root);
        if (!fields.containsKey(25)) {
            root.setAttribute("ErrorCode", String.valueOf(ERROR_NO_OPERATION));
        } else {
            String slip = "Операция: " + fields.get(25) + "\nСумма: " + fields.getOrDefault(0, "")
                    + "\nВалюта: " + fields.getOrDefault(4, "") + "\nТерминал: " + fields.getOrDefault(27, "");
            fields.put(90, "0xDF^^ЧЕК КЛИЕНТА\n" + slip + "~0xDA^^ЧЕК ПРОДАВЦА\n" + slip);
            root.setAttribute("ErrorCode", "0");
            for (Map.Entry<Integer, String> field : fields.entrySet()) {
                Element element = doc.createElement("Field");
                element.setAttribute("id", String.valueOf(field.getKey()));
                element.setTextContent(field.getValue());
                root.appendChild(element);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }
}
