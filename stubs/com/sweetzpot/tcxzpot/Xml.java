// Stand-in for TCXZpot (not served here): escapes text for XML.
package com.sweetzpot.tcxzpot;

final class Xml {
    private Xml() {
    }

    static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
