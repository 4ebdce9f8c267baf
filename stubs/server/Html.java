/*
 * Part of the stand-in server (stubs/server), a local HTTP server that answers the app's calls to
 * servers that can't be reached here. Not app code.
 *
 * Plain HTML pages for the app's web views.
 */
package server;

final class Html {
    private Html() {
    }

    static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html lang=\"de\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + escape(title) + "</title></head>"
                + "<body>" + body + "</body></html>\n";
    }
}
