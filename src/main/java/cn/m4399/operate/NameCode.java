/*
 * Pairs a display text with an integer code; both fields stay mutable.
 */
package cn.m4399.operate;

class NameCode {
    String text;
    int code;

    NameCode(String text, int code) {
        this.text = text;
        this.code = code;
    }
}
