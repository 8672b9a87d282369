package com.torrotix.codestation2.client.filemetadata;

/**
 * The text form of a file metadata file. After a header line, each line describes one file as
 * six tab separated fields: type (REGULAR, DIRECTORY or SYMLINK), path, link target, octal Unix
 * mode, user and group. An absent value is written as "-"; backslash, tab, carriage return,
 * line feed and a value that is just "-" are escaped with a backslash.
 */
final class FileMetadataFormat {
    static final String HEADER = "#file-metadata 1";
    static final String ABSENT = "-";

    private FileMetadataFormat() {
    }

    static String escape(String value) {
        if (value == null) {
            return ABSENT;
        }
        if (ABSENT.equals(value)) {
            return "\\-";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\t': sb.append("\\t"); break;
                case '\r': sb.append("\\r"); break;
                case '\n': sb.append("\\n"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    static String unescape(String field) {
        if (ABSENT.equals(field)) {
            return null;
        }
        StringBuilder sb = new StringBuilder(field.length());
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            if (c == '\\' && i + 1 < field.length()) {
                char n = field.charAt(++i);
                switch (n) {
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'n': sb.append('\n'); break;
                    default: sb.append(n);
                }
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
