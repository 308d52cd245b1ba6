/*
 * Command-line client that turns its options into SA protocol fields, wraps them with connection
 * settings in an XML request, posts it through Sender and writes the decoded response to
 * result.txt and any receipt text to receipt.txt in the working directory. main parses and
 * validates the options, sets Sender's static address, port and name, and only then sends, because
 * the send reads those values. The static format field set in main later steers how saveReceipt
 * lays out the receipt. A shutdown hook that asks the service to close the terminal connection is
 * registered just before sending and removed before the final exit. The process always ends
 * through System.exit with the accumulated result code.
 */
package ru.galtatra.dcconsoleservice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import ru.galtatra.http.HTTPResponse;
import ru.galtatra.http.Sender;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.Request;
import ru.galtatra.xml.Response;
import ru.galtatra.xml.XMLCommon;

public class Console {
    /**
     * Maps each letter option to the SA field id it fills, so one loop in main can copy all of
     * them into the request.
     */
    private static final Map<String, Integer> optionFields = new HashMap<>();

    static {
        optionFields.put("a", 0); // Сумма операции в минимальных единицах валюты
        optionFields.put("o", 25); // тип операции (по протоколу SA)
        optionFields.put("c", 4); //код валюты операции
        optionFields.put("z", 27); // номер  идентификатора терминала
        optionFields.put("r", 14); //RRN(номер ссылки от хоста)
        optionFields.put("n", 26); // номер транзакции на внешнем устройстве
        optionFields.put("t", 12); //данные TRACK2
        optionFields.put("u", 13); //код авторизации
        optionFields.put("l", 64); //режим выполнения команды 1 - в запросе копии последнего чека
        optionFields.put("m", 65);//режим выполнения команды 2 - запрос краткого отчёта
    }

    private static final String FN_RESULT = "result.txt";
    private static final String FN_RECEIPT = "receipt.txt";
    private static final String GLOBAL_NAME = "DCControl";

    /**
     * Named logger for this console; main and the helpers below report through System.out instead.
     */
    private static final Log logger = Log.getInstance(false, GLOBAL_NAME);
    /**
     * Receipt layout code taken from -f; it stays -1 unless given, and only 1 changes what
     * saveReceipt writes.
     */
    private static int format = -1;
    /**
     * Static so the cleanup after the try block can remove the hook; it stays null when main exits
     * before the hook is built.
     */
    private static Thread hookThread;

