package cn.m4399.operate.recharge;

import cn.m4399.operate.UnionInfo;

/**
 * The recharge side of the SDK, which this part of it does not hold: no union (the channel that a
 * recharge goes through) is known here, so the user-center page is given none.
 */
public final class RechargeManager {
    /**
     * Created when the class loads; every caller shares this one instance.
     */
    private static final RechargeManager INSTANCE = new RechargeManager();

    /**
     * Private, so getInstance is the only way to reach the instance.
     */
    private RechargeManager() {
    }

    public static RechargeManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return {@code null}: no union is known without the recharge side
     */
    public UnionInfo getUnionInfo() {
        return null;
    }
}
