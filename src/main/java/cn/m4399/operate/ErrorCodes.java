/*
 * Holds the known status codes as string constants and answers membership checks against three
 * fixed sets filled once in the static initializer. Every code is in ALL_CODES. GROUP_ONE holds
 * 160, 222, 161, 162 and 163, and GROUP_TWO holds only 161, 162 and 163, so any group-two code is
 * also a group-one code and a known code.
 */
package cn.m4399.operate;

import java.util.HashSet;
import java.util.Set;

/**
 * Known json-rsp status codes.
 */
public final class ErrorCodes {
    /**
     * Filled only in the static block. Lookups are exact string matches, so "039" or null is not a
     * known code.
     */
    private static final Set<String> ALL_CODES = new HashSet<>();
    
    private static final Set<String> GROUP_ONE = new HashSet<>();
    private static final Set<String> GROUP_TWO = new HashSet<>();

    public static final String CODE_0 = "0";
    public static final String CODE_39 = "39";
    public static final String CODE_54 = "54";
    public static final String CODE_55 = "55";
    public static final String CODE_77 = "77";
    public static final String CODE_126 = "126";
    public static final String CODE_136 = "136";
    public static final String CODE_160 = "160";
    public static final String CODE_222 = "222";
    public static final String CODE_161 = "161";
    public static final String CODE_162 = "162";
    public static final String CODE_163 = "163";

    static {
        ALL_CODES.add(CODE_0);
        ALL_CODES.add(CODE_39);
        ALL_CODES.add(CODE_54);
        ALL_CODES.add(CODE_55);
        ALL_CODES.add(CODE_77);
        ALL_CODES.add(CODE_126);
        ALL_CODES.add(CODE_136);
        ALL_CODES.add(CODE_222);
        ALL_CODES.add(CODE_160);
        ALL_CODES.add(CODE_161);
        ALL_CODES.add(CODE_162);
        ALL_CODES.add(CODE_163);

        GROUP_ONE.add(CODE_160);
        GROUP_ONE.add(CODE_222);
        GROUP_ONE.add(CODE_161);
        GROUP_ONE.add(CODE_162);
        GROUP_ONE.add(CODE_163);

        GROUP_TWO.add(CODE_161);
        GROUP_TWO.add(CODE_162);
        GROUP_TWO.add(CODE_163);
    }


    public static boolean isKnownCode(String code) {
        return ALL_CODES.contains(code);
    }

    /**
     * True for 160, 222, 161, 162 and 163, but not for 0 or for the other known codes.
     */
    public static boolean isGroupOneCode(String code) {
        return GROUP_ONE.contains(code);
    }

    public static boolean isGroupTwoCode(String statusCode) {
        return GROUP_TWO.contains(statusCode);
    }
}
