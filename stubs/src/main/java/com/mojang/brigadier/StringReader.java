// Stand-in for Brigadier's StringReader: a cursor over a command line, reading words and numbers.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public String getString() { return string; }

    public int getCursor() { return cursor; }

    public void setCursor(int cursor) { this.cursor = cursor; }

    public String getRemaining() { return string.substring(cursor); }

    public boolean canRead(int length) { return cursor + length <= string.length(); }

    public boolean canRead() { return canRead(1); }

    public char peek() { return string.charAt(cursor); }

    public char read() { return string.charAt(cursor++); }

    public void skip() { cursor++; }

    public static boolean isAllowedNumber(char c) { return c >= '0' && c <= '9' || c == '.' || c == '-'; }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public CommandSyntaxException error(String message) { return new CommandSyntaxException(message, string, cursor); }

    private String readNumber(String kind) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && isAllowedNumber(peek())) skip();
        if (start == cursor) throw error("Expected " + kind);
        return string.substring(start, cursor);
    }

    private CommandSyntaxException invalid(String kind, String number, int start) {
        cursor = start;
        return error("Invalid " + kind + " '" + number + "'");
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber("integer");
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            throw invalid("integer", number, start);
        }
    }

    public float readFloat() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber("float");
        try {
            return Float.parseFloat(number);
        } catch (NumberFormatException e) {
            throw invalid("float", number, start);
        }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber("double");
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            throw invalid("double", number, start);
        }
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char quote = peek();
        if (quote != '"' && quote != '\'') throw error("Expected quote to start a string");
        skip();
        StringBuilder out = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != quote && c != '\\') {
                    cursor--;
                    throw error("Invalid escape sequence '" + c + "' in quoted string");
                }
                out.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char c = peek();
        return c == '"' || c == '\'' ? readQuotedString() : readUnquotedString();
    }
}
