/*
 * Builds two lookup tables once, when the class loads, from one list of type and extension pairs:
 * one maps each type to an extension and the other maps each extension to its type.
 */
package app.util;

import java.util.HashMap;

/**
 * MIME types of the common downloads and their file extensions, both ways.
 */
public final class MimeTypes {

    /**
     * Keyed by type. When a type appears twice the later put wins, so text/html maps to html and
     * image/jpeg maps to jpg.
     */
    public static final HashMap<String, String> extensionsByMime = new HashMap<>();
    /**
     * Keyed by lower-case extension. Each extension appears only once, so every one maps back to
     * its type, and because HashMap lookups are exact, PDF finds nothing.
     */
    public static final HashMap<String, String> mimesByExtension = new HashMap<>();

    static {
        // Where two extensions share a type, the later one is the type's extension.
        String[][] table = {
                {"application/pdf", "pdf"},
                {"application/msword", "doc"},
                {"application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx"},
                {"application/vnd.ms-excel", "xls"},
                {"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx"},
                {"application/vnd.ms-powerpoint", "ppt"},
                {"application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx"},
                {"application/rtf", "rtf"},
                {"text/plain", "txt"},
                {"text/csv", "csv"},
                {"text/html", "htm"},
                {"text/html", "html"},
                {"image/jpeg", "jpeg"},
                {"image/jpeg", "jpg"},
                {"image/png", "png"},
                {"image/gif", "gif"},
                {"application/zip", "zip"},
        };
        for (String[] row : table) {
            extensionsByMime.put(row[0], row[1]);
            mimesByExtension.put(row[1], row[0]);
        }
    }
}
