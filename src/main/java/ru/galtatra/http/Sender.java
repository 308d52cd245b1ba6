package ru.galtatra.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends requests to DC Service.
 */
public class Sender {
    private static final String PATH_REQUEST = "/"; // запрос SA протокола

    private static String address = "localhost";
    private static int port = 9015;
    private static String name = "Sender"; // имя клиента, уходит в User-Agent

    public static void setAddress(String address) {
        Sender.address = address;
    }

    public static void setPort(int port) {
        Sender.port = port;
    }

    public static void setName(String name) {
        Sender.name = name;
    }

    /**
     * POSTs the request XML; the answer whatever its status, or null when the service can't be
     * reached.
     */
    public static HTTPResponse sendFile(byte[] data) {
        try {
            return post(PATH_REQUEST, data);
        } catch (IOException e) {
            System.out.println("Ошибка обмена с DC Service: " + e.getMessage());
            return null;
        }
    }

    /**
     * POSTs with no body to the path and query; the answer, or null when the service can't be
     * reached.
     */
    public static HTTPResponse methodPost(String pathAndQuery) throws IOException {
        return post(pathAndQuery, new byte[0]);
    }

    private static HTTPResponse post(String pathAndQuery, byte[] data) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http", address, port, pathAndQuery).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", name);
        connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        connection.setDoOutput(true);
        try {
            connection.connect();
        } catch (IOException e) {
            return null;
        }
        try (OutputStream outputStream = connection.getOutputStream()) {
            outputStream.write(data);
        }
        int code = connection.getResponseCode();
        try (InputStream inputStream = (code < 400) ? connection.getInputStream() : connection.getErrorStream()) {
            return new HTTPResponse(code, (inputStream != null) ? inputStream.readAllBytes() : new byte[0]);
        }
    }
}