    public static void main(String[] args) {
        Options options = new Options();

        Option opt_help = new Option("h", "help", false, "Вывод справочных сведений.");
        Option opt_p = new Option("p", true, "задаёт COM порт подключения терминала (-p1)");
        Option opt_b = new Option("b", true, "скорость обмена данными по порту (-b115200)");
        Option opt_s = new Option("s", true, "задает в секундах таймаут на выполнение операции");
        Option opt_f = new Option("f", true, "параметр форматирования образа чека; (-f1)");

        Option opt_server_address = new Option("ip", true, "Адрес для запроса на DC");
        Option opt_server_port = new Option("port", true, "Порт для запроса на DC");
        Option opt_terminal_address = new Option("address", true, "IP адрес терминала с указанием порта");

        Option opt_a = new Option("a", true, "Сумма операции в минимальных единицах валюты (-a1200 - 12р00коп.)");
        Option opt_o = new Option("o", true, "тип операции (по протоколу SA) (-o1)");
        Option opt_c = new Option("c", true, "код валюты операции (-c643)");
        Option opt_z = new Option("z", true, "Идентификатор (номер) терминала (-z00000001)");
        Option opt_r = new Option("r", true, "RRN (номер ссылки от хоста)");
        Option opt_n = new Option("n", true, "номер транзакции на внешнем устройстве");
        Option opt_t = new Option("t", true, "данные TRACK2");
        Option opt_u = new Option("u", true, "код авторизации");
        Option opt_l = new Option("l", true, "режим выполнения команды 1 (-l1 - в запросе копии последнего чека)");
        Option opt_m = new Option("m", true, "режим выполнения команды 2 (-m20 - запрос краткого отчёта)");
        Option opt_cp = new Option("cp", true, "Кодировка файлов. Кодировка по умолчанию cp1251");

        options
                .addOption(opt_help)
                .addOption(opt_p)
                .addOption(opt_b)
                .addOption(opt_s)
                .addOption(opt_f)

                .addOption(opt_server_address)
                .addOption(opt_server_port)

                .addOption(opt_a)
                .addOption(opt_o)
                .addOption(opt_c)
                .addOption(opt_z)
                .addOption(opt_r)
                .addOption(opt_n)
                .addOption(opt_t)
                .addOption(opt_u)
                .addOption(opt_l)
                .addOption(opt_m)
                .addOption(opt_cp)
                .addOption(opt_terminal_address);

        // поля SA протокола (0 ... 255)
        for(int i = 0; i <= 255; i++)
            if (i < 10)
                options.addOption("" + i + "f", "0" + i + "f", true, "поле " + i + " SA протокола");
            else
                options.addOption("" + i + "f", true, "поле " + i + " SA протокола");

        // Passing true to parse stops at the first token that is not a known option and leaves the
        // rest in the argument list, which the check below rejects.
        CommandLineParser parser = new DefaultParser();
        // Exit code kept for every path that never assigns another one: unknown arguments, help,
        // no HTTP response, a non-200 code, or a failed XML decode.
        int result = 13;
        try {
            Charset charset = null;
            SAParam saParam = new SAParam();
            Request request = new Request();
            final CommandLine cmd = parser.parse(options, args, true);

            if(cmd.getArgList().size() > 0) {
                System.out.println("Неопознанный аргумент(ы): " + cmd.getArgList());
                System.exit(result);
                return;
            }

            // Running with no arguments at all also prints help instead of sending an empty
            // request.
            if (cmd.hasOption(opt_help.getOpt()) || cmd.hasOption(opt_help.getLongOpt()) || args.length == 0) {
                printHelp(options);
                System.exit(result);
                return;
            }

            // Fills in localhost, 9015 and 12345678 when -ip, -port or -z are absent or empty. The
            // hook only runs if the JVM shuts down between its registration and its removal, e.g.
            // an interrupt or an uncaught runtime exception during the exchange.
            hookThread = new Thread(() -> {
                String serverAddress = cmd.getOptionValue(opt_server_address.getOpt());
                String serverPort = cmd.getOptionValue(opt_server_port.getOpt());
                String terminalId = cmd.getOptionValue(opt_z.getOpt());

                if (serverAddress == null || serverAddress.isEmpty())
                    serverAddress = "localhost";

                if (serverPort == null || serverPort.isEmpty())
                    serverPort = "9015";

                if (terminalId == null || terminalId.isEmpty())
                    terminalId = "12345678";

                try {
                    sendCloseConnectionRequest(serverAddress, serverPort, terminalId);
                } catch (IOException e) {
                    System.out.println("Ошибка при отправке запроса на закрытие соединения: " + e.getMessage());
                }
            });

            String opt = opt_cp.getOpt();
            if (cmd.hasOption(opt)) {
                try {
                    // An unknown or malformed charset name makes forName throw
                    // IllegalArgumentException, which ends the run with code 4 before anything is
                    // sent.
                    charset = Charset.forName(cmd.getOptionValue(opt));
                    System.out.println("Установлена кодировка '" + charset + "'");
                } catch (IllegalArgumentException e) {
                    System.out.println("Ошибка имени кодировки '" + e.getMessage() + "'");
                    result = 4;
                    System.exit(result);
                    return;
                }
            }

            opt = opt_p.getOpt();
            if (cmd.hasOption(opt)) {
                String port = cmd.getOptionValue(opt);
                // A value that Utils accepts as an address with a ':' separator is used as the
                // terminal's network address instead of a COM port; -address, read later,
                // overwrites it.
                if(Utils.isInetAddress(port, ":"))
                    request.setIpAddr(port);
                else
                    request.setPort(port);
            }

            opt = opt_b.getOpt();
            if (cmd.hasOption(opt))
                request.setBaudrate(cmd.getOptionValue(opt));

            opt = opt_s.getOpt();
            if (cmd.hasOption(opt))
                request.setTimeout(cmd.getOptionValue(opt));

            opt = opt_f.getOpt();
            if (cmd.hasOption(opt)) {
                // The value goes through Utils.tryParseInt rather than a plain parse, so any value
                // other than 1 leaves the receipt unformatted.
                format = Utils.tryParseInt(cmd.getOptionValue(opt));
            }

            opt = opt_server_address.getOpt();
            if (cmd.hasOption(opt)) {
                Sender.setAddress(cmd.getOptionValue(opt));
            }

            opt = opt_server_port.getOpt();
            if (cmd.hasOption(opt)) {
                Sender.setPort(Utils.tryParseInt(cmd.getOptionValue(opt)));
            }

            opt = opt_terminal_address.getOpt();
            if (cmd.hasOption(opt)) {
                request.setIpAddr(cmd.getOptionValue(opt));
            }

            // поля SA протокола (0 ... 255)
            for(int i = 0; i <= 255; i++) {
                // Each field can be given as e.g. -5f or its zero-padded form -05f; when both are
                // present, the padded one is read second and wins.
                opt = "" + i + "f";
                if (cmd.hasOption(opt)) {
                    saParam.putString(SAParam.ID.valueOf(i), cmd.getOptionValue(opt));
                }

                if (i < 10) {
                    opt = "0" + i + "f";
                    if (cmd.hasOption(opt)) {
                        saParam.putString(SAParam.ID.valueOf(i), cmd.getOptionValue(opt));
                    }
                }
            }

            // Runs after the numbered fields, so a letter option overrides them: -a1200 with
            // -0f500 leaves field 0 as 1200. Each key maps to a different id, so the HashMap's
            // order does not matter.
            for(String key : optionFields.keySet())
                if (cmd.hasOption(key)) {
                    saParam.putString(SAParam.ID.valueOf(optionFields.get(key)), cmd.getOptionValue(key));
                }

            // With no SA field set nothing is sent and the run ends with code 4.
            if (!saParam.isEmpty()) {
                // Registered only now, so early exits before a send never trigger the
                // close-connection request.
                Runtime.getRuntime().addShutdownHook(hookThread);

                request.setSaParam(saParam);
                ByteArrayOutputStream outputStream = request.getXML();
                Sender.setName("DCConsole");
                // Sender.setName must run before this call, as must the address and port setters
                // above.
                HTTPResponse httpResponse = Sender.sendFile(outputStream.toByteArray());
                if(httpResponse != null) {
                    if (httpResponse.getCode() == 200) {
                        SAParam saParamResponse = new SAParam(); // параметры сущности Response
                        File fileResult = new File(FN_RESULT);
                        File fileReceipt = new File(FN_RECEIPT);
                        try {
                            // Old output files are removed before decoding, so a failed run cannot
                            // leave the previous run's result or receipt looking current.
                            fileResult.delete();
                            fileReceipt.delete();
                        } catch (Exception e) {
                            System.out.println("File delete: " + e.getMessage());
                        }

                        try {
                            Response response = new Response();
                            response.setSaParam(saParamResponse);
                            // If decoding throws, result keeps its earlier value of 13, so the
                            // file-writing branch below is skipped.
                            result = response.XMLToSA(httpResponse.getInputStream(), false);
                        } catch (Exception e) {
                            System.out.println("Error get data from XML");
                        }

                        if( result == 0 ) {
                            if (!saParamResponse.isEmpty()) {

                                // get and pop receipt
                                String receipt = saParamResponse.getString(SAParam.ID.SAF_RECEIPT_DATA);
                                // Clearing the field before the rest is saved keeps the receipt
                                // text out of result.txt; it is written on its own to receipt.txt.
                                saParamResponse.putString(SAParam.ID.SAF_RECEIPT_DATA, null);

                                Response response = new Response();
                                response.setSaParam(saParamResponse);
                                response.getData(XMLCommon.Format.TEXT);

                                System.out.println("Save to " + fileResult.getAbsolutePath());
                                response.saveToFile(FN_RESULT, charset);

                                if (receipt != null) {
                                    System.out.println("Save to " + fileReceipt.getAbsolutePath());
                                    saveReceipt(FN_RECEIPT, receipt, charset);
                                }
                            } else {
                                // A successful decode that produced no fields is reported with its
                                // own code, 11.
                                result = 11;
                                System.out.println("Response SA data is empty");
                            }
                        }
                    }
                } else {
                    System.out.println("Не удалось подключиться к DC Service");
                }
            } else {
                result = 4;
                System.out.println("Request data is empty");
            }

        }catch (MissingArgumentException e) {
            // MissingArgumentException is a subclass of ParseException, so it must be caught first
            // to print the option name.
            result = 4;
            System.out.println("Отсутствует обязательный параметр для '" + e.getOption().getOpt() + "'");
        }catch (ParseException e) {
            result = 4;
            System.out.println("Ошибка разбора параметров " + e.getMessage());
        }

        // the hook is not created yet when argument parsing fails
        if (hookThread != null)
            Runtime.getRuntime().removeShutdownHook(hookThread);
        // Exits even after normal completion so the caller always receives the code kept in
        // result.
        System.exit(result);
    }

