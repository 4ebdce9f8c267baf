/*
 * Part of the stand-in server (stubs/server), a local HTTP server that answers the app's calls to
 * servers that can't be reached here. Not app code.
 *
 * The message upload (legacy/message/MessageToOe3Request): parses the multipart form and keeps a
 * complete message (first name, last name, e-mail, and a text or an audio file) in a folder of its
 * own under a temporary folder: each text field as NAME.txt, each file under its file name.
 */
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Messages {
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    private final List<Path> stored = Collections.synchronizedList(new ArrayList<>());
    private Path dir;

    /** The folder of the stored message, or null when the form is not a complete message. */
    synchronized Path store(String contentType, byte[] body) throws IOException {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return null;
        byte[] delimiter = ("--" + contentType.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        boolean audio = false;
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
            int headersStart = at + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) return null;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher name = NAME.matcher(headers);
            Matcher filename = FILENAME.matcher(headers);
            if (filename.find()) {
                files.put(Paths.get(filename.group(1)).getFileName().toString(), data);
                audio |= name.find() && name.group(1).equals("audio");
            } else if (name.find()) {
                fields.put(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
            at = next;
        }
        if (isBlank(fields.get("firstName")) || isBlank(fields.get("lastName")) || isBlank(fields.get("email"))
                || (isBlank(fields.get("message")) && !audio)) {
            return null;
        }
        if (dir == null) dir = Files.createTempDirectory("stand-in-messages");
        Path message = Files.createDirectory(dir.resolve("message-" + (stored.size() + 1)));
        for (Map.Entry<String, String> f : fields.entrySet()) {
            Files.writeString(message.resolve(f.getKey() + ".txt"), f.getValue());
        }
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            Files.write(message.resolve(f.getKey()), f.getValue());
        }
        stored.add(message);
        return message;
    }

    List<Path> stored() {
        synchronized (stored) {
            return new ArrayList<>(stored);
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
