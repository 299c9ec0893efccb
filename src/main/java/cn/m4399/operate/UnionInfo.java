package cn.m4399.operate;

/**
 * The union, the channel that a recharge goes through.
 */
public class UnionInfo {
    public String id = "";
}