    /**
     * Get and save receipt to file by format code
     */
    private static void saveReceipt(String fileName, String receipt, Charset charset) {

        // Without -f1, or when neither tag is found, the raw receipt is written unchanged.
        String toPrint = receipt;

        if (format == 1) {

            StringBuilder builder = new StringBuilder();

            // E.g. receipt "0xDF^^Hello~0xDA^^World" yields "Hello" and "World", written as
            // "Hello", a line separator, then "World"; the separator is added only when both parts
            // are non-empty.
            String dfText = getPrintableTag("0xDF", receipt);
            if(dfText != null && !dfText.isEmpty())
                builder.append(dfText);
            String daText = getPrintableTag("0xDA", receipt);
            if(daText != null && !daText.isEmpty()) {
                if(dfText != null && !dfText.isEmpty())
                    builder.append(System.lineSeparator());
                builder.append(daText);
            }

            if(builder.length() > 0) toPrint = builder.toString();

        }

        try(OutputStream fos = new FileOutputStream(fileName)) {
            // Without -cp the bytes are encoded with Utils.defaultCharset(); a write failure is
            // printed and not passed on to main.
            fos.write(toPrint.getBytes((charset != null) ? charset : Utils.defaultCharset()));
        } catch (IOException e) {
            System.out.println("Error write to file: " + e.getMessage());
        }
    }


