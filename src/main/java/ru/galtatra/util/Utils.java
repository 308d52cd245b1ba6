package ru.galtatra.util;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

public class Utils {
    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");

    /**
     * True for an IPv4 address and a port joined by the separator ("127.0.0.1:8888" with ":"),
     * false for anything else, such as a COM port name ("1", "COM3").
     */
    public static boolean isInetAddress(String value, String separator) {
        if (value == null)
            return false;
        int pos = value.lastIndexOf(separator);
        if (pos < 0)
            return false;
        int port = tryParseInt(value.substring(pos + separator.length()));
        return IPV4.matcher(value.substring(0, pos)).matches() && port > 0 && port <= 65535;
    }

    /**
     * The number, or -1 when the value is none.
     */
    public static int tryParseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    // Кодировка файлов по умолчанию
    public static Charset defaultCharset() {
        return Charset.forName("windows-1251");
    }
}