    /**
     * Splits the data on '~' and returns the text after the tag and its two '^' characters in a
     * segment containing them. find() may match mid-segment and DOTALL lets ".*" run to the
     * segment's end, including newlines. If several segments match, the last one wins; null comes
     * back for null or empty data or no match, e.g. tag "0xDF" on "a~0xDF^^x~b" gives "x".
     */
    private static String getPrintableTag(String tag, String data) {
        String result = null;

        if(data != null && !data.isEmpty()) {
            Pattern pattern = Pattern.compile(tag + "\\^{2}.*", Pattern.DOTALL);
            Pattern splitter = Pattern.compile("~", Pattern.DOTALL);
            for (String s : splitter.split(data)) {
                Matcher matcher = pattern.matcher(s);
                if (matcher.find())
                    result = s.substring(matcher.start() + tag.length() + 2, matcher.end());
            }
        }

        return result;
    }

    /**
     * Hides the 256 generated numbered-field options (those matching digits plus 'f') to keep the
     * list short, and prints the short name, falling back to the long one.
     */
    private static void printHelp(Options options) {
        System.out.println("DC Console, version 1.0.2.2" + System.lineSeparator() + "Обеспечивает обмен данными с терминалом" + System.lineSeparator());
        System.out.println("\t-Option <обязательный параметр>");
        for(Option opt : options.getOptions()) {
            String option = (opt.getOpt() != null) ? opt.getOpt() : opt.getLongOpt();
            if(option != null && !option.matches("^\\d+f")) {
                if (opt.hasArg())
                    System.out.println("\t-" + option + " <значение>" + "   \t" + opt.getDescription());
                else
                    System.out.println("\t-" + option + " \t" + opt.getDescription());
            }
        }
    }

    /**
     * Posts the close command with the terminal id as a query parameter through Sender's
     * configured address and port; the response code is printed only when a response arrives, and
     * a null response is ignored.
     */
    private static void sendCloseConnectionRequest(String ipAddress, String dcPort, String terminalId) throws IOException {
        HTTPResponse httpResponse = Sender.methodPost("/command/closeOpenConnection?TerminalId=" + terminalId);
        if(httpResponse != null)
            System.out.println("Command close connection response: " + httpResponse.getCode());

    }
}
